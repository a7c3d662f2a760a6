package eu.valriza.tools.networkauto.data;

import android.graphics.drawable.Drawable;

/**
 * One entry of the apps grid, read from a row of R.array.array_apps2: its number, image, name
 * string and package-name string resources, and the thumbnail once it has been loaded.
 */
public class AppItem
{
    public int id;
    public int imageResId;
    public int nameResId;
    public int packageNameResId;
    public Drawable drawable;

    public AppItem(int id, int imageResId, int nameResId, int packageNameResId, Drawable drawable)
    {
        this.id = id;
        this.imageResId = imageResId;
        this.nameResId = nameResId;
        this.packageNameResId = packageNameResId;
        this.drawable = drawable;
    }
}
