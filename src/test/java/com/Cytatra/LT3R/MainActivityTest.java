/*
 * Checks the activity's link to the native engine through the calls that EngineLog records: the
 * start-up init; the render lines carrying elapsed sixtieths of a second and touch data; suspend
 * and resume around a pause and the keyguard; and the hiding of the status and navigation bars.
 * Each test starts from a fully set-up activity whose start-up calls have already been taken out
 * of the log.
 */
package com.Cytatra.LT3R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.Cytatra.LT3REU.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String startCalls;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Taking the log here means each test sees only the calls its own steps cause; the first
        // test inspects the start-up calls kept here.
        startCalls = EngineLog.take();
    }

    @Test
    public void startShowsTheGlViewRenderingThroughTheActivityAndInitsTheEngine() {
        assertSame(activity.mGLSurfaceView, activity.findViewById(R.id.glView));
        assertSame(activity, ReflectionHelpers.getField(activity.mGLSurfaceView, "mRenderer"));
        assertTrue(startCalls, startCalls.endsWith("init " + activity.getPackageCodePath() + "\n"));
        assertFalse(barsVisible());
    }

    @Test
    public void framesHandTheSizeAndElapsedSixtiethsToTheEngine() {
        activity.onSurfaceChanged(null, 1280, 720);
        activity.onDrawFrame(null);
        // Milliseconds times 6 / 100 gives sixtieths of a second, so 1000 ms is 60; the frame
        // drawn before this and the take after it keep that first frame out of the sum.
        long begin = System.currentTimeMillis() * 6 / 100;
        EngineLog.take();
        for (int i = 0; i < 5; i++) {
            activity.onDrawFrame(null);
        }
        long end = System.currentTimeMillis() * 6 / 100;
        int ticks = 0;
        for (String call : EngineLog.take().split("\n")) {
            int elapsed = Integer.parseInt(call.split(" ")[1]);
            assertTrue(call, elapsed >= 1);
            ticks += elapsed;
        }
        // Each frame must report at least one tick, and the five together no more than the
        // sixtieths measured around the loop plus one for truncation; begin 6000 and end 6006
        // accept totals from 5 to 7.
        assertTrue(ticks + " of " + (end - begin), ticks >= 5 && ticks <= end - begin + 1);
    }

    @Test
    public void twoTouchesAndTheBackKeyReachTheNextRender() {
        activity.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 10, 20, 30, 40, 50, 60));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onDrawFrame(null);
        // Three pointers go down, but the render line ends with 2 2 and only the first two
        // pointers' coordinates.
        assertTrue(EngineLog.take().endsWith(" 2 2 10 20 30 40\n"));

        activity.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_UP, 30, 40));
        activity.onDrawFrame(null);
        activity.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 70, 80));
        activity.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_UP, 70, 80));
        activity.onDrawFrame(null);
        String[] renders = EngineLog.take().split("\n");
        assertTrue(renders[0], renders[0].endsWith(" 0 2 10 20 30 40"));
        // After the up at 30,40 the line keeps both old positions with 0 2. A down and an up at
        // 70,80 before one frame give 0 1, with 70 80 in the first slot and 30 40 left in the
        // second.
        assertTrue(renders[1], renders[1].endsWith(" 0 1 70 80 30 40"));
    }

    @Test
    public void theEngineResumesOnTheFirstFrameOnceTheKeyguardIsUnlocked() {
        activity.UI_StartEditText("", 0);
        controller.pause();
        assertEquals("suspend\n", EngineLog.take());
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        controller.resume();
        // The text entry opened before the pause is closed after resuming.
        assertFalse(activity.UI_GetEditState());
        activity.onDrawFrame(null);
        // While the keyguard is locked, a frame neither resumes the engine nor renders.
        assertEquals("", EngineLog.take());

        shadowOf(keyguard).setKeyguardLocked(false);
        activity.onDrawFrame(null);
        activity.onDrawFrame(null);
        String[] calls = EngineLog.take().split("\n");
        // Once unlocked, the first frame resumes the engine before rendering, and the frame after
        // it only renders.
        assertEquals("resume", calls[0]);
        assertTrue(calls[1].startsWith("render "));
        assertTrue(calls[2].startsWith("render "));
    }

    @Test
    public void focusInsetsAndSystemUiChangesHideTheBarsAgain() {
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        // Each step below shows the bars and then expects them hidden again: by regaining focus,
        // by insets applied to the decor view, and by a system UI change on the GL view.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());

        insets.show(BARS);
        activity.onWindowFocusChanged(true);
        assertFalse(barsVisible());

        insets.show(BARS);
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertFalse(barsVisible());

        insets.show(BARS);
        activity.mGLSurfaceView.dispatchSystemUiVisibilityChanged(0);
        assertFalse(barsVisible());
    }

    private boolean barsVisible() {
        // getRequestedVisibleTypes is called by reflection; any bit of BARS that is set counts as
        // visible.
        int visible = ReflectionHelpers.callInstanceMethod(activity.getWindow().getInsetsController(), "getRequestedVisibleTypes");
        return (visible & BARS) != 0;
    }
}
