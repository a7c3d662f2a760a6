package eu.valriza.tools.networkauto.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget: on update it starts the service with the ids of all its widgets (the
 * service replaces its list with them), which then draws them; a deleted widget's ids are dropped
 * from the service's list.
 */
public class WidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        new ServiceController(context, ServiceController.Source.A_STS_WIDGET, null).sendCommand(3, 0, null,
                appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        Intent intent = UpdateWidgetService.widgetRequest(context, 2);
        intent.putExtra("cpumam_widget_id", appWidgetIds);
        context.sendBroadcast(intent);
    }
}
