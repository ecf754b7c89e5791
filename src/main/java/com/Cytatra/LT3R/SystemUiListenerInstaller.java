/*
 * When run, attaches to the activity's GL view a listener that re-applies system UI visibility on
 * each change.
 */
package com.Cytatra.LT3R;

class SystemUiListenerInstaller implements Runnable {
    final MainActivity activity;

    SystemUiListenerInstaller(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void run() {
        activity.mGLSurfaceView.setOnSystemUiVisibilityChangeListener(new ImmersiveSystemUiListener(this));
    }
}
