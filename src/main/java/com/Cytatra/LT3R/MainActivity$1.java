package com.Cytatra.LT3R;

import android.view.View;
import android.view.WindowInsets;

class MainActivity$1 implements View.OnApplyWindowInsetsListener {
    final MainActivity activity;

    MainActivity$1(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        this.activity.setSystemUiVisibility();
        return insets;
    }
}
