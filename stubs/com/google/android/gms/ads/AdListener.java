/*
 * Stand-in for the ads SDK's listener (no ad service can be reached here): the callbacks the app
 * overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded() { }
    public void onAdFailedToLoad(int error) { }
    public void onAdOpened() { }
    public void onAdClosed() { }
    public void onAdLeftApplication() { }
}
