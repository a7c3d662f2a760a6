/*
 * Wraps the Google Mobile Ads banner and interstitial for a host screen, gated by
 * AppUtils.areAdsAllowed. init stores the context and creates the interstitial once, and
 * reloadInterstitial and showInterstitial depend on that instance existing. loadBanner builds a
 * new AdView inside a caller's LinearLayout and keeps the container hidden until the ad listener
 * reports a load; that load sets bannerLoaded and loadedTime and notifies adLoadedListener.
 * pauseBanner, removeBanner, destroyBanner and refreshBanner act on the stored bannerView and
 * bannerContainer afterwards. Most methods swallow every exception, so a failure shows up only as
 * unchanged state or a false result.
 */
package eu.valriza.tools.networkauto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.TimeUtils;

public class AdManager
{
    /**
     * Created by loadBanner; null before the first load and again after destroyBanner succeeds,
     * which is the test refreshBanner uses to choose between reloading and rebuilding.
     */
    private AdView bannerView = null;
    /**
     * Kept from the last loadBanner so refreshBanner and removeBanner can reuse it.
     */
    private LinearLayout bannerContainer = null;

    /**
     * Overwritten by both init and loadBanner, so the most recent call decides which context
     * canShowAds and refreshBanner use.
     */
    private Context context;

    /**
     * True only from a banner onAdLoaded until a load failure, an ad close or the next loadBanner.
     */
    private boolean bannerLoaded = false;

    /**
     * loadedTime is set when a banner load succeeds. lastCheckTime is set when loadBanner starts
     * or by setLastCheckTime. Both come from TimeUtils.now, so callers can compare them
     * directly.
     */
    private long loadedTime = 0,  lastCheckTime = 0;

    /**
     * Guard against a second interstitial request while one is outstanding; each interstitial
     * listener callback clears it.
     */
    private boolean interstitialLoading = false;

    /**
     * Fired only for banner loads, never for the interstitial.
     */
    private AdLoadedListener adLoadedListener = null;

