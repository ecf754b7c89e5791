/*
 * Adapts the expansion-file downloader service to this app, supplying the licensing public key and
 * salt from MainActivity.
 */
package com.Cytatra.LT3R;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        return MainActivity.getPublicKey();
    }

    @Override
    public byte[] getSALT() {
        return MainActivity.getSALT();
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The base service uses this fully qualified class name when scheduling its alarm.
        return CustomAlarmReceiver.class.getName();
    }
}
