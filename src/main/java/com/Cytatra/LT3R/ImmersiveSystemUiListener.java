/*
 * On every system UI visibility change, reaches the activity through the installer that created it
 * and re-applies its system UI visibility.
 */
package com.Cytatra.LT3R;

import android.view.View;

class ImmersiveSystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    final SystemUiListenerInstaller owner;

    ImmersiveSystemUiListener(SystemUiListenerInstaller installer) {
        this.owner = installer;
    }

    public void onSystemUiVisibilityChange(int visibility) {
        this.owner.activity.setSystemUiVisibility();
    }
}
