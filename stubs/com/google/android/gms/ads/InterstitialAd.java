/*
 * Stand-in for the ads SDK's full-screen ad (no ad service can be reached here). loadAd answers
 * "loaded" asynchronously on the main looper; show() here opens and closes the ad at once and uses
 * it up.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId = null;
    private AdListener listener = null;
    private boolean loaded = false;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        if (!loaded) return;
        loaded = false;
        handler.post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                {
                    listener.onAdOpened();
                    listener.onAdClosed();
                }
            }
        });
    }
}
