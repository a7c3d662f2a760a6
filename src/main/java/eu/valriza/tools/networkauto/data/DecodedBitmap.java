package eu.valriza.tools.networkauto.data;

import android.graphics.Bitmap;

/**
 * A decoded bitmap with the sample size it was decoded at.
 */
public class DecodedBitmap
{
    public int inSampleSize;
    public Bitmap bitmap;

    public DecodedBitmap(int inSampleSize, Bitmap bitmap)
    {
        this.inSampleSize = inSampleSize;
        this.bitmap = bitmap;
    }
}
