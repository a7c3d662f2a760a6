/*
 * Stand-in for the ads SDK's request (the SDK is not in the registries); Builder.a() builds it.
 */
package com.google.android.gms.ads;

public class AdRequest
{
    private AdRequest() { }

    public static class Builder
    {
        public AdRequest a()
        {
            return new AdRequest();
        }
    }
}
