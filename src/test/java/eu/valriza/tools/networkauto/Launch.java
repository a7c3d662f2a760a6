package eu.valriza.tools.networkauto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Starts MainActivity as a user does and lets it pass the licence check the way the app does
 * once the check allows: with the handler message its answer sends (500, arg1 2).
 */
public class Launch
{
    public static MainActivity licensed()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(500, 2, 0));
        idle();
        return activity;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
