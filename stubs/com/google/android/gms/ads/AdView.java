/*
 * Stand-in for the ads SDK's banner view (no ad service can be reached here): a plain view showing
 * the word "Ad". loadAd answers "loaded" asynchronously on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a fixed grey "Ad" label 50dp tall and never fetches an ad, and loadAd ignores its request
 * and reports only success, unlike the real SDK, which can report a failed load.
 */
public class AdView extends FrameLayout
{
    private String adUnitId = null;
    private AdSize adSize = null;
    private AdListener listener = null;
    private boolean destroyed = false;
    private boolean paused = false;

    public AdView(Context context)
    {
        super(context);
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.LTGRAY);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * context.getResources().getDisplayMetrics().density)));
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (!destroyed && listener != null) listener.onAdLoaded();
            }
        });
    }

    public void pause() { paused = true; }
    public void resume() { paused = false; }
    public void destroy() { destroyed = true; }
}
