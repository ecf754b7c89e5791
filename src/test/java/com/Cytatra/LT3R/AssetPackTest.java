/*
 * Runs the activity's asset pack download against a pack folder in a temporary directory, which
 * the system property points AssetPackManager at. One test copies the pack, then checks the sizes,
 * the contents and that DL_End leaves no listeners. The other checks an absent pack and a declined
 * prompt.
 */
package com.Cytatra.LT3R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.play.core.assetpacks.AssetPackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackTest {
    @Rule
    public TemporaryFolder packs = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        System.setProperty(AssetPackManager.PACKS_DIR_PROPERTY, packs.getRoot().getPath());
        File pack = packs.newFolder(activity.DL_GetFileName(), "sub");
        Files.write(pack.toPath().resolve("b.bin"), new byte[] {4, 5, 6, 7, 8});
        // resolveSibling puts a.bin beside sub, in the pack root, so the pack holds 3 + 5 = 8
        // bytes across two levels.
        Files.write(pack.toPath().resolveSibling("a.bin"), new byte[] {1, 2, 3});
    }

    @After
    public void end() {
        // Clearing the property keeps later tests from looking for packs in this folder.
        System.clearProperty(AssetPackManager.PACKS_DIR_PROPERTY);
    }

    @Test
    public void thePackIsCopiedOverWifiAndItsPathGiven() throws Exception {
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No prompt is answered here, so with the default network marked inactive the copy must go
        // ahead unasked, ending with 8 bytes total and 8 copied.
        shadowOf(network).setDefaultNetworkActive(false);
        activity.DL_Prepare();
        activity.DL_Start(null, null);
        assertEquals(MainActivity.DL_SUCCESS, awaitDownload());
        assertEquals(8, activity.DL_GetTotalSize());
        assertEquals(8, activity.DL_GetDownloadSize());
        File path = new File(activity.DL_GetFilePath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(path.toPath().resolve("a.bin")));
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, Files.readAllBytes(path.toPath().resolve("sub/b.bin")));

        activity.DL_End();
        // Reads the private listeners list by reflection to check that none is left on the pack
        // after DL_End.
        assertTrue(ReflectionHelpers.<List<?>>getField(activity.dlAssetPack, "listeners").isEmpty());
    }

    @Test
    public void aMissingPackSucceedsWithoutAPathAndADeclinedMobileDownloadFails() throws Exception {
        // An empty folder holds no pack of that name; the download still reports success but gives
        // no path.
        System.setProperty(AssetPackManager.PACKS_DIR_PROPERTY, packs.newFolder("empty").getPath());
        activity.DL_Prepare();
        activity.DL_Start(null, null);
        assertEquals(MainActivity.DL_SUCCESS, awaitDownload());
        assertNull(activity.DL_GetFilePath());

        System.setProperty(AssetPackManager.PACKS_DIR_PROPERTY, packs.getRoot().getPath());
        activity.DL_Prepare();
        activity.DL_Start(null, null);
        // With the network left as the shadow reports it, the activity asks first; its negative
        // button declines, and the download ends in DL_ERROR with no path.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.DL_ERROR, awaitDownload());
        assertNull(activity.DL_GetFilePath());
    }

    private int awaitDownload() throws InterruptedException {
        // Polls for up to five seconds; if the state is still DL_WAIT by then, that value is
        // returned and the caller's assertion fails.
        Host.await(() -> activity.DL_GetState() != MainActivity.DL_WAIT);
        return activity.DL_GetState();
    }
}
