/*
 * Walks the account calls through one activity. It initialises and logs in, reads the single user
 * key, creates a game data key and reads it back, then saves and loads cloud data, including a
 * load from a slot that was never saved.
 */
package com.Cytatra.LT3R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.level5.l5id.L5iD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void signInGameDataKeysAndCloudSavesGiveBackWhatWasPutIn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.L5iD_Init("tunnel", "gdconfig.json", "secret", "splash.png", "en");
        assertTrue(activity.L5iD_Login());
        assertEquals(1, activity.L5iD_GetUdkeyCount());
        assertNotNull(activity.L5iD_GetUdkey());

        int gdkeys = activity.L5iD_GetGdkeysCount(L5iD.PLATFORM_ANDROID);
        assertTrue(activity.L5iD_CreateGdkey(false));
        assertEquals(gdkeys + 1, activity.L5iD_GetGdkeysCount(L5iD.PLATFORM_ANDROID));
        // The new key is read at the old count, so keys are appended with zero-based indexes; with
        // 2 keys before, the new one is at index 2.
        assertNotNull(activity.L5iD_GetGdkey(gdkeys, L5iD.PLATFORM_ANDROID));

        assertTrue(activity.L5iD_UploadCloudSave("slot1", "level=3"));
        assertTrue(activity.L5iD_DownloadCloudSave("slot1"));
        assertEquals("level=3", activity.L5iD_GetCloudSaveData());
        // A slot never uploaded makes the download return false, while the request still counts as
        // ended, with STATUS_NOT_FOUND as its status.
        assertFalse(activity.L5iD_DownloadCloudSave("slot2"));
        assertTrue(activity.L5iD_IsEndRequest());
        assertEquals(L5iD.STATUS_NOT_FOUND, activity.L5iD_GetLastStatusCode());
    }
}
