/*
 * Stand-in for the ads SDK's request (no ad service can be reached here).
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
