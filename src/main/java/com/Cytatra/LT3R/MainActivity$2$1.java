package com.Cytatra.LT3R;

import android.view.View;

class MainActivity$2$1 implements View.OnSystemUiVisibilityChangeListener {
    final MainActivity$2 owner;

    MainActivity$2$1(MainActivity$2 runnable) {
        this.owner = runnable;
    }

    public void onSystemUiVisibilityChange(int visibility) {
        this.owner.activity.setSystemUiVisibility();
    }
}
