/*
 * Stand-in for the ads SDK's listener (the SDK is not in the registries). Members under the names
 * the app calls: a() loaded, onAdFailedToLoad(int), b() opened, c() closed, d() left the app.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void a() { }
    public void onAdFailedToLoad(int error) { }
    public void b() { }
    public void c() { }
    public void d() { }
}
