package eu.valriza.tools.networkauto.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

/**
 * The application: holds the rule database, opened on first use, and the activity that is in
 * front with its message handler.
 */
public class TMApplication extends Application
{
    private RuleDatabase database = null;
    private Context context = null;
    private Activity activity = null;
    private Handler activityHandler = null;

    public void init(Context context, Handler handler)
    {
        this.context = context;
        if (handler != null)
        {
            this.activityHandler = handler;
        }
    }

    public void setActivityHandler(Activity activity, Handler handler)
    {
        init(activity.getApplicationContext(), handler);
        this.activity = activity;
    }

    /** The activity goes to the background: it is no longer reachable until it is set again. */
    public void onActivitySaveState(Activity activity)
    {
        if (this.activity == activity)
        {
            this.activity = null;
            this.activityHandler = null;
        }
    }

    /** The user leaves the app: the database is closed; the next getDatabase opens it again. */
    public synchronized void onActivityExit(Activity activity)
    {
        onActivitySaveState(activity);
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    public synchronized RuleDatabase getDatabase()
    {
        if (database == null)
        {
            database = new RuleDatabase(context != null ? context : getApplicationContext());
        }
        return database;
    }
}
