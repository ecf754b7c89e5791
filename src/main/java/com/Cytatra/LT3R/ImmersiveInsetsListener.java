/*
 * Re-applies the activity's system UI visibility whenever window insets are dispatched, then hands
 * back the same insets unchanged.
 */
package com.Cytatra.LT3R;

import android.view.View;
import android.view.WindowInsets;

class ImmersiveInsetsListener implements View.OnApplyWindowInsetsListener {
    final MainActivity activity;

    ImmersiveInsetsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        this.activity.setSystemUiVisibility();
        return insets;
    }
}
