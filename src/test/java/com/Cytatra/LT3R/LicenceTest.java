/*
 * Drives LVL_Start with different services registered for the licensing intent: one that refuses,
 * none at all, and one that returns a licence signed with another key. It also tries a key that
 * cannot be read. All of these end in LVL_ERROR, and only the refusal starts a paywall. A last
 * test calls a disposed checker directly.
 */
package com.Cytatra.LT3R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.licensing.LicensingService;
import com.android.vending.licensing.b_2;

import jp.co.cytatra.license_checker.LicenseChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private MainActivity activity;
    private String publicKey;

    @Before
    public void start() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Only the public half of a fresh key pair is kept, so no licence in these tests can
        // verify against it.
        publicKey = encode(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
    }

    @Test
    public void theRefusingServerShowsThePaywallAndTheCheckEndsInError() {
        Host.bindLicensingService(activity, new LicensingService(activity));
        activity.LVL_Start(publicKey, new byte[] {1, 2});
        // The state stays LVL_WAIT until the main looper is idled and the service's answer is
        // handled.
        assertEquals(MainActivity.LVL_WAIT, activity.LVL_GetState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.LVL_ERROR, activity.LVL_GetState());
        // The refusal's paywall is sent as an intent sender, which Robolectric records as a
        // started activity whose data string is checked.
        Intent paywall = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.Cytatra.LT3REU", paywall.getDataString());

        activity.LVL_End();
        assertEquals(MainActivity.LVL_IDLE, activity.LVL_GetState());
        // LVL_End resets the state to LVL_IDLE and unbinds the one connection that LVL_Start made.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void noServiceAForgedLicenceOrABadKeyEndInError() throws Exception {
        // No service is registered for the licensing intent, so the check ends in error without
        // starting any paywall.
        activity.LVL_Start(publicKey, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.LVL_ERROR, activity.LVL_GetState());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        activity.LVL_End();

        KeyPair forger = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(forger.getPrivate());
        signer.update("{}".getBytes(StandardCharsets.UTF_8));
        Bundle licence = new Bundle();
        licence.putString(b_2.LICENSE_DATA, "{}");
        // The data and signature are well formed but made with the forger's key, so verification
        // against publicKey fails and the outcome is still LVL_ERROR.
        licence.putString(b_2.SIGNATURE, encode(signer.sign()));
        Host.bindLicensingService(activity, new b_2() {
            @Override
            public Bundle checkLicense(String packageName) {
                return licence;
            }
        });
        activity.LVL_Start(publicKey, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.LVL_ERROR, activity.LVL_GetState());

        // An unreadable key gives LVL_ERROR at once, without idling the looper.
        activity.LVL_Start("not a key", null);
        assertEquals(MainActivity.LVL_ERROR, activity.LVL_GetState());
    }

    @Test
    public void aDisposedCheckerAnswersApplicationErrorThree() {
        // A checker disposed before use reports exactly one applicationError, with status 3, when
        // asked to check.
        LicenseChecker checker = new LicenseChecker(activity, publicKey, null);
        checker.dispose();
        List<Integer> errors = new ArrayList<>();
        checker.checkLicense(new LicenseChecker.Listener() {
            @Override public void allow(int status) {}
            @Override public void dontAllow(int status) {}
            @Override public void applicationError(int status) {
                errors.add(status);
            }
        });
        assertEquals(List.of(3), errors);
    }

    /**
     * NO_WRAP keeps the base64 on one line, without the line breaks that DEFAULT inserts.
     */
    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
