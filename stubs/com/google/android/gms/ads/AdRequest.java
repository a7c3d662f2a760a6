/*
 * Stand-in for the ads SDK's request (the SDK is not in the registries).
 */
package com.google.android.gms.ads;

public class AdRequest
{
    private AdRequest() { }

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
