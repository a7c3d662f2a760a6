package eu.valriza.tools.networkauto.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Starts and stops ServiceMainApplication for the part of the app given as source.
 */
public class ServiceController
{
    public enum Source { A_STS_WIDGET, B_STS_ACTIVITY }

    private final Context context;
    private final Source source;
    private final Handler handler;

    public ServiceController(Context context, Source source, Handler handler)
    {
        this.context = context;
        this.source = source;
        this.handler = handler;
    }

    /**
     * Starts the service (or hands a running one the command): mode goes to "von_mode", the
     * identifier to "s_identifier" and the widget ids to "widget_id"; flags are intent flags.
     */
    public void sendCommand(int mode, int flags, String identifier, int[] widgetIds)
    {
        Intent intent = new Intent(context, ServiceMainApplication.class);
        intent.addFlags(flags);
        intent.putExtra("von_mode", mode);
        if (identifier != null) intent.putExtra("s_identifier", identifier);
        if (widgetIds != null) intent.putExtra("widget_id", widgetIds);
        context.startService(intent);
    }

    public void disable()
    {
        context.stopService(new Intent(context, ServiceMainApplication.class));
    }
}
