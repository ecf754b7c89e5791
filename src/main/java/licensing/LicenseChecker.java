/*
 * Queues licence-check callbacks and, when onConnected runs, asks the service in the public field
 * about this package once for each queued callback. Each answer Bundle is judged in a fixed order.
 * A paywall intent wins. Otherwise licence data must carry a SHA1withRSA signature that verifies
 * against the key decoded in the constructor. Anything else is an error. If service is null when
 * onConnected runs, each queued callback gets onError.
 */
package licensing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.licensing.ILicensingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Sends the waiting licence checks to the bound licensing service and turns each answer into its
 * callback: a paywall intent, licence data whose signature verifies with the public key, or an error.
 */
public final class LicenseChecker {

    /** Set by LicensingServiceConnection while the service is bound, null otherwise. */
    public ILicensingService service;

    private final String packageName;
    private final PublicKey publicKey;
    private final Queue<ServiceCallback> pending = new ArrayDeque<>();

    /** @param encodedPublicKey the app's base64 X.509 RSA licence key; one that can't be read throws */
    LicenseChecker(String packageName, String encodedPublicKey) {
        this.packageName = packageName;
        try {
            byte[] key = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (GeneralSecurityException e) {
            // Either way the caller sees IllegalArgumentException: bad base64 throws it from
            // decode directly, and a key that KeyFactory rejects is wrapped here.
            throw new IllegalArgumentException("Invalid licence public key", e);
        }
    }

    void add(ServiceCallback callback) {
        pending.add(callback);
    }

    public void onConnected() {
        ServiceCallback callback;
        // Polling until the queue is empty serves each callback once, so a later onConnected only
        // handles callbacks added since.
        while ((callback = pending.poll()) != null) {
            check(callback);
        }
    }

    private void check(ServiceCallback callback) {
        if (service == null) {
            callback.onError("Licensing service is not bound");
            return;
        }
        Bundle answer;
        try {
            answer = service.checkLicense(packageName);
        } catch (RemoteException e) {
            callback.onError("Licensing service failed: " + e);
            return;
        }
        // A null answer is treated as an empty one, so it reaches the error branch instead of
        // throwing.
        if (answer == null) {
            answer = Bundle.EMPTY;
        }
        PendingIntent paywall = answer.getParcelable(ILicensingService.PAYWALL_INTENT);
        String data = answer.getString(ILicensingService.LICENSE_DATA);
        // The paywall is checked first, so an answer that carries both a paywall and licence data
        // goes to onPendingIntent.
        if (paywall != null) {
            callback.onPendingIntent(paywall);
        } else if (data != null && verifies(data, answer.getString(ILicensingService.SIGNATURE))) {
            callback.onAllow(data);
        } else {
            callback.onError("Licensing service sent no licence that verifies");
        }
    }

    private boolean verifies(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
