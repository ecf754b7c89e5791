package com.Cytatra.LT3R;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.licensing.LicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android host and plays the GL thread's part for a few
 * frames; the engine stand-in prints what reaches it. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        Host.bindLicensingService(activity, new LicensingService(activity));
        activity.onSurfaceChanged(null, 1280, 720);
        activity.onDrawFrame(null);
        activity.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 100, 200, 300, 400));
        activity.onDrawFrame(null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onDrawFrame(null);
    }
}
