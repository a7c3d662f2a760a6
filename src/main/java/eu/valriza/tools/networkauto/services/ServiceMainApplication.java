/*
 * Runs as an Android service that tracks Wi-Fi and mobile data as integer state codes, switches
 * the two radios on or off through NetworkHelper, and reflects the result in an ongoing
 * notification, home-screen widgets and a status broadcast. Requests arrive through three
 * broadcast receivers registered on package-prefixed actions in initialize(1), and each one
 * reloads settings and re-reads both state codes before dispatching on integer extras. A traffic
 * thread schedules a delayed switch-off once no new outgoing bytes are seen, and a rule thread
 * fires timed switch-on and delayed switch-off rules once a second. Connection codes, the enabled
 * flag, the delay and the identifier sit in static fields so other classes can read them through
 * the static getters. Teardown in releaseResources(1) unregisters what initialize(1) registered,
 * so the two must stay paired.
 */
package eu.valriza.tools.networkauto.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import eu.valriza.tools.networkauto.MainActivity;
import eu.valriza.tools.networkauto.R;
import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.services.NetworkHelper.ConnectionState;
import eu.valriza.tools.networkauto.services.SwitchEventSender.SwitchAction;
import eu.valriza.tools.networkauto.services.SwitchEventSender.SwitchSource;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.RuleRepository;
import eu.valriza.tools.networkauto.tools.TMApplication;
import eu.valriza.tools.networkauto.tools.TimeUtils;

import java.util.List;

/**
 * Holds one set of mutable fields shared by the main-thread receivers, the handler callback and
 * two worker threads. reloadRules, hasActiveRule and checkRules synchronize on the instance
 * because the rule thread and the receivers both touch the rule list.
 */
public class ServiceMainApplication extends Service
{
	// Objects
    private TMApplication app;

	/**
	 * Receiver for screen, Wi-Fi and connectivity system broadcasts. It is created and registered
	 * only by initialize(1), and unregistered and cleared by releaseResources(1).
	 */
	ReceiverSystemEvent systemEventReceiver = null;

    // Objects
    Intent stateIntent = null;
    NotificationManager notificationManager = null;
    /**
     * Notification objects are rebuilt by initialize and dropped by releaseResources.
     * updateNotification skips drawing while the view or the manager is null.
     */
    NotificationCompat.Builder notificationBuilder = null;
    RemoteViews notificationView = null;
    PendingIntent contentIntent = null;

    // Variables
	private static int mainWifiState = 10;
	/**
	 * This field and mainWifiState hold codes as returned by getWifiStateCode and
	 * getMobileStateCode: 1 for Wi-Fi disabled, 10 to 14 otherwise, with 10 also the starting
	 * value. They are static so the static getters can expose them.
	 */
	private static int mainMobileState = 10;
	/**
	 * Codes seen at the last operation-16 broadcast. Comparing them with the current codes detects
	 * a change of connected state for each radio.
	 */
	private static int previousWifiState = 10;
	private static int previousMobileState = 10;
	/**
	 * 0 until onStartCommand first sets it, 1 while the combined state is on but unconnected, 2
	 * otherwise. Operation 14 vibrates only on the step from 1 to 2.
	 */
	private int connectionState = 0;
	/**
	 * App icon for the left image and the last chosen status drawable. iconResource keeps its
	 * previous value between calls to updateNotification.
	 */
	private int leftIcon = 0;
	private int iconResource = 0;
	private boolean notificationEnabled = true;
	private boolean vibrateEnabled = true;
	/**
	 * Option string that operation 20 passes to onSwitchRequest, which tests it against "0" to "3"
	 * and "-1" to choose the radios it may turn back on.
	 */
	private String switchMode = "0";
	/**
	 * Delay in seconds before a scheduled switch-off runs. It is loaded from the settings snapshot
	 * and split by getMinutes and getSeconds.
	 */
	private static int delaySeconds = 0;
	/**
	 * 0 makes the first traffic check schedule the switch-off. A positive value is compared
	 * against the number of checks already made, not against a byte count.
	 */
	private int trafficThreshold = 0;
	/**
	 * Set by scheduleDelayedOff and cleared by a switch-on request, by the delayed runnable itself
	 * and by onDestroy. The posted runnable acts only while the flag is still true.
	 */
	private boolean delayedOffPending = false;
    /**
     * Records which path made the latest request: 1 for the request receiver, 2 for the operation
     * receiver, 3 for the widget receiver, or the von_mode extra of a start intent. It is passed
     * to detailFor when switch events are sent.
     */
    private static int requestSource = -1;
	/**
	 * Taken from the s_identifier extra of a start intent and cleared in onDestroy.
	 */
	private static String identifier = "";
    /**
     * Set only by request mode 4, which releases the service's resources. Nothing in this class
     * clears it.
     */
    private static boolean userOverride = false;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static boolean running = false;
	/**
	 * Mirror of the stored KEY_SERVICE_ENABLED value. Every loadSettings call overwrites it, so a
	 * change must be written to settings first, as setServiceEnabled does.
	 */
	private static boolean serviceEnabled = false;

	/**
	 * Id shared by startForeground, notify and cancel, so each call replaces or removes the same
	 * notification.
	 */
	private int notificationId = 1;
	private String channelId = "";
	private String channelName = "";

	/**
	 * Counts onStartCommand calls.
	 */
	long startCount = 0;
	long elapsedBase = 0;
	long elapsedSnapshot = 0;

	/**
	 * Cached rules from RuleRepository. Only reloadRules assigns this field, and the rule thread
	 * reads it.
	 */
	private List<AutoRule> rules = null;
	int limit = 100;
	/**
	 * Static, so only the first onStartCommand in the process reads the state codes. Later starts
	 * keep the values that the receivers have updated.
	 */
	private static boolean initialized = false;
	/**
	 * Refreshed by updateScreenState. While it is false, onStartCommand skips the notification,
	 * widget and status updates.
	 */
	boolean screenInteractive = true;

    /**
     * Returned by onBind. releaseResources(1) sets it to null, after which binding returns null.
     */
    private IBinder binder = new LocalBinder();

	/**
	 * Worker threads. Calling isAlive on these references keeps a second copy of either loop from
	 * starting while one is still running.
	 */
	private Thread trafficThread = null;
	private Thread ruleThread = null;
	/**
	 * Loop flags read by the worker threads. They are volatile so that a change made on the main
	 * thread ends a loop at its next check.
	 */
	volatile boolean trafficMonitoring = false;
	volatile boolean ruleMonitoring = false;
	/**
	 * Time of the last repository load. onStartCommand forces a reload once more than 60000 ms
	 * have passed since then.
	 */
	long lastRuleRefresh = 0;

	/**
	 * Ids of the app widgets to redraw, stored in settings as a comma-terminated list such as
	 * "3,9,". deletedWidgetIds holds the ids from the last removal broadcast.
	 */
	private int[] widgetIds = null;
	private int[] deletedWidgetIds = null;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * service. Delayed switch-offs run there.
	 */
	private final Handler handler = new Handler();

