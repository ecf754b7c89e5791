/*
 * Exercises the activity's non-graphics services, each test on a freshly set-up activity. They
 * cover the text entry and web view popups; the browser, toast and keep-screen-on; movie playback
 * tied to the activity's pause and resume; PNG decoding; device information, storage and
 * permission state; and HTTP downloads from a local server that resume by Range.
 */
package com.Cytatra.LT3R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.Cytatra.LT3REU.BuildConfig;
import com.Cytatra.LT3REU.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void textEntryShowsAnEditFieldThatEnterOrBackEnds() {
        activity.UI_StartEditText("abc", 0);
        // The popup is checked only after idling the main looper, so any work the call queued
        // there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.UI_GetEditState());
        assertTrue(activity.editWindow.isShowing());
        assertEquals(activity.getString(R.string.touch_here), activity.editText.getHint().toString());
        // Mode 0 gives a plain text field with the touch_here hint.
        assertEquals(InputType.TYPE_CLASS_TEXT, activity.editText.getInputType());
        activity.editText.setText("typed");
        // UI_GetEditText reads the field's current contents, not the starting text.
        assertEquals("typed", activity.UI_GetEditText());
        // An Enter key down on the field ends entry and closes the popup.
        activity.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(activity.UI_GetEditState());
        assertFalse(activity.editWindow.isShowing());

        activity.UI_StartEditText("12", 1);
        // Mode 1 switches to number input and fills in the given starting text.
        assertEquals(InputType.TYPE_CLASS_NUMBER, activity.editText.getInputType());
        assertEquals("12", activity.editText.getText().toString());
        // Back is seen before the input method handles it, and it too ends entry.
        activity.editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.UI_GetEditState());
    }

    @Test
    public void webViewShowsAnAssetPageAndHandsWebLinksToTheBrowser() {
        // Opens an asset page in a popup at x 10, y 20, sized 300 by 200, with the position
        // carried in the window's layout params.
        activity.UI_WebView("help/index.html", 10, 20, 300, 200);
        WebView webView = (WebView) activity.webViewWindow.getContentView();
        assertTrue(activity.webViewWindow.isShowing());
        assertEquals(300, activity.webViewWindow.getWidth());
        assertEquals(200, activity.webViewWindow.getHeight());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) webView.getRootView().getLayoutParams();
        assertEquals(10, at.x);
        assertEquals(20, at.y);
        assertEquals("file:///android_asset/help/index.html", shadowOf(webView).getLastLoadedUrl());

        // An outside web link returns true, so the web view does not load it, and it goes to a
        // browser activity instead; another asset page returns false and loads in place.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/b.html"));

        // A null path closes the popup and clears the window field.
        activity.UI_WebView(null, 0, 0, 0, 0);
        assertNull(activity.webViewWindow);
    }

    @Test
    public void browserToastAndScreenOn() {
        activity.UI_OpenBrowser("https://example.com/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());

        activity.UI_ShowToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        activity.UI_SetIdleTimerDisabled(true);
        // Keep-screen-on is a window flag, set for true and cleared for false.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.UI_SetIdleTimerDisabled(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void moviesPlayPauseWithTheActivityAndRelease() throws IOException {
        // Every media source reports 10000 ms with no preparation delay, and any call made in a
        // wrong player state fails the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Volume set before playing reaches the new player's left channel as 0.5.
        activity.MO_SetVolume(0.5f);
        assertTrue(activity.MO_PlayMovie("movie.mp4"));
        assertTrue(activity.MO_GetState());
        assertEquals(0.5f, shadowOf(activity.moviePlayer).getLeftVolume(), 0);
        // Advancing the looper by 500 ms moves the playback position to 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, activity.MO_GetPosition());
        EngineLog.take();
        assertEquals(16, activity.MO_UpdateTexture().length);
        // Updating the texture returns 16 values and asks the engine to create the texture.
        assertTrue(EngineLog.take().startsWith("MO_CreateTexture "));

        controller.pause();
        assertFalse(activity.MO_GetState());
        controller.resume();
        assertTrue(activity.MO_GetState());
        // After MO_PauseMovie(true), a pause and resume leave the movie stopped, unlike the plain
        // pause and resume above, which restarted it.
        activity.MO_PauseMovie(true);
        controller.pause().resume();
        assertFalse(activity.MO_GetState());

        File file = new File(activity.getFilesDir(), "movies.bin");
        Files.write(file.toPath(), new byte[64]);
        // The three-argument form plays from a file in the files directory; a file that does not
        // exist, or an asset name that does not exist, makes the play call return false.
        assertTrue(activity.MO_PlayMovie(file.getPath(), 16, 32));
        assertTrue(activity.MO_GetState());
        activity.MO_ReleaseMovie();
        assertFalse(activity.MO_GetState());
        assertFalse(activity.MO_PlayMovie(file.getPath() + ".missing", 0, 1));
        assertFalse(activity.MO_PlayMovie("missing.mp4"));
    }

    @Test
    public void pngsDecodeToSizeThenPixels() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        bitmap.setPixel(1, 0, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The result is the width, the height, then each pixel as an ARGB int from left to right:
        // red, then blue, for this 2 by 1 image.
        assertArrayEquals(new int[] {2, 1, Color.RED, Color.BLUE}, MainActivity.GL_LoadPNG(png.toByteArray()));
        // Bytes that do not decode as an image give null.
        assertNull(MainActivity.GL_LoadPNG("no image".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void deviceInfoStorageAndPermissions() {
        assertEquals(BuildConfig.VERSION_NAME, activity.OS_GetAppVersion());
        // The default locale yields 0, German 2 and Japanese 0; new activities are set up after
        // each qualifier change so the new language is read.
        assertEquals(0, activity.OS_GetDeviceLanguage());
        RuntimeEnvironment.setQualifiers("de");
        assertEquals(2, Robolectric.setupActivity(MainActivity.class).OS_GetDeviceLanguage());
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals(0, Robolectric.setupActivity(MainActivity.class).OS_GetDeviceLanguage());

        String dir = activity.CARD_GetFilesDirName() + "/save/slot1";
        // Creates both missing levels, save and slot1, under the files directory.
        activity.CARD_CreateDirectory(dir);
        assertTrue(new File(dir).isDirectory());
        assertEquals(activity.getFilesDir().toString(), activity.CARD_GetFilesDirName());
        assertEquals(activity.getExternalFilesDir(null).toString(), activity.CARD_GetExternalFilesDirName());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
        // With 100 blocks, 50 free and 40 available, the result uses the available ones: 40 × 4096
        // = 163840, 4096 being the shadow's block size.
        assertEquals(40L * 4096, activity.CARD_GetAvailableBytes());

        activity.permissionState = MainActivity.PERMISSION_WAIT;
        activity.PERMISSION_StartCheck();
        // Starting from PERMISSION_WAIT, the check has finished with success by the time it
        // returns.
        assertEquals(MainActivity.PERMISSION_SUCCESS, activity.PERMISSION_GetState());
        assertTrue(activity.PERMISSION_CheckGranted());
    }

    @Test
    public void downloadsSaveTheBodyAndResumeByRange() throws Exception {
        byte[] body = "0123456789".getBytes(StandardCharsets.UTF_8);
        // Each request's Range header is recorded; an absent one is stored as the text null.
        List<String> ranges = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            OutputStream out = exchange.getResponseBody();
            if (exchange.getRequestURI().getPath().equals("/cut")) {
                // Length 0 makes the server send a chunked body, so four bytes go out and the
                // thrown exception cuts the exchange before the body ends.
                exchange.sendResponseHeaders(200, 0);
                out.write(body, 0, 4);
                out.flush();
                throw new IOException("connection cut");
            }
            // Keeps only the digits of the header, so bytes=4- becomes 4 and the answer is 206
            // with the remaining 6 bytes; no header means 200 with all 10.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            out.write(body, from, body.length - from);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        File file = new File(activity.getFilesDir(), "data.bin");
        try {
            activity.CONNECT_Start(url + "/data", file.getPath(), false);
            assertEquals(MainActivity.CONNECT_SUCCESS, awaitDownload());
            assertEquals(10, activity.CONNECT_GetTotalSize());
            // A full download reports 10 bytes total and 10 received, and the file holds the whole
            // body.
            assertEquals(10, activity.CONNECT_GetDownloadSize());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));

            activity.CONNECT_Start(url + "/cut", file.getPath(), false);
            assertEquals(MainActivity.CONNECT_ERROR, awaitDownload());
            // The cut download fails, with its 4 received bytes still counted.
            assertEquals(4, activity.CONNECT_GetDownloadSize());
            activity.CONNECT_Start(url + "/data", file.getPath(), true);
            assertEquals(MainActivity.CONNECT_SUCCESS, awaitDownload());
            // Resuming asks for bytes=4- and completes the file to the same 10 bytes.
            assertEquals("bytes=4-", ranges.get(ranges.size() - 1));
            assertEquals(10, activity.CONNECT_GetDownloadSize());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        // A connection to port 1 is expected to be refused, so the download ends in CONNECT_ERROR.
        activity.CONNECT_Start("http://127.0.0.1:1/", file.getPath(), false);
        assertEquals(MainActivity.CONNECT_ERROR, awaitDownload());
    }

    private int awaitDownload() throws InterruptedException {
        // Polls for up to five seconds for the state to leave CONNECT_WAIT.
        Host.await(() -> activity.CONNECT_GetState() != MainActivity.CONNECT_WAIT);
        return activity.CONNECT_GetState();
    }
}
