/*
 * Stand-in for the app store's licensing service, which can't be had here. It answers every
 * check with NOT_LICENSED, asynchronously on the main looper, as the service answers through its
 * callback. Nothing can make it answer otherwise.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicensingService
{
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;
    public static final int RETRY = 2;

    public interface Callback
    {
        void onLicenseResult(int response);
    }

    public LicensingService(Context context)
    {
    }

    public void checkLicense(String packageName, String publicKey, final Callback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.onLicenseResult(NOT_LICENSED);
            }
        });
    }
}