    /**
     * Stays null unless init ran while ads were allowed.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Depth-first walk that calls pauseTimers on each WebView it finds; pauseTimers acts on all
     * WebViews in the process, not only the one it is called on.
     */
    private void pauseWebViews(ViewGroup vg)
    {
        try
        {
            for (int i = 0; i < vg.getChildCount(); ++i)
            {
                View child = vg.getChildAt(i);
                if (child instanceof WebView)
                {
                    ((WebView)child).pauseTimers();
                }
                // WebView is itself a ViewGroup, so WebViews are also descended into, reaching ad
                // views nested at any depth.
                if (child instanceof ViewGroup) pauseWebViews((ViewGroup)child);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Mirror of pauseWebViews, calling resumeTimers, which also applies process-wide.
     */
    private void resumeWebViews(ViewGroup vg)
    {
        try
        {
            for (int i = 0; i < vg.getChildCount(); ++i)
            {
                View child = vg.getChildAt(i);
                if (child instanceof WebView)
                {
                    ((WebView)child).resumeTimers();
                }
                if (child instanceof ViewGroup) resumeWebViews((ViewGroup)child);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * An exception from AppUtils.areAdsAllowed counts as not allowed, so errors turn ads off.
     */
    private boolean canShowAds(Context context)
    {
        boolean canShow = false;
        try
        {
            if (AppUtils.areAdsAllowed(this.context))
            {
                canShow = true;
            }
        }
        catch (Exception ex)
        {
        }
        return canShow;
    }

    /**
     * Lets a caller overwrite the time that loadBanner normally stamps.
     */
    public void setLastCheckTime(long val)
    {
        this.lastCheckTime = val;
    }

    /**
     * Called after a banner load, once the container is visible and loadedTime has been updated.
     */
    public interface AdLoadedListener
    {
        void onAdLoaded();
    }

    public void setAdLoadedListener(AdLoadedListener listener)
    {
        this.adLoadedListener = listener;
    }

    /**
     * Needs interstitialAd to be non-null (init with ads allowed); otherwise the
     * NullPointerException is swallowed and nothing is requested.
     */
    private void requestInterstitial()
    {
        try
        {
            // Duplicate calls while a request is pending are dropped.
            if (interstitialLoading)
            { // request into ad already in progress
                return;
            }
            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);
            interstitialLoading = true;
            // Each callback resets the flag so a later reloadInterstitial can issue a new request.
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    // Code to be executed when an ad finishes loading.
                    interstitialLoading = false;
                }

                @Override
                public void onAdFailedToLoad(int error)
                {
                    // Code to be executed when an ad request fails.
                    interstitialLoading = false;
                }

                @Override
                public void onAdOpened()
                {
                    interstitialLoading = false;
                }

                @Override
                public void onAdClosed()
                {
                    // Code to be executed when the ad returns to the
                    // activity.
                    interstitialLoading = false;
                    // Preloads the next interstitial as soon as the shown one closes, so one is
                    // ready for the next showInterstitial; the flag is cleared first so this call
                    // passes the guard.
                    requestInterstitial();
                }

                @Override
                public void onAdLeftApplication()
                {
                    interstitialLoading = false;
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns true regardless of settings; gating is done by canShowAds.
     */
    public Boolean isAdEnabled()
    {
        return true;
    }

    /**
     * Must run before reloadInterstitial or showInterstitial; repeated calls update the context
     * but keep an existing interstitial.
     */
    public void init(Context ctx)
    {
        try
        {
            this.context = ctx;

            boolean adsAllowed = canShowAds(this.context);
            try
            {
                if (adsAllowed)
                {
                    if (interstitialAd == null)
                    {
                        interstitialAd = new InterstitialAd(ctx);
                        // The ad unit id has to be set before the first loadAd.
                        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                    }
                }

            }
            catch (Exception exception)
            {
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Each call creates a new AdView and adds it to the container; the stored context and
     * container are replaced by the arguments.
     */
    public void loadBanner(Context ctx, LinearLayout container)
    {
        try
        {
            bannerContainer = container;
            this.context = ctx;
            // The container is hidden and the flag reset first, so the banner appears only after
            // onAdLoaded.
            bannerLoaded = false;

            bannerContainer.setVisibility(View.GONE);
            boolean adsAllowed = AppUtils.areAdsAllowed(this.context);

            // Stamped before the permission check, so it records attempts even when ads are
            // disallowed.
            lastCheckTime = TimeUtils.now();

            if (adsAllowed)
            {
                if (bannerContainer != null)
                {
                    try
                    {
                        bannerView = new AdView(this.context);

                        // A freshly constructed AdView has neither unit id nor size, and both are
                        // required before loadAd.
                        if (bannerView.getAdUnitId() == null)
                        {
                            bannerView.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
                        }

                        if (bannerView.getAdSize() == null)
                        {
                            bannerView.setAdSize(AdSize.BANNER);
                        }
                        bannerView.setAdListener(new AdListener()
                        {
                            @Override
                            public void onAdLoaded()
                            {
                                // Code to be executed when an ad finishes loading.
                                bannerContainer.setVisibility(View.VISIBLE);
                                // State is updated before the listener runs, so listener code sees
                                // bannerLoaded true and the new loadedTime.
                                bannerLoaded = true;
                                loadedTime = TimeUtils.now();

                                if (adLoadedListener != null)
                                {
                                    adLoadedListener.onAdLoaded();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int error)
                            {
                                // Code to be executed when an ad request fails.
                                bannerContainer.setVisibility(View.GONE);
                                // A failed load hides the container again and leaves loadedTime at
                                // its previous value.
                                bannerLoaded = false;
                            }

                            @Override
                            public void onAdOpened()
                            {
                            }

                            @Override
                            public void onAdClosed()
                            {
                                // Code to be executed when the ad returns to the
                                // activity.
                                bannerLoaded = false;
                            }

                            @Override
                            public void onAdLeftApplication()
                            {
                            }
                        });

                        // The view is attached before loadAd so it is in the layout when the ad
                        // arrives.
                        bannerContainer.addView(bannerView);
                        AdRequest request = new AdRequest.Builder().build();
                        bannerView.loadAd(request);
                        // Restarts WebView timers that an earlier removeBanner may have paused;
                        // because those timers are process-wide, a new banner would otherwise stay
                        // frozen.
                        resumeWebViews(bannerView);

                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
            else
            {
                bannerContainer.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * forceLoad requests even when interstitialAd.isLoaded() returns true. Without it, a request
     * goes out only when there is no instance or isLoaded() returns false.
     */
    public void reloadInterstitial(boolean forceLoad)
    {
        try
        {
            boolean allowedLoadingAds = canShowAds(context);
            if (allowedLoadingAds)
            {
                // Requests when there is no instance, when none is loaded, or when forced; with no
                // instance, requestInterstitial fails quietly.
                if (interstitialAd == null || (!interstitialAd.isLoaded()) || forceLoad)
                {
                    requestInterstitial();
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    public Boolean isBannerLoaded()
    {
        return bannerLoaded;
    }

    public long getLoadedTime()
    {
        return loadedTime;
    }

    public long getLastCheckTime()
    {
        return lastCheckTime;
    }

    /**
     * Returns true only when an instance exists and isLoaded() returned true; show() is called only
     * in that case.
     */
    public boolean showInterstitial()
    {
        boolean result = false;
        try
        {
            if (interstitialAd != null)
            {
                if (interstitialAd.isLoaded())
                {
                    result = true;
                    // result is set to true before show(), so it stays true even if show() throws.
                    interstitialAd.show();
                }

            }
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * With a live view a new ad is requested in place; otherwise the banner is rebuilt from the
     * stored context and container, init runs, and the new view is paused at once. This method has
     * no try block of its own.
     */
    public void refreshBanner()
    {
        if (bannerView != null)
        {
            AdRequest request = new AdRequest.Builder().build();
            bannerView.loadAd(request);
        }
        else
        {
            // Relies on context and bannerContainer from an earlier loadBanner; with nulls,
            // loadBanner swallows the failure.
            loadBanner(context, bannerContainer);
            init(context);
            pauseBanner();
        }
    }

    public void pauseBanner()
    {
        if (bannerView != null)
        {
            try
            {
                // AdView.pause() stops its refresh work; a later resume or refreshBanner restarts
                // it.
                bannerView.pause();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void removeBanner()
    {
        if (bannerView != null)
        {
            try
            {
                // Resumes the view, detaches it, then pauses WebView timers and empties it.
                // bannerView stays non-null, so a later refreshBanner reloads this detached view
                // rather than building a new one unless destroyBanner runs first.
                bannerView.resume();
                bannerContainer.removeView(bannerView);
                pauseWebViews(bannerView);
                bannerView.removeAllViews();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void destroyBanner()
    {
        if (bannerView != null)
        {
            try
            {
                // After destroy() the view must not be loaded again, hence the reference is
                // dropped.
                bannerView.destroy();
                // Cleared only when destroy() did not throw.
                bannerView = null;
            }
            catch (Exception ex)
            {
            }
        }
    }
}
