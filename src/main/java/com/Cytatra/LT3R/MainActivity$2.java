package com.Cytatra.LT3R;

class MainActivity$2 implements Runnable {
final MainActivity activity;

    MainActivity$2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void run() {
        activity.mGLSurfaceView.setOnSystemUiVisibilityChangeListener(new MainActivity$2$1(this));
    }
}
