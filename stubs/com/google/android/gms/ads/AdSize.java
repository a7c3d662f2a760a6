/*
 * Stand-in for the ads SDK's ad sizes (no ad service can be reached here).
 */
package com.google.android.gms.ads;

public class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);

    public final int widthDp;
    public final int heightDp;

    public AdSize(int widthDp, int heightDp)
    {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
