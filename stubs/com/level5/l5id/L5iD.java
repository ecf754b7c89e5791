/*
 * All state is static, so one account and its keys, saves and status codes are shared by every
 * caller in the process. Until Init sets the activity, Login and the account requests end
 * NOT_INITIALIZED, and the account requests also need Login first, ending NOT_LOGGED_IN otherwise.
 * Every request sets endRequest to true and never back, and returns whether its status is
 * STATUS_OK.
 */
package com.level5.l5id;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for the maker's sign-in and cloud-save SDK, which is not to be had. It keeps one
 * local account for the process: Login signs it in with a generated udkey, game-data keys and
 * cloud saves are kept in memory, and each request ends at once with the status code that
 * GetLastStatusCode answers.
 */
public final class L5iD {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_INITIALIZED = 1;
    public static final int STATUS_NOT_LOGGED_IN = 2;
    public static final int STATUS_NOT_FOUND = 3;
    /** The platform type of the game-data keys that this device creates. */
    public static final int PLATFORM_ANDROID = 2;

    private static Activity activity;
    private static String tunnelServiceId;
    private static String locale;
    private static String webViewCloseButtonText;
    private static boolean needSignature;
    private static boolean loggedIn;
    private static boolean linked;
    private static final List<String> udkeys = new ArrayList<>();
    private static String udkey;
    private static final Map<Integer, List<String>> gdkeys = new HashMap<>();
    private static final Map<String, String> cloudSaves = new HashMap<>();
    private static String cloudSaveData;
    private static int lastStatusCode;
    private static int l5idStatusCode;
    private static boolean endRequest;

    private L5iD() {}

    public static void Init(Activity activity, String tunnelServiceId, String gdconfigPath, String appSecret,
                            String splashImageFilePath, String locale) {
        L5iD.activity = activity;
        L5iD.tunnelServiceId = tunnelServiceId;
        L5iD.locale = locale;
    }

    public static void SetWebViewCloseButtonText(String text) {
        webViewCloseButtonText = text;
    }

    public static boolean Login() {
        if (activity == null) {
            return end(STATUS_NOT_INITIALIZED);
        }
        if (udkey == null) {
            SetUdkey(UUID.randomUUID().toString());
        }
        loggedIn = true;
        return end(STATUS_OK);
    }

    public static int GetLastStatusCode() {
        return lastStatusCode;
    }

    public static int GetUdkeyCount() {
        return udkeys.size();
    }

    public static String GetUdkey() {
        return udkey;
    }

    public static void SetUdkey(String key) {
        udkey = key;
        if (!udkeys.contains(key)) {
            udkeys.add(key);
        }
    }

    public static boolean IsLinkedAccount() {
        return linked;
    }

    public static boolean StartAutoLinkDevice() {
        linked = loggedIn;
        return end(loginStatus());
    }

    public static void NeedSignature(boolean showSign) {
        needSignature = showSign;
    }

    public static int GetGdkeysCount(int targetPlatformType) {
        List<String> keys = gdkeys.get(targetPlatformType);
        return keys == null ? 0 : keys.size();
    }

    public static String GetGdkey(int gdkeyIndex, int targetPlatformType) {
        List<String> keys = gdkeys.get(targetPlatformType);
        return keys == null || gdkeyIndex < 0 || gdkeyIndex >= keys.size() ? null : keys.get(gdkeyIndex);
    }

    public static boolean CreateGdkey(boolean showBuyButton) {
        if (loggedIn) {
            gdkeys.computeIfAbsent(PLATFORM_ANDROID, type -> new ArrayList<>()).add(UUID.randomUUID().toString());
        }
        return end(loginStatus());
    }

    /** Asks for the account's status towards target; GetL5iDStatusCode answers it. */
    public static boolean L5iDStatus(String target) {
        l5idStatusCode = loginStatus();
        return end(STATUS_OK);
    }

    public static boolean UploadCloudSave(String saveKey, String saveData) {
        if (loggedIn) {
            cloudSaves.put(saveKey, saveData);
        }
        return end(loginStatus());
    }

    public static boolean DownloadCloudSave(String saveKey) {
        if (!loggedIn) {
            return end(loginStatus());
        }
        if (!cloudSaves.containsKey(saveKey)) {
            return end(STATUS_NOT_FOUND);
        }
        cloudSaveData = cloudSaves.get(saveKey);
        return end(STATUS_OK);
    }

    public static String GetCloudSaveData() {
        return cloudSaveData;
    }

    public static int GetL5iDStatusCode() {
        return l5idStatusCode;
    }

    public static boolean IsEndRequest() {
        return endRequest;
    }

    /** The app version that requests are made for: the installed versionName. */
    public static String GetAndroidRequestVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static int loginStatus() {
        return activity == null ? STATUS_NOT_INITIALIZED : loggedIn ? STATUS_OK : STATUS_NOT_LOGGED_IN;
    }

    private static boolean end(int statusCode) {
        lastStatusCode = statusCode;
        endRequest = true;
        return statusCode == STATUS_OK;
    }
}
