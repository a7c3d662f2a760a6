/*
 * Appends one timestamped line per call to a file in app storage, opening and closing it each
 * time.
 */
package eu.valriza.tools.networkauto.tools;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

/**
 * Appends time-stamped lines to debug.log in the app's files.
 */
public class DebugLog
{
    public static final String FILE_NAME = "debug.log";

    public static void write(Context context, String text)
    {
        // Append mode keeps earlier lines, and any write error is dropped so logging never fails
        // the caller.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true))
        {
            writer.write(TimeUtils.formatNow("yyyy-MM-dd HH:mm:ss") + " " + text + "\n");
        }
        catch (Exception e)
        {
        }
    }
}
