/*
 * Builds one RemoteViews for the widget layout and picks both button images from the connection
 * state and the service flag. It attaches a broadcast to each button and pushes the result to
 * every given widget id.
 */
package eu.valriza.tools.networkauto.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import eu.valriza.tools.networkauto.R;
import eu.valriza.tools.networkauto.tools.AppUtils;

/**
 * Draws the home-screen widgets: the Wi-Fi button shows the connection state and toggles Wi-Fi
 * (widget mode 3), the service button shows and toggles the service (widget mode 4).
 */
public class UpdateWidgetService
{
    public static void update(Context context, int[] ids, NetworkHelper.ConnectionState state, boolean serviceEnabled)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);

        // Any state other than B or C, null included, shows the disabled image.
        int wifiImage = R.drawable.na_selector_ib_wifi_disabled;
        if (state == NetworkHelper.ConnectionState.B_WIFI_ON__CONNECTION_OFF) wifiImage = R.drawable.na_selector_ib_wifi_switching;
        if (state == NetworkHelper.ConnectionState.C_WIFI_ON__CONNECTION_ON) wifiImage = R.drawable.na_selector_ib_wifi_enabled;
        views.setImageViewResource(R.id.wm_ib_wifi, wifiImage);
        views.setImageViewResource(R.id.wm_ib_service, serviceEnabled ?
                R.drawable.na_selector_ib_service_enabled : R.drawable.na_selector_ib_service_disabled);

        views.setOnClickPendingIntent(R.id.wm_ib_wifi, widgetIntent(context, ids, 3));
        views.setOnClickPendingIntent(R.id.wm_ib_service, widgetIntent(context, ids, 4));

        AppWidgetManager.getInstance(context).updateAppWidget(ids, views);
    }

    /** A request to the service's widget receiver. */
    static Intent widgetRequest(Context context, int widgetMode)
    {
        // The action is the package name plus a fixed suffix; setPackage keeps the broadcast
        // inside this app.
        Intent intent = new Intent(AppUtils.getPackageName(context, false) + ".f_r3_na_s");
        intent.setPackage(context.getPackageName());
        intent.putExtra("i_widget_mode", widgetMode);
        return intent;
    }

    private static PendingIntent widgetIntent(Context context, int[] ids, int widgetMode)
    {
        Intent intent = widgetRequest(context, widgetMode);
        intent.putExtra("widget_id", ids);
        // The widget mode doubles as request code, so the two buttons get separate PendingIntents.
        // With one shared code their intents would match, since extras are ignored, and
        // FLAG_UPDATE_CURRENT would overwrite one button's mode extra with the other's.
        return PendingIntent.getBroadcast(context, widgetMode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