    /**
     * Handles the request action. i_source selects the sender (1 or 16) and i_mode the operation.
     * Settings, widget ids and both state codes are refreshed before any mode runs, so each branch
     * acts on current values.
     */
    private BroadcastReceiver requestReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try
        	{
                requestSource = 1;
                int source = intent.getIntExtra("i_source", 0);
                int mode = intent.getIntExtra("i_mode", 0);

                AppSettings settings = new AppSettings(getApplicationContext());

                loadSettings(settings);
                loadWidgetIds(settings);
                mainWifiState = getWifiStateCode();
                mainMobileState = getMobileStateCode();
                
                if (source == 1)
                {
                    boolean serviceStarted = intent.getBooleanExtra("b_service_started", false);
                    boolean wifiStarted = intent.getBooleanExtra("b_wifi_started", false);
	        		
	        		if (mode == 1)
	        		{
	        			// Saving before a switch-off records which radios were active.
	        			// onSwitchRequest later reads these saved states to decide what to turn
	        			// back on.
	        			if (!wifiStarted)
	        			{
	        				saveStates();
	        			}

	        			// With option "-1", Wi-Fi is turned on whenever it is not connected, and
	        			// mobile data only if it was active when the states were saved.
	        			onSwitchRequest(wifiStarted, settings, "-1");
	        		}
                    
	        		if (mode == 2)
	        		{
	        			// Applies the requested enabled flag, then redraws and broadcasts with
	        			// call mode 2.
	        			setServiceEnabled(serviceStarted);
	        			updateNotification(2);
		        		updateWidgets();
		        		sendStatus(serviceEnabled, mainWifiState, mainMobileState, "", 2);
	        		}

	        		if (mode == 3)
	        		{
	        			// Mode 3 only redraws the notification and the widgets.
	        			updateNotification(3);
		        		updateWidgets();
	        		}

	        		// Tears down the receivers and the notification through releaseResources(1)
	        		// and marks the service inactive in settings. After this, the three package
	        		// receivers no longer get broadcasts.
	        		if (mode == 4)
	        		{
		        		releaseResources(1);
	        			settings.putBoolean(AppSettings.KEY_SERVICE_ACTIVE, false);

                        userOverride = true;
	        		} 
	        	
	        		// Forces a reload of the rules and starts the rule thread if a rule is due.
	        		if (mode == 5)
	        		{
	        			updateRules(true);
	        		}
        		} 
	        	
        		// Source 16 only refreshes the notification and the widgets.
        		if (source == 16)
        		{
	        		if (mode == 1)
	        		{
	        			updateNotification(4);
		        		updateWidgets();
	        		}

	        		if (mode == 5)
	        		{
	        			updateNotification(5);
		        		updateWidgets();
	        		}
        		}
        	} catch (Exception e) {}   
        }
    };
    
    /**
     * Handles the operation action. A connected code (14) on either radio triggers an extra status
     * broadcast before the operation runs. Every path ends with a notification, widget and status
     * refresh using call mode 3.
     */
    private BroadcastReceiver operationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try
        	{
                requestSource = 2;
                int operation = intent.getIntExtra("i_operation", 0);
                int mode = intent.getIntExtra("i_mode", 0);
                
                AppSettings settings = new AppSettings(getApplicationContext());

                loadSettings(settings);
                loadWidgetIds(settings);
                mainWifiState = getWifiStateCode();
                mainMobileState = getMobileStateCode();
                
                if (mainWifiState == 14 || mainMobileState == 14)
                {
        			sendStatus(serviceEnabled, mainWifiState, mainMobileState, "", 2);
        		}
                
        		// Operations 10 to 16 share this block. Only 12, 14 and 16 change state here; the
        		// others just get the shared refresh at the end.
        		if (operation == 10 || operation == 11 || operation == 12 ||
        			operation == 13 || operation == 14 || operation == 15 ||
        			operation == 16)
        		{
        			// Operation 14 marks the connection as up. The 300 ms vibration fires only
        			// when the mark was 1 before, so repeated 14s vibrate once.
        			if (operation == 14)
            		{
    	        		Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    	        		
    	                if (vibrator.hasVibrator() && vibrateEnabled && connectionState == 1)
    	                {
    	                	vibrator.vibrate(300);
    	                }
    	                
                		connectionState = 2;
            		}
                    
        			// Operation 12 marks the connection as down, which arms the next vibration.
        			if (operation == 12)
            		{
                		connectionState = 1;
            		}
        			
        			// Derives one switch event for each radio whose connected state changed since
        			// the last operation 16. For example, a previous Wi-Fi code of 12 and a
        			// current code of 14 gives a switch-on event for Wi-Fi. A change from 13 to 14
        			// sends nothing, since both codes count as connected.
        			if (operation == 16)
            		{
        				SwitchEventSender.SwitchAction actionWifi = SwitchEventSender.SwitchAction.A_TO_UNKNOW; 
        				SwitchEventSender.SwitchAction actionMobile = SwitchEventSender.SwitchAction.A_TO_UNKNOW;

                		if (isConnected(previousWifiState) != isConnected(mainWifiState))
                    	{
                    		if (isConnected(mainWifiState))
                    		{
                    			actionWifi = SwitchEventSender.SwitchAction.B_TO_SWITCH_ON;
                    		} else
                    		{
                    			actionWifi = SwitchEventSender.SwitchAction.C_TO_SWITCH_OFF;
                    		}
                    	} 
                		
                		if (isConnected(previousMobileState) != isConnected(mainMobileState))
                    	{
                    		if (isConnected(mainMobileState))
                    		{
                    			actionMobile = SwitchEventSender.SwitchAction.B_TO_SWITCH_ON;
                    		} else
                    		{
                    			actionMobile = SwitchEventSender.SwitchAction.C_TO_SWITCH_OFF;
                    		}
                    	} 
                		
                		// The codes are stored before the events are sent, so the next operation
                		// 16 compares against them.
                		previousWifiState = mainWifiState;
                		previousMobileState = mainMobileState;
                		
                    	if (actionWifi != SwitchEventSender.SwitchAction.A_TO_UNKNOW)
                    	{
                    		SwitchEventSender switchEventSender = new SwitchEventSender(getApplicationContext(), SwitchEventSender.SwitchSource.A_TE_WIFI_SYSTEM);
                    		switchEventSender.send(SwitchEventSender.SwitchDetail.A_SE_EMPTY, actionWifi);
                    	}
                    	
                    	if (actionMobile != SwitchEventSender.SwitchAction.A_TO_UNKNOW)
                    	{
                    		SwitchEventSender switchEventSender = new SwitchEventSender(getApplicationContext(), SwitchEventSender.SwitchSource.B_TE_MOBILE_SYSTEM);
                    		switchEventSender.send(SwitchEventSender.SwitchDetail.A_SE_EMPTY, actionMobile);
                    	} 
            		}
            	}
        		        		
            	// With mode 1, operations 20 and 21 first rebuild the notification objects. The
            	// receivers are left alone because releaseResources(2) and initialize(2) skip the
            	// receiver steps.
            	if (operation == 20 || operation == 21)
        		{
        			if (mode == 1)
	        		{
        				releaseResources(2);
        				initialize(2);
	        		}

        			if (serviceEnabled)
        			{
	        			if (operation == 20)
	        			{
	        				// Operation 20 switches on only when a rule of type 1 exists, using
	        				// the stored switch mode. In either case it stops the traffic loop at
	        				// its next check.
	        				boolean autoMode = RuleRepository.hasRuleType(app, 1);
	        				
	        				if (autoMode)
	        				{
	        					onSwitchRequest(true, settings, switchMode);
	        				}
	        				
	        				trafficMonitoring = false;
	        			}
	        			
	        			if (operation == 21)
	        			{
	        				// Operation 21 starts the traffic thread with a one-second interval
	        				// only when a rule of type 2 exists. startTrafficMonitor ignores the
	        				// call while an earlier thread is still alive.
	        				boolean trafficActive = RuleRepository.hasRuleType(app, 2);
	        				
	        				if (trafficActive) 
	        				{
	        					trafficMonitoring = true;
	        					startTrafficMonitor(1);
	        				}
	        			}
        			}
        		}
                
        		updateNotification(6);
        		updateWidgets();
        		sendStatus(serviceEnabled, mainWifiState, mainMobileState, "", 3);
        	} catch (Exception e) {}
        }
    };

    /**
     * Handles widget broadcasts and dispatches on i_widget_mode: 1 stores the ids, 2 removes
     * deleted ids, 3 toggles the radios and 4 toggles the service.
     */
    private BroadcastReceiver widgetReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try
        	{
                requestSource = 3;
                int widgetMode = intent.getIntExtra("i_widget_mode", 0);
                
                AppSettings settings = new AppSettings(getApplicationContext());

                // Every widget broadcast writes KEY_SERVICE_ACTIVE as true, the counterpart of
                // request mode 4 writing it false.
                settings.putBoolean(AppSettings.KEY_SERVICE_ACTIVE, true);
                loadSettings(settings);
                mainWifiState = getWifiStateCode();
                mainMobileState = getMobileStateCode();
                
                if (widgetMode == 1)
                {
            		widgetIds = intent.getIntArrayExtra("widget_id");
                    saveWidgetIds(settings);
            		updateWidgets();
            	}
                
            	if (widgetMode == 2)
            	{
            		loadWidgetIds(settings);
                    deletedWidgetIds = intent.getIntArrayExtra("cpumam_widget_id");
                    
                    boolean containsId = false;
                    
                    if (widgetIds != null)
                    {
	                    String tempString = "";
	                    
	                    // Drops from the stored list every id that appears in deletedWidgetIds. For
	                    // example, stored 3,7,9 and deleted 7 gives "3,9,". When no ids are stored,
	                    // settings are left unchanged.
	                    for (int idx = 0; idx < widgetIds.length; idx++)
	                    {
	                    	containsId = false;
	                    	
	                    	for(int j=0; j < deletedWidgetIds.length ; j++)
	                    	{
	                    		if(widgetIds[idx] == deletedWidgetIds[j])
	                    		{
	                    			containsId = true;
	                    			break;
	                    		}
	                    	}

	                    	if (!containsId)
	                    	{
		                    	tempString += AppUtils.formatInt(widgetIds[idx]) + ",";
	                    	}
	                    }
	                    
	            		settings.putString(AppSettings.KEY_WIDGET_IDS, tempString);
                    }
                    
                    // Reloads so that widgetIds matches what was just stored. An empty remaining
                    // list becomes null, which stops widget updates.
                    loadWidgetIds(settings);
            	}
                
            	if (widgetMode == 3)
            	{
            		widgetIds = intent.getIntArrayExtra("widget_id");
            		saveWidgetIds(settings);
            		// In toggle mode the current state is read as Wi-Fi alone when mobile
            		// switching is marked unavailable (KEY_ROOT_ACCESS -1), and as the combined
            		// state otherwise.
            		ConnectionState wifiState = getWifiState(mainWifiState);
            		ConnectionState combinedState = combinedState(mainWifiState, mainMobileState);
            		int switchOption = settings.getInt(AppSettings.KEY_ROOT_ACCESS);
            		
                	if (switchOption != -1)
                	{
                		wifiState = combinedState;
                	}
                	
                	boolean switchOn = false;
                	
                	if (wifiState == ConnectionState.B_WIFI_ON__CONNECTION_OFF)
                	{
                		switchOn = true;
                	}
                	
                	if (wifiState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                	{
                		switchOn = true;
                	}
                	
                	// States B and C count as on. For example, Wi-Fi code 14 gives C, so the
                	// states are saved and a switch-off is requested. Code 1 with mobile code 12
                	// gives A, which leads to a switch-on with option "-1".
                	if (switchOn)
                	{
                		saveStates();
                	}

            		onSwitchRequest(!switchOn, settings, "-1");
            	}
            	
            	if (widgetMode == 4)
            	{
            		widgetIds = intent.getIntArrayExtra("widget_id");
            		saveWidgetIds(settings);
                    // Widget mode 4 flips the enabled flag and reports with call mode 4.
                    setServiceEnabled(!serviceEnabled);
            		updateNotification(7);
            		updateWidgets();
            		sendStatus(serviceEnabled, mainWifiState, mainMobileState, "", 4);
            	}
        	} catch (Exception e) {}
        }
    };

	/**
	 * Copies von_mode and s_identifier from a start intent. For von_mode 3 it also stores the
	 * widget ids, and keeps any stored list when the extra is missing.
	 */
	private void applyIntent(Intent intent)
	{
		try
		{   
	    	requestSource = intent.getIntExtra("von_mode", 0);
	    	identifier = intent.getStringExtra("s_identifier");

	    	if (requestSource == 3)
	    	{
	    		widgetIds = intent.getIntArrayExtra("widget_id");

	    		if (widgetIds != null)
	                {
	                    AppSettings settings = new AppSettings(getApplicationContext());
	                    saveWidgetIds(settings);
	                }
	        }
		} catch (Exception e) {}
	}

	/**
	 * Fills the shared stateIntent with the given values and broadcasts it. callMode is passed on
	 * as i_mode, so listeners can tell which path sent the status.
	 */
	private void sendStatus(boolean isServiceStarted, int wifiState, int mobileState, String errorText, int callMode)
	{		
		try
		{
        	if (stateIntent != null)
        	{
        		stateIntent.putExtra("s_error", errorText);
        		stateIntent.putExtra("b_is_service_started", isServiceStarted);
        		stateIntent.putExtra("i_main_wifi_state", wifiState);
        		stateIntent.putExtra("i_main_mobile_state", mobileState);
        		stateIntent.putExtra("i_mode", callMode);
        		sendBroadcast(stateIntent);
        	}
        } catch (Exception e) {}
	}

	/**
	 * Stores the current Wi-Fi and mobile ConnectionState values, which onSwitchRequest reads back
	 * to decide which radios to restore. Call it before a switch-off, while the codes still show
	 * the radios as active.
	 */
	private void saveStates()
    {
    	AppSettings settings = new AppSettings(getApplicationContext());
    	ConnectionState wifiState = getWifiState(mainWifiState);
		ConnectionState mobileState = getMobileState(mainMobileState);

		settings.putInt(AppSettings.KEY_WIFI_STATE, wifiState.getValue());
		settings.putInt(AppSettings.KEY_MOBILE_STATE, mobileState.getValue());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

	/**
	 * initialize(1) registers the receivers and builds the notification before any onStartCommand
	 * runs. trafficMonitoring is set here, but within this class only operation 21 starts the
	 * traffic thread.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			initialize(1);

			running = true;
	    	trafficMonitoring = true;
	    	ruleMonitoring = false;

	    	AppUtils.log(8, "onCreate");
	    } catch (Exception e) {}
	}

    @Override
    public void onStart(Intent intent, int startId)
    {
		try
		{
			AppUtils.log(8, "onStart");
		} catch (Exception e) {}
    }

    /**
     * Each start reloads settings and applies the intent extras. A null intent, as delivered on a
     * sticky restart, skips the extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	try
		{
    		AppUtils.log(8, "onStartCommand");

    		AppSettings settings = new AppSettings(getApplicationContext());

            loadSettings(settings);

			if (intent != null)
			{
	    		try
	    		{
	    			applyIntent(intent);
	    		} catch (Exception e) {}
			}

			startCount++;

            loadWidgetIds(settings);

			// Only the first start in the process reads the codes here. Later starts rely on the
			// receivers, which re-read the codes on every broadcast.
			if (!initialized)
			{
				mainWifiState = getWifiStateCode();
				mainMobileState = getMobileStateCode();
				initialized = true;
			}
                
			// Sets the first connection mark: 1 when a radio is on but unconnected (combined state
			// B), 2 otherwise. The vibration in operation 14 depends on this mark.
			if (connectionState == 0)
			{
				if (combinedState(mainWifiState, mainMobileState) == ConnectionState.B_WIFI_ON__CONNECTION_OFF)
	            {
	                connectionState = 1;
	            } else
	            {
	                connectionState = 2;
	            }
			}
			
			// Reloads from the repository only when the last load is more than 60000 ms old;
			// otherwise the cached list is only rechecked for due rules. For example, 45 s after
			// the last load the cache is kept.
			long elapsed = TimeUtils.now() - lastRuleRefresh;
	        updateRules(elapsed > 60000);

	        updateScreenState();

	        if (screenInteractive)
	        {
	        	updateNotification(1);
	        	updateWidgets();
	        	sendStatus(serviceEnabled, mainWifiState, mainMobileState, "", 1);
	        }

	        super.onStartCommand(intent, flags, startId);
		} catch (Exception e) {}

    	// START_STICKY asks the system to recreate the service after it is killed, which then
    	// delivers a null intent.
    	return Service.START_STICKY;
    }

    @Override
    public void onRebind(Intent intent)
    {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
    }

    @Override
    public void onDestroy()
    {
        try
		{
        	// Clearing the loop flags ends both worker threads at their next check, since they
        	// read these volatile fields.
        	running = false;
    		trafficMonitoring = false;
    		ruleMonitoring = false;
    		// A pending delayed switch-off is cancelled, and the receivers are released before
    		// onDestroy returns.
    		delayedOffPending = false;
    		releaseResources(1);
    		identifier = "";

            AppUtils.log(8, "onDestroy");
		} catch (Exception e) {}
        
        super.onDestroy();
    }

    public static boolean isServiceEnabled()
    {
        return serviceEnabled;
    }

    public static boolean isRunning()
    {
        return running;
    }

    // The switch-off delay (KEY_INTERVAL) split into minutes and seconds
    public static int getMinutes()
    {
        // For example, 90 seconds gives 1 here and 30 from getSeconds.
        return delaySeconds / 60;
    }

    public static int getSeconds()
    {
        return delaySeconds % 60;
    }

    public static String getIdentifier()
    {
        return identifier;
    }

    public static boolean isUserOverride()
    {
        return userOverride;
    }

    // State code 1 means the Wi-Fi radio is disabled
    public static boolean isWifiActive(int state)
    {
        return (state != 1);
    }

    // State codes 13 and 14 stand for connecting and connected
    public static boolean isConnected(int state)
    {
        return (state == 13 || state == 14);
    }

    /**
     * Maps a Wi-Fi code to A when it is disabled (code 1), to C when it is connecting or connected
     * (13, 14), and to B for any other code such as 12.
     */
    public static ConnectionState getWifiState(int state)
    {
        ConnectionState resultState = ConnectionState.A_WIFI_OFF__CONNECTION_OFF;

        if (isWifiActive(state))
        {
            resultState = ConnectionState.B_WIFI_ON__CONNECTION_OFF;

            if (isConnected(state))
            {
                resultState = ConnectionState.C_WIFI_ON__CONNECTION_ON;
            }
        }

        return resultState;
    }

    /**
     * True for B and C, so a radio saved as on but unconnected still counts as active when
     * restoring.
     */
    public static boolean isActive(ConnectionState state)
    {
        return (state != ConnectionState.A_WIFI_OFF__CONNECTION_OFF);
    }

    /**
     * A connecting or connected mobile code gives C, and any other code gives A, since mobile
     * codes have no disabled value.
     */
    public static ConnectionState getMobileState(int state)
    {
        ConnectionState resultState = ConnectionState.A_WIFI_OFF__CONNECTION_OFF;

        if (isConnected(state))
        {
            resultState = ConnectionState.B_WIFI_ON__CONNECTION_OFF;

            if (isConnected(state))
            {
                resultState = ConnectionState.C_WIFI_ON__CONNECTION_ON;
            }
        }

        return resultState;
    }

    /**
     * Merges both radios. The result is A only when Wi-Fi is disabled and mobile is unconnected, C
     * when either radio is connecting or connected, and B otherwise. For example, Wi-Fi 12 with
     * mobile 14 gives C, and Wi-Fi 1 with mobile 12 gives A.
     */
    public static ConnectionState combinedState(int wifi, int mobile)
    {
        ConnectionState resultState = ConnectionState.A_WIFI_OFF__CONNECTION_OFF;

        if (isWifiActive(wifi) || isConnected(mobile))
        {
            resultState = ConnectionState.B_WIFI_ON__CONNECTION_OFF;

            if (isConnected(wifi) || isConnected(mobile))
            {
                resultState = ConnectionState.C_WIFI_ON__CONNECTION_ON;
            }
        }

        return resultState;
    }

    public static int getMainWifiState()
    {
        return mainWifiState;
    }

    public static int getMainMobileState()
    {
        return mainMobileState;
    }

    /**
     * callMode 1 runs the full setup, including receiver registration and stateIntent. Any other
     * value only reloads settings and rules and rebuilds the notification channel, content intent
     * and views. Exceptions are swallowed, so a failure part way through leaves later fields
     * unset.
     */
    public void initialize(int callMode)
    {
    	try
		{  
    		AppSettings settings = new AppSettings(getApplicationContext());

            settings.initialize(false);

    		loadSettings(settings);

    		channelId = AppUtils.getPackageName(getApplicationContext(), false) + ".ONE";
	        channelName = "ChannelOne";

	        app = (TMApplication) getApplication();
	      	app.init(getApplication().getApplicationContext(), null);
	      	// Must follow the assignment of app, since reloadRules passes app to the repository.
	      	updateRules(true);
	      	
	    	if (callMode == 1)
	    	{
	            String actionState = AppUtils.getPackageName(getApplicationContext(), false) + ".f_s_na_a";
	            String actionRequest = AppUtils.getPackageName(getApplicationContext(), false) + ".f_a_na_s";
	            String actionOperation = AppUtils.getPackageName(getApplicationContext(), false) + ".f_r1_na_s";
	            String actionWidget = AppUtils.getPackageName(getApplicationContext(), false) + ".f_r3_na_s";
	            
	            stateIntent = new Intent(actionState);

	            // Registered as not exported, so these receivers get only broadcasts sent from
	            // this app.
	            ContextCompat.registerReceiver(this, requestReceiver, new IntentFilter(actionRequest), ContextCompat.RECEIVER_NOT_EXPORTED);
	            ContextCompat.registerReceiver(this, operationReceiver, new IntentFilter(actionOperation), ContextCompat.RECEIVER_NOT_EXPORTED);
	            ContextCompat.registerReceiver(this, widgetReceiver, new IntentFilter(actionWidget), ContextCompat.RECEIVER_NOT_EXPORTED);

				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_USER_PRESENT);
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				systemEventReceiver = new ReceiverSystemEvent();
				registerReceiver(systemEventReceiver, filter);
	    	}

	    	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
	        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
	        {
	        	// The PendingIntent is cancelled first and then created again, so the notification
	        	// gets a fresh intent rather than a match for an existing one.
	        	createContentIntent().cancel();
	        	contentIntent = createContentIntent();
	        } else
	        {
	        	contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        }
	        
	        leftIcon = AppUtils.getAppIcon();
	        
	        // Notification channels exist only from Android 8.0, so the channel is created there
	        // before the builder uses channelId.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    	{
	    	    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

	    	    notificationChannel.setDescription("Channel one");
	    	    notificationChannel.enableLights(true);
	    	    notificationChannel.setLightColor(Color.RED);
	    	    notificationChannel.setShowBadge(false);
	    	    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	    	    
	    	    notificationManager.createNotificationChannel(notificationChannel);
	    	}
	        
	        notificationView = new RemoteViews(getPackageName(), R.layout.notification_custom);
	        notificationBuilder = new NotificationCompat.Builder(this, channelId);
	        // The notification is ongoing and not auto-cancelled, so a tap does not remove it.
	        // setOnlyAlertOnce keeps repeated updates from alerting again.
	        notificationBuilder.setContentTitle(getResources().getString(R.string.d_information)).setContentText(getResources().getString(R.string.d_information)).setAutoCancel(false).setOngoing(true).setContentIntent(contentIntent).setContent(notificationView);
	        notificationBuilder.setOnlyAlertOnce(true);

	        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
	        {
	        	notificationView.setInt(R.id.cn_rl_main, "setBackgroundColor", Color.BLACK);
	        }
	        
	        notificationView.setImageViewResource(R.id.cn_iv_image_left, leftIcon);
	        notificationView.setTextViewText(R.id.cn_tv_title, "");
	        notificationView.setTextViewText(R.id.cn_tv_text, "");
		} catch (Exception e) {}
    }
    
    /**
     * loadSettings first overwrites the static flag with the stored value, so the comparison is
     * made against settings. The parameter shadows the static field, hence the class-qualified
     * names. The stored value is written only on a change, but a switch event for the resulting
     * state is sent on every call.
     */
    public void setServiceEnabled(boolean serviceEnabled)
    {
    	AppSettings settings = new AppSettings(getApplicationContext());
    	
        loadSettings(settings);

    	if (serviceEnabled)
    	{
	    	if (!ServiceMainApplication.serviceEnabled)
	    	{
	    		settings.putBoolean(AppSettings.KEY_SERVICE_ENABLED, true);
	    		ServiceMainApplication.serviceEnabled = true;
	    	}
    	} else
    	{
    		if (ServiceMainApplication.serviceEnabled)
	    	{
	    		settings.putBoolean(AppSettings.KEY_SERVICE_ENABLED, false);
	    		ServiceMainApplication.serviceEnabled = false;
	    	}
    	}
    	
    	SwitchAction switchAction = SwitchAction.A_TO_UNKNOW;
    	
    	if (ServiceMainApplication.serviceEnabled)
    	{
    		switchAction = SwitchAction.B_TO_SWITCH_ON;
    	} else
    	{
    		switchAction = SwitchAction.C_TO_SWITCH_OFF;
    	} 
    	
    	SwitchEventSender switchEventSender = new SwitchEventSender(getApplicationContext(), SwitchEventSender.SwitchSource.C_TE_SERVICE_USER);
    	switchEventSender.send(switchEventSender.detailFor(requestSource), switchAction);
    }

    /**
     * Posts a switch-off that runs delaySeconds later on the handler's thread; for example, 90
     * seconds posts at 90000 ms. Each call posts another runnable, and the first one to run clears
     * the flag.
     */
    public void scheduleDelayedOff(final AppSettings settings)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    if (delayedOffPending)
                    {
                        // The states are saved just before switching off, so a later switch-on can
                        // restore the radios that were active.
                        saveStates();
                        onSwitchRequest(false, settings, "");

                        delayedOffPending = false;
                    }
                } catch (Exception e) {}
            }
        };

        delayedOffPending = true;
        handler.postDelayed(runnable, delaySeconds * 1000);
    }

    /**
     * A switch-off turns off Wi-Fi and, if it is connected, mobile data. A switch-on cancels any
     * pending delayed off, then decides each radio from the saved states, the current codes and
     * switchOption.
     */
    public void onSwitchRequest(boolean turnOn, AppSettings settings, String switchOption)
    {
        if (turnOn)
        {
            delayedOffPending = false;

            ConnectionState wifiPrior = ConnectionState.fromValue(settings.getInt(AppSettings.KEY_WIFI_STATE));
            ConnectionState mobilePrior = ConnectionState.fromValue(settings.getInt(AppSettings.KEY_MOBILE_STATE));

            // Options "0" and "-1" restore mobile data only if it was saved as active and is not
            // connected now. Option "2" turns it on whenever it is unconnected, and "1" and "3"
            // never turn it on.
            boolean letMobileOn = ((isActive(mobilePrior) && !isConnected(mainMobileState) && switchOption.equals("0")) ||
                    (!isConnected(mainMobileState) && switchOption.equals("2")) ||
                    (isActive(mobilePrior) && !isConnected(mainMobileState) && switchOption.equals("-1")));
            
            if (letMobileOn)
            {
                switchNetwork(true, NetworkHelper.NetworkType.B_MOBILE);
            }

            // Options "0" and "3" restore Wi-Fi only if it was saved as active and is not
            // connected. Options "1" and "-1" turn it on whenever it is unconnected, and "2"
            // leaves it alone. For example, "-1" with mobile saved as A and Wi-Fi code 12 turns on
            // Wi-Fi only.
            boolean letWifiOn = (isActive(wifiPrior) && !isConnected(mainWifiState)
                                && (switchOption.equals("0") || switchOption.equals("3"))) ||
                                (!isConnected(mainWifiState) && switchOption.equals("1")) ||
                                (!isConnected(mainWifiState) && switchOption.equals("-1"));

            if (letWifiOn)
            {
                switchNetwork(true, NetworkHelper.NetworkType.A_WIFI);
            }
        } else
        {
            switchNetwork(false, null);
        }
    }

    /**
     * Switches one radio on, with type choosing which, or both off. It records in KEY_ROOT_ACCESS
     * whether mobile switching worked (-1 failed, 1 worked) and sends a user switch event for each
     * radio whose switch reported success.
     */
    private void switchNetwork(boolean switchOn, NetworkHelper.NetworkType type)
    {
        boolean mobileSwitched = false;
        boolean wifiSwitched;

        if (switchOn)
        {
        	NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());

            wifiSwitched = false;
            
            if (type == NetworkHelper.NetworkType.A_WIFI)
            {
                wifiSwitched = networkHelper.setWifiEnabled(true);
            }

            if (type == NetworkHelper.NetworkType.B_MOBILE)
            {
                // The first call's result decides the path. False marks mobile switching
                // unavailable and shows a toast. True marks it available and repeats the call with
                // false as the second argument, and that second result then stands.
                mobileSwitched = networkHelper.setMobileDataEnabled(true, true);
                
                if (!mobileSwitched)
                {
            		AppSettings settings = new AppSettings(getApplicationContext());
            		settings.putInt(AppSettings.KEY_ROOT_ACCESS, -1);
                	
        			AppUtils.showToast(getApplicationContext(), 0, getResources().getString(R.string.d_this_option_requires_root_privileges));
                } else
                {
                	AppSettings settings = new AppSettings(getApplicationContext());
            		
                	if (settings.getInt(AppSettings.KEY_ROOT_ACCESS) != 1)
                	{
                		settings.putInt(AppSettings.KEY_ROOT_ACCESS, 1);
                	}

                	mobileSwitched = networkHelper.setMobileDataEnabled(true, false); 
                }
            }
        } else
        {
        	NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());
        	
            wifiSwitched = networkHelper.setWifiEnabled(false);

            // Mobile data is switched off only when its code, read fresh here, shows it connecting
            // or connected.
            mainMobileState = getMobileStateCode();
            boolean mobileActive = isConnected(mainMobileState);

            if (mobileActive)
            {
                mobileSwitched = networkHelper.setMobileDataEnabled(false, true);

                if (!mobileSwitched)
                {
            		AppSettings settings = new AppSettings(getApplicationContext());

            		settings.putInt(AppSettings.KEY_ROOT_ACCESS, -1);
                	
        			AppUtils.showToast(getApplicationContext(), 0, getResources().getString(R.string.d_this_option_requires_root_privileges));
                } else
                {
            		AppSettings settings = new AppSettings(getApplicationContext());
            		
                	if (settings.getInt(AppSettings.KEY_ROOT_ACCESS) != 1)
                	{
                		settings.putInt(AppSettings.KEY_ROOT_ACCESS, 1);
                	}
                	
                	// On this path the result of the second call is not kept; mobileSwitched holds
                	// the first result.
                	networkHelper.setMobileDataEnabled(false, false); 
                }
            }
        }
        
        if (wifiSwitched)
	    {
        	SwitchAction switchAction = SwitchAction.A_TO_UNKNOW;
        	
        	if (switchOn)
        	{
        		switchAction = SwitchAction.B_TO_SWITCH_ON;
        	} else
        	{
        		switchAction = SwitchAction.C_TO_SWITCH_OFF;
        	} 
    		
        	SwitchEventSender switchEventSender = new SwitchEventSender(getApplicationContext(), SwitchSource.D_TE_WIFI_USER);
        	switchEventSender.send(switchEventSender.detailFor(requestSource), switchAction);
	    }

        if (mobileSwitched)
	    {
        	SwitchAction switchAction = SwitchAction.A_TO_UNKNOW;
        	
        	if (switchOn)
        	{
        		switchAction = SwitchAction.B_TO_SWITCH_ON;
        	} else
        	{
        		switchAction = SwitchAction.C_TO_SWITCH_OFF;
        	} 
    		
        	SwitchEventSender switchEventSender = new SwitchEventSender(getApplicationContext(), SwitchSource.E_TE_MOBILE_USER);
        	switchEventSender.send(switchEventSender.detailFor(requestSource), switchAction);
	    }
    }

    /**
     * Skipped when no widget ids are stored. The state shown is the combined state, or Wi-Fi alone
     * when mobile switching is marked unavailable (KEY_ROOT_ACCESS -1).
     */
    public void updateWidgets()
    {
    	try
		{   
    		if (widgetIds != null)
            {
    			ConnectionState wifiState = getWifiState(mainWifiState);
        		ConnectionState combinedState = combinedState(mainWifiState, mainMobileState);
        		
        		int switchOption = new AppSettings(getApplicationContext()).getInt(AppSettings.KEY_ROOT_ACCESS);
        		ConnectionState state = ConnectionState.A_WIFI_OFF__CONNECTION_OFF;
            	
            	if (switchOption != -1)
            	{
            		state = combinedState;
            	} else
            	{
            		state = wifiState;
            	}
                
                UpdateWidgetService.update(getApplicationContext(), widgetIds, state, serviceEnabled);
            }
		} catch (Exception e) {}
    }

    // Returns 1 while Wi-Fi is disabled, else a state code from 10 to 14
    private int getWifiStateCode()
    {
    	// 10 is also what is returned when reading fails.
    	int wifi = 10;
    	
    	try
		{
	    	NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());
	        // readState fills the helper's wifiEnabled and wifiState fields, which are read below.
	        networkHelper.readState(NetworkHelper.NetworkType.A_WIFI);
	        
	        // A disabled radio returns 1 before the detailed state is checked, which keeps 1 apart
	        // from the range 10 to 14.
	        if (!networkHelper.wifiEnabled)
	            return 1;
	        
	        if (networkHelper.wifiState == NetworkInfo.State.UNKNOWN)
	        {
	    		wifi = 10;
	    	}
	        
	        if (networkHelper.wifiState == NetworkInfo.State.DISCONNECTING)
	        {
	    		wifi = 11;
	    	}

	        if (networkHelper.wifiState == NetworkInfo.State.DISCONNECTED)
	        {
	    		wifi = 12;
	    	}
	        
	        if (networkHelper.wifiState == NetworkInfo.State.CONNECTING)
	        {
	    		wifi = 13;
	    	}
	        
	        if (networkHelper.wifiState == NetworkInfo.State.CONNECTED)
	        {
	    		wifi = 14;
	    	}
	        
	        // SUSPENDED is folded into 10 together with UNKNOWN. A state outside these six also
	        // leaves 10.
	        if (networkHelper.wifiState == NetworkInfo.State.SUSPENDED)
	        {
	    		wifi = 10;
	    	}
		} catch (Exception e) {}
    	
        return wifi;
    }

    // Returns a state code from 10 to 14
    private int getMobileStateCode()
    {
    	int mobile = 10;
    	
    	try
		{        
	    	NetworkHelper networkHelper = new NetworkHelper(getApplicationContext());

	        networkHelper.readState(NetworkHelper.NetworkType.B_MOBILE);
	        
	        if (networkHelper.mobileState == NetworkInfo.State.UNKNOWN)
	        {
	    		mobile = 10;
	    	}
	        
	        if (networkHelper.mobileState == NetworkInfo.State.DISCONNECTING)
	        {
	    		mobile = 11;
	    	}

	        if (networkHelper.mobileState == NetworkInfo.State.DISCONNECTED)
	        {
	    		mobile = 12;
	    	}
	        
	        if (networkHelper.mobileState == NetworkInfo.State.CONNECTING)
	        {
	    		mobile = 13;
	    	}
	        
	        if (networkHelper.mobileState == NetworkInfo.State.CONNECTED)
	        {
	    		mobile = 14;
	    	}
	        
	        if (networkHelper.mobileState == NetworkInfo.State.SUSPENDED)
	        {
	    		mobile = 10;
	    	}
		} catch (Exception e) {}
    	
    	return mobile;
    }

    /**
     * Starts the rule thread only when a rule is due within the window of hasActiveRule. A thread
     * that is still alive is left running.
     */
    private void updateRules(boolean reload)
    {
    	try
		{   
    		reloadRules(reload);
    		
    		if (hasActiveRule())
    		{
    			ruleMonitoring = true;
	            startRuleMonitor();
    		}
		} catch (Exception e) {}
    }
    
    private synchronized void reloadRules(boolean reload)
    {
        try
        {
        	// Loads from the repository when a reload is forced or when nothing has been loaded
        	// yet; otherwise the cached list stays. The old list is replaced, never emptied, so the
        	// rule thread never sees it empty.
        	if (reload || rules == null)
        	{
        		rules = RuleRepository.findAll(app);
                lastRuleRefresh = TimeUtils.now();
        	}
        } catch (Exception e) {}
    }

	// True when an enabled rule is due from one minute ago to six minutes ahead
	private synchronized boolean hasActiveRule()
	{
		boolean hasActiveRule = false;
		
		try
		{
	        if (rules != null && rules.size() != 0)
	        {
	        	long time = TimeUtils.now();
	        	long timeSeconds = TimeUtils.secondsOfDay(time);
	        	
	            if (rules.size() > 0)
	            {
	                for (int idx = 0; idx < rules.size(); idx++)
	                {
	                	AutoRule item = rules.get(idx);

	                    if (item.isActive())
	                    {
	                    	if (item.getType() == 5 || item.getType() == 6)
	                        {
	                            // For example, a rule 3 minutes ahead gives 180000 and counts. One
	                            // 2 minutes past gives -120000, which is below -60000, so it does
	                            // not count.
	                            if (item.getDateTime() - time < 6000 * 60 && item.getDateTime() - time >= -1000 * 60)
	                            {
	                            	hasActiveRule = true;
	                            	break;
	                            }
	                        } else
	                        {
	                        	if (item.getType() == 7 || item.getType() == 8 || item.getType() == 9 || item.getType() == 10)
	                            {
	                        		// Types 7 to 10 compare seconds of the day, wrapped at midnight
	                        		// into -60 to 86339. For example, a rule at 00:02 seen at 23:59
	                        		// gives 120 - 86340 = -86220, wrapped to 180, and is counted.
	                        		long ruleSeconds = TimeUtils.secondsOfDay(item.getDateTime());
	                        		long diffSeconds = (ruleSeconds - timeSeconds + 86400 + 60) % 86400 - 60;
	                        		
	                                if (diffSeconds < 360 && diffSeconds >= -60)
	                                {
		                            	hasActiveRule = true;
		                            	break;
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
		} catch (Exception e) {}
		
		return hasActiveRule;
	}

    /**
     * Starts the traffic loop only while trafficMonitoring is true and no earlier thread is alive.
     * Each pass compares total transmitted bytes with the previous pass. A zero difference
     * schedules the delayed switch-off and ends the loop.
     */
    public void startTrafficMonitor(final int secondInterval)
    {
    	if (trafficMonitoring && !isAlive(trafficThread))
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    long count = 0;
                    long lasttx = 0;
                    long diff = 0;

                    try
                    {
                        while (trafficMonitoring)
                        {
                        	updateScreenState();

                            long tx = getTxBytes();

	                        // A zero reading keeps the previous total and counts as no traffic. A
	                        // reading of -1 also counts as no traffic. Any other negative reading
	                        // keeps the previous difference, and every negative reading resets the
	                        // stored total to 0.
	                        if (tx == 0)
	                        {
	                            tx = lasttx;
	                            diff = 0;
							} else if (tx > 0)
                            {
								// The first pass has no previous total, so its whole reading
								// counts as traffic.
								if (count > 0)
								{
	                            	diff = tx - lasttx;
								} else
								{
									diff = tx;
								}
                            } else
							{
								if (tx == -1)
								{
									diff = 0;
								}

								tx = 0;
							}

	                        if (trafficThreshold == 0)
	                        {
	                            diff = 0;
	                        }

                            if (trafficThreshold > 0)
                            {
                                // The threshold caps the number of passes. With threshold 2,
                                // counts 0 to 2 compare bytes and count 3 forces a zero
                                // difference, so the switch-off is scheduled on the fourth pass at
                                // the latest.
                                if (trafficThreshold < count)
                                {
                                    diff = 0;
                                }
                            }
                            
                            // No traffic since the last check: switch off after the delay
                            if (diff == 0)
                            {
                                AppSettings settings = new AppSettings(getApplicationContext());
                                loadSettings(settings);
                                scheduleDelayedOff(settings);
                                trafficMonitoring = false;
                            }

                            count++;
                            
                            // lasttx is updated after the sleep, so the next pass compares against
                            // this pass's total.
                            Thread.sleep(secondInterval * 1000);

                            lasttx = tx;
                        }
                    } catch (Exception e) {}
                }
            };

            trafficThread = new Thread(runnable);
            trafficThread.start();
        }
    }

    /**
     * Polls once a second while ruleMonitoring holds. It stops at once on an empty or missing
     * list. When no rule is due it clears the flag but still runs checkRules one last time before
     * exiting.
     */
    public void startRuleMonitor()
    {    	
    	if (ruleMonitoring && !isAlive(ruleThread))
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        while (ruleMonitoring)
                        {
                        	// This read does not take the lock, so checkRules checks the list
                        	// again under the lock.
                        	if (rules == null || rules.size() == 0)
                            {
                            	ruleMonitoring = false;
                            	break;
                            }
                        	
                        	if (!hasActiveRule())
                        	{
                        		ruleMonitoring = false;
                        	}

                            checkRules();
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {}
                }
            };

            ruleThread = new Thread(runnable);
            ruleThread.start();
        }
    }

    /**
     * A thread that is NEW, running or blocked counts as alive. Only null or TERMINATED lets a new
     * loop start.
     */
    private boolean isAlive(Thread thread)
    {
    	if (thread == null)
    	{
    		return false;
    	}
    	
        return (thread.getState() != Thread.State.TERMINATED);
    }
    
    /**
     * Fires each enabled rule whose time matches now and which has not already run at this time,
     * then stamps its last run and persists it. Types 5, 7 and 9 switch on with option "-1", while
     * types 6, 8 and 10 schedule the delayed switch-off. Types 5 and 6 match a full date-time, 7
     * and 8 a time of day, and 9 and 10 a time of day on listed weekdays.
     */
    private synchronized void checkRules()
	{
		try 
		{
			if (rules == null || rules.size() == 0)
	        {
	        	return;
	        }
			
			long time = TimeUtils.now();
			
			if (rules.size() > 0)
			{
				AppSettings settings = new AppSettings(getApplicationContext());

                loadSettings(settings);

				for (int idx = 0; idx < rules.size(); idx++)
				{
					AutoRule item = rules.get(idx);
					
					// The last-run check keeps the one-second loop from firing a rule several
					// times within the same matching time.
					if (item.isActive() && !TimeUtils.isSameTime(item.getLastRun(), time))
					{
						if (item.getType() == 5 || item.getType() == 6)
			            {
			                if (TimeUtils.isSameTime(item.getDateTime(), time))
			                {
					    		item.setLastRun(TimeUtils.now());

			                    if (item.getType() == 5)
			                    {
			                        onSwitchRequest(true, settings, "-1");
			                    }

			                    if (item.getType() == 6)
			                    {
			                        scheduleDelayedOff(settings);
			                    }
			                    
			                    app.getDatabase().updateRule(item);
			                }
			            }
						
			            if (item.getType() == 7 || item.getType() == 8)
			            {
			            	if (TimeUtils.isSameTimeOfDay(item.getDateTime(), time))
			                {
					    		item.setLastRun(TimeUtils.now());

			                    if (item.getType() == 7)
			                    {
			                        onSwitchRequest(true, settings, "-1");
			                    }

			                    if (item.getType() == 8)
			                    {
			                        scheduleDelayedOff(settings);
			                    }
			                    
			                    app.getDatabase().updateRule(item);
			                }
			            }

			            if (item.getType() == 9 || item.getType() == 10)
			            {
			                int day = TimeUtils.dayOfWeek(TimeUtils.toDate(time));
			                boolean inDay = TimeUtils.containsDay(item.getDays(), day);
			                
			                if (inDay)
			                {
			                	if (TimeUtils.isSameTimeOfDay(item.getDateTime(), time))
				                {
						    		item.setLastRun(TimeUtils.now());

						    		if (item.getType() == 9)
				                    {
				                        onSwitchRequest(true, settings, "-1");
				                    }
				                    
				                    if (item.getType() == 10)
				                    {
				                        scheduleDelayedOff(settings);
				                    }
				                    
				                    app.getDatabase().updateRule(item);
				                }
			                }
			            }
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns the total bytes sent since boot, or 0 if the call throws. TrafficStats returns -1
	 * where the count is unsupported.
	 */
	private long getTxBytes()
	{
		long tx = 0;
		
		try
        {
    		tx = TrafficStats.getTotalTxBytes();
        } catch (Exception e) {}

		return tx;
	}

	/**
	 * Picks the icon and text from serviceEnabled and the combined state. For state C exactly one
	 * of the three branches matches, since at least one radio is then connected. From Android 8.0
	 * on, every update goes through startForeground, which keeps the service in the foreground.
	 */
	public void updateNotification(int callModeSender)
    {
        try
        {
        	String statusText = "";
        	String leftText = getResources().getString(R.string.app_name_demo);
            ConnectionState wifiState = getWifiState(mainWifiState);
            ConnectionState mobileState = getMobileState(mainMobileState);
            ConnectionState combinedState = combinedState(mainWifiState, mainMobileState);

            if (serviceEnabled)
            {
                if (combinedState == ConnectionState.A_WIFI_OFF__CONNECTION_OFF)
                {
                    iconResource = R.drawable.service_listen_on_wifi_off;
                    statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
                }

                if (combinedState == ConnectionState.B_WIFI_ON__CONNECTION_OFF)
                {
                    iconResource = R.drawable.service_listen_on_wifi_switch;
                    statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
                }

                if (combinedState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                {
                    if (wifiState == ConnectionState.C_WIFI_ON__CONNECTION_ON && mobileState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                    {
                        iconResource = R.drawable.service_listen_on_wifi_on_mobile_on;
                        statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_mobile_data) + ": " + getResources().getString(R.string.pref_x_cb_active);
                    } else if (wifiState == ConnectionState.C_WIFI_ON__CONNECTION_ON && mobileState != ConnectionState.C_WIFI_ON__CONNECTION_ON)
                    {
                        iconResource = R.drawable.service_listen_on_wifi_on_mobile_off;
                        statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_mobile_data) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
                    } else if (wifiState != ConnectionState.C_WIFI_ON__CONNECTION_ON && mobileState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                    {
                        iconResource = R.drawable.service_listen_on_wifi_off_mobile_on;
                        statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_mobile_data) + ": " + getResources().getString(R.string.pref_x_cb_active);
                    }
                }
            } else
            {
                if (combinedState == ConnectionState.A_WIFI_OFF__CONNECTION_OFF)
                {
                    iconResource = R.drawable.service_listen_off_wifi_off;
                    statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
                }
                
                if (combinedState == ConnectionState.B_WIFI_ON__CONNECTION_OFF)
                {
                    iconResource = R.drawable.service_listen_off_wifi_switch;
                    statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
                }

                if (combinedState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                {
                    if (wifiState == ConnectionState.C_WIFI_ON__CONNECTION_ON && mobileState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                    {
                        iconResource = R.drawable.service_listen_off_wifi_on_mobile_on;
                        statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_mobile_data) + ": " + getResources().getString(R.string.pref_x_cb_active);
                    } else if (wifiState == ConnectionState.C_WIFI_ON__CONNECTION_ON && mobileState != ConnectionState.C_WIFI_ON__CONNECTION_ON)
                    {
                        iconResource = R.drawable.service_listen_off_wifi_on_mobile_off;
                        statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_active) + " " + getResources().getString(R.string.d_mobile_data) + ": " + getResources().getString(R.string.pref_x_cb_inactive);
                    } else if (wifiState != ConnectionState.C_WIFI_ON__CONNECTION_ON && mobileState == ConnectionState.C_WIFI_ON__CONNECTION_ON)
                    {
                        iconResource = R.drawable.service_listen_off_wifi_off_mobile_on;
                        statusText = getResources().getString(R.string.d_service) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_wifi) + ": " + getResources().getString(R.string.pref_x_cb_inactive) + " " + getResources().getString(R.string.d_mobile_data) + ": " + getResources().getString(R.string.pref_x_cb_active);
                    }
                }
            }

            if (notificationEnabled)
            {
            	if (notificationView != null)
            	{
            		if (notificationManager != null)
                    {
			            // The small icon and the right image share the status drawable, so both
			            // change together.
			            notificationBuilder.setSmallIcon(iconResource);
			            notificationView.setImageViewResource(R.id.cn_iv_image_right, iconResource);
			            notificationView.setTextViewText(R.id.cn_tv_title, leftText);
			            notificationView.setTextViewText(R.id.cn_tv_text, statusText);

			            Notification notification = notificationBuilder.build();

			            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            startForeground(notificationId, notification);
                        } else
                        {
                            notificationManager.notify(notificationId, notification);
                        }
                    }
                }
            } else
            {
                // With notifications turned off, which loadSettings allows only below Android 8.0,
                // the existing notification is cancelled.
                if (notificationManager != null)
                {
                    notificationManager.cancel(notificationId);
                }
            }
        } catch (Exception e) {}
    }

	/**
	 * Builds a launcher intent for MainActivity together with its parent stack. It returns null if
	 * building fails.
	 */
	private PendingIntent createContentIntent()
    {
    	PendingIntent intent = null;
    	
    	try
		{  
    	    Intent startIntent = new Intent(this, MainActivity.class);
    	    startIntent.setAction(Intent.ACTION_MAIN);
    	    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    	    TaskStackBuilder builder = TaskStackBuilder.create(this);
    	    builder.addParentStack(MainActivity.class);
    	    
    	    builder.addNextIntent(startIntent);
    	    intent = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} catch (Exception e) {}
    	
        return intent;
    }

    /**
     * isInteractive exists from API 20, and older releases use isScreenOn.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void updateScreenState()
    {
    	try
		{   
    		boolean interactive = false;

    		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
	        {
    			interactive = powerManager.isInteractive();
	        } else
	        {
	        	interactive = powerManager.isScreenOn();
	        }

    		if (this.screenInteractive != interactive)
	        {
	            this.screenInteractive = interactive;
	        }
		} catch (Exception e) {}
    }

    /**
     * Parses the comma-terminated list. Java's split drops the trailing empty item, so "3,9,"
     * gives [3, 9]. An empty stored string sets widgetIds to null.
     */
    private void loadWidgetIds(AppSettings settings)
    {
        try
        {
        	String tempString = settings.getString(AppSettings.KEY_WIDGET_IDS, "");

            if (!tempString.equals(""))
            {
                String[] items = tempString.split(",");
                widgetIds = new int[items.length];

                for (int idx = 0; idx < items.length; idx++)
                {
                    widgetIds[idx] = AppUtils.parseInt(items[idx]);
                }
            } else
            {
                widgetIds = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Writes each id followed by a comma, so [3, 9] becomes "3,9,". A null array stores an empty
     * string, which loadWidgetIds reads back as null.
     */
    private void saveWidgetIds(AppSettings settings)
    {
        try
        {
            String tempString = "";

            if (widgetIds != null)
            {
                for (int idx = 0; idx < widgetIds.length; idx++)
                {
                    tempString += AppUtils.formatInt(widgetIds[idx]) + ",";
                }
            }

            settings.putString(AppSettings.KEY_WIDGET_IDS, tempString);
        } catch (Exception e) {}
    }

    /**
     * Copies one settings snapshot into the fields. Since serviceEnabled and delaySeconds are
     * static, each call also changes what the static getters report.
     */
    private void loadSettings(AppSettings settings)
    {
        AppSettings.SettingsSnapshot snapshot = settings.getSnapshot();

        // The notification always shows from Android 8.0 on, since the service then runs in the foreground
        notificationEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? true : snapshot.showNotification;
        vibrateEnabled = snapshot.vibrate;
        switchMode = snapshot.switchMode;
        delaySeconds = snapshot.delaySeconds;
        trafficThreshold = snapshot.trafficThreshold;
        serviceEnabled = snapshot.serviceEnabled;
    }

    /**
     * callMode 1 is the full teardown of the notification, binder, stateIntent and all four
     * receivers. Any other value drops only the notification objects, so initialize can rebuild
     * them while the receivers keep running.
     */
    private void releaseResources(int callMode)
	{
    	try
	    {   
	    	if (notificationManager != null)
	    	{
	    		notificationManager.cancel(notificationId);
	    		notificationManager = null;
	    	}
	    	
	    	if (notificationBuilder != null)
	    	{
	    		notificationBuilder = null;
	    	}

	    	if (notificationView != null)
            {
            	notificationView = null;
            }

	    	if (callMode == 1)
	    	{
	    		if (binder != null)
	            {
	            	binder = null;
	            }

	    		if (systemEventReceiver != null)
				{
					unregisterReceiver(systemEventReceiver);
					systemEventReceiver = null;
				}

                if (stateIntent != null)
                {
                    stateIntent = null;
                }

	    		if (requestReceiver != null)
	    		{
	    			unregisterReceiver(requestReceiver);
				}

	    		if (operationReceiver != null)
	    		{
	    			unregisterReceiver(operationReceiver);
				}
	        		
	    		if (widgetReceiver != null)
	    		{
	    			unregisterReceiver(widgetReceiver);
				}
	    	}
	    } catch (Exception e) {}
	}

    /**
     * Has no methods of its own and is the object that onBind returns.
     */
    public class LocalBinder extends Binder
    {
    }
}
