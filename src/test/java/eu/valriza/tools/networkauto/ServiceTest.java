/*
 * Robolectric tests of ServiceMainApplication as the app drives it: startApp launches
 * MainActivity, and deliverStarts hands each queued start intent to a ServiceController, creating
 * the service on the first. Device state is set through the WifiManager and ConnectivityManager
 * shadows, and system broadcasts sent to the application reach the service's receivers. Results
 * are read from AppSettings, the debug log file, the foreground notification's inflated view,
 * widget views and main-screen labels. Tests that rely on the rule and traffic threads mix real
 * sleeps with Launch.idle() and idleFor, which moves the main looper's clock; setUp resets the
 * service's static fields and tearDown destroys the service.
 */
package eu.valriza.tools.networkauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.services.ServiceMainApplication;
import eu.valriza.tools.networkauto.services.WidgetProvider;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.DebugLog;
import eu.valriza.tools.networkauto.tools.TMApplication;
import eu.valriza.tools.networkauto.tools.TimeUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The service as the app runs it: started by MainActivity (or the widget), driven by the main
 * screen, the widget, the system broadcasts it listens to and its own rule and traffic threads.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final AppSettings settings = new AppSettings(app);
    private ServiceController<ServiceMainApplication> service;
    private MainActivity activity;
    /**
     * Raised for each startCommand so every start gets its own id.
     */
    private int startId = 0;

    @Before
    public void setUp() throws Exception
    {
        // The service's static fields outlive a test: let it read the device afresh, as in a new process.
        setStatic("initialized", false);
        setStatic("previousWifiState", 10);
        setStatic("previousMobileState", 10);
        // Deleting the log makes log() return only lines written during this test.
        new File(app.getFilesDir(), DebugLog.FILE_NAME).delete();
        // The default device: radio on, Wi-Fi and mobile both disconnected.
        device(true, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    @After
    public void tearDown()
    {
        if (service != null) service.destroy();   // ends the rule and traffic threads
        Launch.idle();
    }

    private static void setStatic(String name, Object value) throws Exception
    {
        // The field must exist under exactly this name; setAccessible opens it if private, and the
        // null target works because the field is static.
        Field field = ServiceMainApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The device: Wi-Fi radio, Wi-Fi and mobile connection states. */
    private void device(boolean wifiOn, NetworkInfo.State wifiState, NetworkInfo.State mobileState)
    {
        wifi.setWifiEnabled(wifiOn);
        network(ConnectivityManager.TYPE_WIFI, wifiState);
        network(ConnectivityManager.TYPE_MOBILE, mobileState);
    }

    private void network(int type, NetworkInfo.State state)
    {
        // Marked available with the given state; the service reads this when it asks
        // ConnectivityManager for the network of that type.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    /** Hands every start request (activity, widget) to the service, creating it on the first. */
    private void deliverStarts()
    {
        Intent intent;
        // The activity and the widget provider both ask for the service; every queued request is
        // delivered in order, the first also creating it.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (service == null) service = Robolectric.buildService(ServiceMainApplication.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        Launch.idle();
    }

    private void startApp()
    {
        activity = Launch.licensed();
        deliverStarts();
    }

    private void broadcast(Intent intent)
    {
        app.sendBroadcast(intent);
        Launch.idle();
    }

    private void system(String action)
    {
        broadcast(new Intent(action));
    }

    /** A Wi-Fi connection change as the system reports it. */
    private void wifiConnection(NetworkInfo.State state)
    {
        // ConnectivityManager is updated first so a service that queries it while handling the
        // broadcasts sees the state they report.
        network(ConnectivityManager.TYPE_WIFI, state);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, 1, 0, true, state)));
        system(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private String label(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View notificationView()
    {
        // Needs a created service that has posted a foreground notification; the remote views are
        // inflated into a throwaway FrameLayout so their texts and images can be read.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id)
    {
        // The drawable's source resource id, compared against R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String log() throws Exception
    {
        File file = new File(app.getFilesDir(), DebugLog.FILE_NAME);
        // A missing log file reads as empty, so contains() checks fail instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private AutoRule rule(int type, long time, boolean active, int days)
    {
        // The rule goes straight into the database; the service sees it only after rulesChanged or
        // a screen event makes it reload.
        AutoRule rule = new AutoRule(0, "r" + type, time, type, 1, time, active, 0, days, 0);
        ((TMApplication) app).getDatabase().saveRule(rule);
        return rule;
    }

    /** What the rule list tells MainActivity after a change; it passes the news on to the service. */
    private void rulesChanged()
    {
        activity.messageHandler.sendEmptyMessage(15);
        Launch.idle();
    }

    private long lastRun(AutoRule rule)
    {
        return ((TMApplication) app).getDatabase().getRule(rule.getId()).getLastRun();
    }

    /** Now, at least 4 seconds before the minute ends, so a rule set to now is still due when checked. */
    private static long nowInMinute() throws Exception
    {
        // Example: at 12:00:57.500 left is 2 500 ms, under 4 000, so it sleeps 2 600 ms and
        // returns 12:01:00.100.
        long left = 60000 - TimeUtils.now() % 60000;
        if (left < 4000) Thread.sleep(left + 100);
        return TimeUtils.now();
    }

    private static void idleFor(int seconds)
    {
        // Moves the main looper's clock and runs the tasks due within it; threads of the service
        // keep real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startShowsStateInNotificationAndMainScreen()
    {
        // Radio off, so the notification and both labels must come from the real state and not
        // from the screen's defaults.
        device(false, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        settings.putBoolean(AppSettings.KEY_SERVICE_ENABLED, true);
        startApp();

        assertTrue(ServiceMainApplication.isRunning());
        View view = notificationView();
        assertEquals("Network Auto", text(view, R.id.cn_tv_title));
        assertEquals("Service: on Wi-Fi: off", text(view, R.id.cn_tv_text));
        assertEquals(R.drawable.service_listen_on_wifi_off, image(view, R.id.cn_iv_image_right));
        assertEquals("Wi-Fi start", label(R.id.fm_tv_start_stop_wifi));       // the screen's defaults say "stop"
        assertEquals("Service stop", label(R.id.fm_tv_start_stop_service));
    }

    @Test
    public void wifiButtonSwitchesOffThenOnWithTheSavedStates() throws Exception
    {
        startApp();
        assertEquals("Wi-Fi stop", label(R.id.fm_tv_start_stop_wifi));

        // Switching off with mobile disconnected needs no root.
        activity.findViewById(R.id.fm_fl_start_stop_wifi).performClick();
        Launch.idle();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(2, settings.getInt(AppSettings.KEY_WIFI_STATE));    // saved before switching off: on, not connected
        assertEquals(1, settings.getInt(AppSettings.KEY_MOBILE_STATE));
        assertTrue(log(), log().contains("switch D_TE_WIFI_USER B_SE_APP C_TO_SWITCH_OFF"));
        // The label follows the Wi-Fi state broadcast, not the click.
        system(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("Wi-Fi start", label(R.id.fm_tv_start_stop_wifi));

        activity.findViewById(R.id.fm_fl_start_stop_wifi).performClick();
        Launch.idle();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(0, settings.getInt(AppSettings.KEY_ROOT_ACCESS));  // mobile was off before: left alone
        system(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("Wi-Fi stop", label(R.id.fm_tv_start_stop_wifi));
    }

    @Test
    public void serviceButtonEnablesAndDisablesTheService() throws Exception
    {
        startApp();

        // The service starts out disabled, so the first tap enables it.
        activity.findViewById(R.id.fm_fl_start_stop_service).performClick();
        Launch.idle();
        assertTrue(settings.getBoolean(AppSettings.KEY_SERVICE_ENABLED));
        assertEquals("Service stop", label(R.id.fm_tv_start_stop_service));
        assertTrue(text(notificationView(), R.id.cn_tv_text).startsWith("Service: on "));
        assertTrue(log(), log().contains("switch C_TE_SERVICE_USER B_SE_APP B_TO_SWITCH_ON"));

        activity.findViewById(R.id.fm_fl_start_stop_service).performClick();
        Launch.idle();
        assertFalse(settings.getBoolean(AppSettings.KEY_SERVICE_ENABLED));
        assertEquals("Service start", label(R.id.fm_tv_start_stop_service));
        assertTrue(text(notificationView(), R.id.cn_tv_text).startsWith("Service: off "));
    }

    @Test
    public void mobileDataWithoutRootFailsAndWifiAloneCountsFromThen()
    {
        device(true, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        startApp();
        // The new widget's provider queues another start request, which deliverStarts hands to the
        // service.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_main);
        deliverStarts();
        assertEquals(R.drawable.na_selector_ib_wifi_enabled, image(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.wm_ib_wifi));

        // Mobile is connected, so the tap tries to turn it off as well, which needs root; it is
        // refused here, so root access is stored as -1 and a toast explains why.
        activity.findViewById(R.id.fm_fl_start_stop_wifi).performClick();   // Wi-Fi and mobile off
        Launch.idle();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(-1, settings.getInt(AppSettings.KEY_ROOT_ACCESS));
        assertEquals(app.getString(R.string.d_this_option_requires_root_privileges), ShadowToast.getTextOfLatestToast());

        system(WifiManager.WIFI_STATE_CHANGED_ACTION);   // mobile still connected, Wi-Fi off
        assertEquals("Wi-Fi start", label(R.id.fm_tv_start_stop_wifi));
        assertEquals(R.drawable.na_selector_ib_wifi_disabled, image(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.wm_ib_wifi));
    }

    @Test
    public void timedRulesSwitchOnAtTheirMinuteOnce() throws Exception
    {
        startApp();
        // Radio off, so switching on by a rule is visible.
        wifi.setWifiEnabled(false);
        long now = nowInMinute();
        long day = 24 * 3600 * 1000L;
        // The flag of today's weekday, used to build one rule for today and one for every other
        // day within 0x7f.
        int today = TimeUtils.dayToFlag(TimeUtils.dayOfWeek(TimeUtils.toDate(now)));
        AutoRule atNow = rule(5, now, true, 0);
        AutoRule daily = rule(7, now - day, true, 0);
        AutoRule weekday = rule(9, now - 7 * day, true, today);
        AutoRule otherDay = rule(9, now, true, 0x7f & ~today);
        AutoRule yesterday = rule(5, now - day, true, 0);
        AutoRule later = rule(7, now + 120000, true, 0);
        AutoRule inactive = rule(5, now, false, 0);

        rulesChanged();
        // Real time for the rule thread to take the reload and check the rules.
        Thread.sleep(1500);
        Launch.idle();
        assertTrue(wifi.isWifiEnabled());
        // Only these three are due: the one set to now, the one a day earlier and the one a week
        // earlier flagged for today; the other day, yesterday, two minutes later and the inactive
        // rule keep 0.
        for (AutoRule fired : new AutoRule[] {atNow, daily, weekday}) assertTrue(TimeUtils.isSameTime(lastRun(fired), now));
        for (AutoRule idle : new AutoRule[] {otherDay, yesterday, later, inactive}) assertEquals(0, lastRun(idle));

        long firstRun = lastRun(atNow);
        wifi.setWifiEnabled(false);
        // Another real pass of the rule thread within the same minute, which must not run the rule
        // again.
        Thread.sleep(1200);
        Launch.idle();
        assertFalse(wifi.isWifiEnabled());     // no second run in the same minute
        assertEquals(firstRun, lastRun(atNow));
    }

    @Test
    public void screenEventsReloadTheRules() throws Exception
    {
        startApp();
        wifi.setWifiEnabled(false);
        // A rule due now, stored without telling the service.
        rule(7, nowInMinute() - 24 * 3600 * 1000L, true, 0);   // stored without telling the service
        // Screen off alone makes the service reload, so the rule fires.
        system(Intent.ACTION_SCREEN_OFF);
        Thread.sleep(1500);
        Launch.idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void evenRulesSwitchOffAfterTheInterval() throws Exception
    {
        startApp();
        // Interval "30": the radio switched on by the rule goes off 30 s later, checked on both
        // sides at 29 and 30 s.
        settings.putString(AppSettings.KEY_INTERVAL, "30");
        rule(8, nowInMinute() - 24 * 3600 * 1000L, true, 0);
        rulesChanged();
        Thread.sleep(1500);
        Launch.idle();

        idleFor(29);
        assertTrue(wifi.isWifiEnabled());
        idleFor(1);
        assertFalse(wifi.isWifiEnabled());
        // 2, Wi-Fi on but not connected, is saved as the state before switching off.
        assertEquals(2, settings.getInt(AppSettings.KEY_WIFI_STATE));
    }

    @Test
    public void screenOffSwitchesOffWhenIdleAndScreenOnSwitchesOn() throws Exception
    {
        rule(1, 0, true, 0);
        rule(2, 0, true, 0);
        startApp();
        settings.putBoolean(AppSettings.KEY_SERVICE_ENABLED, true);
        settings.putString(AppSettings.KEY_WIFI_MODE, "1");

        system(Intent.ACTION_SCREEN_OFF);     // no traffic counter here: idle at once
        // Real time for the sampler thread's first reading.
        Thread.sleep(500);
        idleFor(10);                          // KEY_INTERVAL's default
        assertFalse(wifi.isWifiEnabled());

        system(Intent.ACTION_SCREEN_ON);
        assertTrue(wifi.isWifiEnabled());

        // Real time so the first screen-off's sampler has ended before the second one starts.
        Thread.sleep(1200);                   // the sampler of the first screen-off has ended
        system(Intent.ACTION_SCREEN_OFF);
        Thread.sleep(500);
        system(Intent.ACTION_SCREEN_ON);      // before the delay: the switch-off is cancelled
        idleFor(10);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void trafficCountsAsIdleOnlyOnceItStops() throws Exception
    {
        // A non-zero counter so the first sample sees traffic.
        ShadowTrafficStats.setTotalTxBytes(1000);
        rule(2, 0, true, 0);
        startApp();
        settings.putBoolean(AppSettings.KEY_SERVICE_ENABLED, true);
        settings.putString(AppSettings.KEY_SCAN, "5");

        system(Intent.ACTION_SCREEN_OFF);
        // The first sample has nothing to compare with, so the whole counter of 1000 counts as
        // traffic and the switch-off is not scheduled.
        Thread.sleep(500);                    // first sample: the whole counter, not idle
        idleFor(10);
        assertTrue(wifi.isWifiEnabled());
        // The second sample finds no change, so the connection is idle and goes off after the
        // interval.
        Thread.sleep(1200);                   // second sample: no change, idle
        idleFor(10);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void connectionAfterDisconnectionVibratesWhenSetAndIsRecorded() throws Exception
    {
        startApp();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        settings.putBoolean(AppSettings.KEY_VIBRATE, false);
        // A first connection with vibration off is still written to the log.
        wifiConnection(NetworkInfo.State.CONNECTED);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(log(), log().contains("switch A_TE_WIFI_SYSTEM A_SE_EMPTY B_TO_SWITCH_ON"));

        wifiConnection(NetworkInfo.State.DISCONNECTED);
        assertTrue(log(), log().contains("switch A_TE_WIFI_SYSTEM A_SE_EMPTY C_TO_SWITCH_OFF"));
        settings.putBoolean(AppSettings.KEY_VIBRATE, true);
        wifiConnection(NetworkInfo.State.CONNECTED);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Reconnecting after a disconnection with vibration on vibrates for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // Looper time past the 300 ms vibration, so it has ended before the repeat.
        idleFor(1);
        wifiConnection(NetworkInfo.State.CONNECTED);   // no disconnection in between
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void widgetShowsStateTogglesWifiAndServiceAndDropsDeletedIds()
    {
        startApp();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int first = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
        deliverStarts();
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
        deliverStarts();
        // Widget ids are stored as a list with a comma after each, in creation order.
        assertEquals(first + "," + second + ",", settings.getString(AppSettings.KEY_WIDGET_IDS, ""));
        View view = widgets.getViewFor(first);
        // Radio on but not connected shows the switching image.
        assertEquals(R.drawable.na_selector_ib_wifi_switching, image(view, R.id.wm_ib_wifi));
        assertEquals(R.drawable.na_selector_ib_service_disabled, image(view, R.id.wm_ib_service));

        view.findViewById(R.id.wm_ib_wifi).performClick();
        Launch.idle();
        assertFalse(wifi.isWifiEnabled());
        system(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(R.drawable.na_selector_ib_wifi_disabled, image(widgets.getViewFor(first), R.id.wm_ib_wifi));
        // Each widget's button works, and the second widget sees the state the first one changed.
        widgets.getViewFor(second).findViewById(R.id.wm_ib_wifi).performClick();
        Launch.idle();
        assertTrue(wifi.isWifiEnabled());

        widgets.getViewFor(first).findViewById(R.id.wm_ib_service).performClick();
        Launch.idle();
        assertTrue(settings.getBoolean(AppSettings.KEY_SERVICE_ENABLED));
        // Toggling from one widget redraws the other too.
        assertEquals(R.drawable.na_selector_ib_service_enabled, image(widgets.getViewFor(second), R.id.wm_ib_service));

        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        Launch.idle();
        // Deleting a widget removes only its id from the list.
        assertEquals(second + ",", settings.getString(AppSettings.KEY_WIDGET_IDS, ""));
    }

    @Test
    public void drawerDisableTearsTheServiceDownAndStopsIt()
    {
        startApp();
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu().performIdentifierAction(R.id.nav_disable, 0);
        Launch.idle();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(settings.getBoolean(AppSettings.KEY_SERVICE_ACTIVE));

        // The stop request is only recorded; destroying the controller runs onDestroy, and
        // clearing service keeps tearDown from destroying it twice.
        assertEquals(ServiceMainApplication.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        Launch.idle();
        assertFalse(ServiceMainApplication.isRunning());
    }

    @Test
    public void stateCodesCombine()
    {
        // Wi-Fi code, mobile code -> Wi-Fi alone, mobile alone, combined (1 off, 2 on but not connected, 3 connected)
        int[][] cases = {{1, 12, 1, 1, 1}, {12, 10, 2, 1, 2}, {11, 13, 2, 3, 3}, {13, 12, 3, 1, 3}, {1, 14, 1, 3, 3}, {14, 14, 3, 3, 3}};
        // In each case the combined value is the larger of the two single values: 12 and 10 give 2
        // and 1, combined 2.
        for (int[] c : cases)
        {
            String name = c[0] + "/" + c[1];
            assertEquals(name, c[2], ServiceMainApplication.getWifiState(c[0]).getValue());
            assertEquals(name, c[3], ServiceMainApplication.getMobileState(c[1]).getValue());
            assertEquals(name, c[4], ServiceMainApplication.combinedState(c[0], c[1]).getValue());
        }
    }

    @Test
    public void switchOptionsChooseWhatASwitchOnTurnsOn()
    {
        rule(1, 0, true, 0);
        startApp();
        settings.putBoolean(AppSettings.KEY_SERVICE_ENABLED, true);
        // option, saved Wi-Fi state, saved mobile state -> Wi-Fi switched on, mobile data tried
        Object[][] cases = {{"0", 1, 3, false, true}, {"0", 2, 1, true, false}, {"1", 1, 1, true, false},
                {"2", 1, 1, false, true}, {"3", 2, 3, true, false}, {"3", 1, 3, false, false}, {"-1", 1, 3, true, true}};
        // Each case starts with the radio off and root access reset to 0, so a non-zero value
        // afterwards means mobile data was tried; for example option "0" with saved states 1 and 3
        // tries only mobile, option "3" with the same states turns on neither.
        for (Object[] c : cases)
        {
            wifi.setWifiEnabled(false);
            settings.putInt(AppSettings.KEY_ROOT_ACCESS, 0);
            settings.putString(AppSettings.KEY_WIFI_MODE, (String) c[0]);
            settings.putInt(AppSettings.KEY_WIFI_STATE, (Integer) c[1]);
            settings.putInt(AppSettings.KEY_MOBILE_STATE, (Integer) c[2]);
            system(Intent.ACTION_SCREEN_ON);
            assertEquals(c[0] + " wifi", c[3], wifi.isWifiEnabled());
            assertEquals(c[0] + " mobile", c[4], settings.getInt(AppSettings.KEY_ROOT_ACCESS) != 0);
        }

        // Mobile already connected: the option that would try mobile leaves root access at 0.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);   // already connected: left alone
        settings.putInt(AppSettings.KEY_ROOT_ACCESS, 0);
        settings.putString(AppSettings.KEY_WIFI_MODE, "2");
        system(Intent.ACTION_SCREEN_ON);
        assertEquals(0, settings.getInt(AppSettings.KEY_ROOT_ACCESS));
    }
}
