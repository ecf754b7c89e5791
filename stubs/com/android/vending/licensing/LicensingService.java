package com.android.vending.licensing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's licensing service, a server out of reach here. It always refuses:
 * every check is answered with a paywall intent that opens the app's store page.
 */
public final class LicensingService extends b_2 {
    private final Context context;

    public LicensingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle checkLicense(String packageName) {
        Intent storePage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        Bundle answer = new Bundle();
        answer.putParcelable(PAYWALL_INTENT,
                PendingIntent.getActivity(context, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }
}
