/*
 * Hosts the app's single-activity UI: a drawer with a toolbar, one screen fragment in a frame
 * container chosen by an integer mode, a banner area with a clock, and info and licensing dialogs.
 * Fragments, the service controller, the license checker and the application object are given
 * messageHandler, whose MessageCallback maps message codes to screen changes, dialogs and
 * broadcasts to the background service. The current mode is saved to AppSettings on pause and on
 * configuration change, and initState reads it back when the views are rebuilt. restartPending
 * decides whether onResume rebuilds the layout, clock and drawer. A clock thread ticks once a
 * second, and each resume runs the consent, license and interstitial checks.
 */
package eu.valriza.tools.networkauto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.services.ServiceController;
import eu.valriza.tools.networkauto.services.ServiceMainApplication;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.DebugLog;
import eu.valriza.tools.networkauto.tools.InfoDialogFactory;
import eu.valriza.tools.networkauto.tools.LicenseChecker;
import eu.valriza.tools.networkauto.tools.RuleRepository;
import eu.valriza.tools.networkauto.tools.TMApplication;
import eu.valriza.tools.networkauto.tools.TimeUtils;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdManager.AdLoadedListener {

    /**
     * Plain Handler created in onCreate; showDialogDelayed posts to it, and onDestroy sets it to
     * null.
     */
    public Handler uiHandler;
    /**
     * Banner container looked up by initAds and passed to adManager.loadBanner; it stays null
     * until initAds runs.
     */
    public LinearLayout adContainer = null;
    private TextView timeView;

    public TMApplication app;

    /**
     * True between onResume and onPause; the clock thread reads it so it updates the view only
     * while the activity is in the foreground.
     */
    private boolean resumed = false;

    private LicenseChecker licenseChecker = null;

    public AppSettings appSettings = null;
    /**
     * Non-null while an info dialog is up; showInfoDialog shows nothing more until
     * onDialogDismissed, onDialogDismissedWithDate or handleTaskAction clears it.
     */
    DialogFragment dialogFragment = null;

    /**
     * Screen mode matching the cases in showFragment: 1 main, 10 task list, 11 task details, 20
     * info, 21 apps, 22 settings. saveMode persists it and loadMode reads it back.
     */
    private int currentMode = 0;

    private AdManager adManager = null;
    private ServiceController serviceController = null;

    /**
     * Copied from ServiceMainApplication in onResume, and only when that service reports it is
     * running.
     */
    private boolean serviceActive = false;
    private int serviceMinutes = 10;
    private int serviceSeconds = 10;

    /**
     * When true, the next onResume skips rebuilding the layout, clock and drawer and clears the
     * flag. onCreate and the end of onResume set it; onRestart clears it, so a resume after a stop
     * rebuilds the views.
     */
    private boolean restartPending = false;
    /**
     * Time of the last back press that showed the exit toast; a second press less than 1000 later
     * exits.
     */
    private long lastBackPressTime;

    private Runnable showDialogRunnable = null;

    private Runnable clockTask = null;
    /**
     * initAds interrupts whatever thread this field holds, then replaces it with a new thread that
     * it starts.
     */
    Thread clockThread = new Thread(clockTask);

    /**
     * Given to fragments, the service controller, the license checker and the application object;
     * MessageCallback handles what they send.
     */
    Handler messageHandler = new Handler(new MessageCallback ());

    /**
     * Tag under which showFragment registers the current screen; removeScreenFragment finds the
     * screen by this tag.
     */
    String fragmentTag = "fragment_const";

    private Dialog dialog = null;

    /**
     * Registered in onResume for the package name plus ".f_s_na_a" and unregistered in onPause. A
     * mode 2 extra triggers a banner refresh check; a missing extra reads as 0 and does nothing.
     */
    private BroadcastReceiver modeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int mode = intent.getIntExtra("i_mode", 0);
                if (mode == 2) showAdsIfNeeded();
            }catch (Exception e) {

            }
        }
    };

    /**
     * Outgoing intent built in onResume; until then sendServiceBroadcast sends nothing.
     */
    Intent broadcastIntent;

    /**
     * Runs on clockThread and refreshes timeView about once per second while the activity is
     * resumed; the loop ends on an interrupt or on stop().
     */
    public class ClockTask implements Runnable {

        /**
         * The flag is volatile because onStop calls stop() on the UI thread while run() polls it
         * on the clock thread.
         */
        private volatile boolean stopped = false;

        /**
         * Writes the flag only when the value changes.
         */
        private void setStopped(boolean stopped) {

            if (this.stopped != stopped)
                this.stopped = stopped;
        }

        public void stop() {

            setStopped(true);
        }

        @Override
        public void run() {

            // Clearing the flag at start means a task that was stopped before its thread began
            // still runs its loop.
            setStopped(false);

            while (!Thread.currentThread().isInterrupted() && !stopped) {

                try {

                    // While paused the loop keeps ticking but posts nothing, so updates return
                    // within a second of onResume.
                    if (resumed) {

                        updateClock();
                    }

                    Thread.sleep(1000L);
                }
                catch (InterruptedException iex) {

                    // sleep clears the interrupt flag when it throws; setting it again lets the
                    // while condition see it, and the loop ends.
                    Thread.currentThread().interrupt();
                }
                catch (Exception exc) {

                }
            }
        }
    };

    /**
     * Each if tests one code on its own, so one message runs only its matching branch. Returning
     * false tells the Handler to run its own handleMessage as well, as Handler.Callback defines.
     */
    class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {

            int msgWhat = message.what;
            int msgArg = message.arg1;

            // 100 re-applies the configuration; 102 opens the task list and 101 opens the info
            // screen.
            if (msgWhat == 100) applyConfigChange(1);
            if (msgWhat == 102) showFragment(10, null, true, false, 0, null);
            if (msgWhat == 101) showFragment(20, null, true, false, 0, null);

            if (msgWhat == 1) { showAdsIfNeeded(); }

            // 10 opens details for the rule in obj. 13 opens details with no rule, so taskId stays
            // 0.
            if (msgWhat == 10) {
                showFragment(11, message.obj, false, true, 0, null);
            }
            // 11 returns to the task list and sends a mode 5 broadcast to the service.
            if (msgWhat == 11) {

                showFragment(10, null, false, true, 0, null);

                sendServiceBroadcast(5, false, false);

            }
            // The rule is looked up again by id, so the delete prompt (dialog 3) appears only for
            // a rule that is still stored.
            if (msgWhat == 12) {

                AutoRule task = null;
                if (message.obj != null) task = (AutoRule)message.obj;

                if (task != null && RuleRepository.findById(app, task.getId()) != null) {

                    showInfoDialog(3, message.obj);
                }
            }
            if (msgWhat == 13) {
                showFragment(11, null, false, true, 0, null);
            }
            if (msgWhat == 15) {
                sendServiceBroadcast(5, false, false);
            }
            // arg1 chooses the action: 0 shows the buy dialog (id 2), 1 shows the retry dialog (id
            // 1), and 2 redraws the current screen.
            if (msgWhat == 500) {

                if (msgArg == 0) showDialogDelayed(2);
                if (msgArg == 1) showDialogDelayed(1);
                if (msgArg == 2) refreshFragment(true);
            }
            // 600 closes the activity.
            if (msgWhat == 600) finish();

            return false;
        }
    }

    /**
     * Sets currentMode first, then builds the fragment for that mode and replaces the frame
     * contents. Mode 0 becomes 1, so callers that pass 0 get the main screen. A mode with no case
     * still updates currentMode but leaves the screen as it is. saveCurrent reaches only
     * TaskDetailsFragment. Every call also runs the banner and interstitial checks, even when no
     * fragment was built.
     */
    private void showFragment(int mode, Object obj, boolean replace, boolean saveCurrent, int requestCode, Object data) {

        try {

            Fragment fragment = null;
            currentMode = mode;
            if (currentMode == 0) currentMode = 1;

            if (currentMode == 1) {
                // MAIN
                fragment = new MainFragment(messageHandler);
            } else {
                switch (currentMode) {
                    case 10:
                        fragment = new TaskListFragment(messageHandler);
                        break;
                    case 11:
                        // With no rule, taskId stays 0, the same value message 13 produces.
                        long taskId = 0;
                        if (obj != null) {

                            AutoRule task = (AutoRule)obj;
                            taskId = task.getId();
                        }
                        fragment = new TaskDetailsFragment(messageHandler, saveCurrent, taskId);
                        break;
                    case 20:
                        fragment = new InfoFragment();
                        break;
                    case 21:
                        fragment = new AppsFragment();
                        break;
                    case 22:
                        fragment = new SettingsFragment(messageHandler);
                        break;
                    default:
                        break;
                }

            }

            if (fragment != null) {

                // Each screen replaces the one before, under the same tag that removeScreenFragment looks
                // up.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, fragmentTag).commit();
            }

            showAdsIfNeeded();
            maybeShowAdTimer();

        } catch (Exception exc) {

        }
    }

    /**
     * Puts source 1, the mode and both flags on the shared broadcastIntent. The same Intent is
     * reused, so each send overwrites the extras from the previous one.
     */
    private void sendServiceBroadcast(int mode, boolean serviceStarted, boolean wifiStarted) {

        try {

            if (broadcastIntent != null) {

                broadcastIntent.putExtra("i_source", 1);
                broadcastIntent.putExtra("i_mode", mode);

                broadcastIntent.putExtra("b_service_started", serviceStarted);
                broadcastIntent.putExtra("b_wifi_started", wifiStarted);

                this.sendBroadcast(broadcastIntent);
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Returns false only on the main screen, so that onBackPressed goes on to its exit check. Task
     * details go back to the task list and every other screen goes to main. The drawer item for
     * the new screen is then matched by reference and checked.
     */
    private boolean navigateBack(int requestCode)
    {
        boolean wasExecuted = true;

        try {

            NavigationView navigationView = (NavigationView) findViewById(R.id.am_nav_view);
            MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_tasks);

            switch (currentMode) {

                case 1:

                    wasExecuted = false;
                    break;

                case 11:

                    menuItem = navigationView.getMenu().findItem(R.id.nav_tasks);
                    showFragment(10, null, false, false, 0, null);
                    break;


                default:

                    menuItem = navigationView.getMenu().findItem(R.id.nav_main);
                    showFragment(1, null, false, false, 0, null);
                    break;

            }

            // If no item matches, itemNo stays 0 and the first menu item is checked.
            int itemNo = 0;
            for (int i = 0; i < navigationView.getMenu().size(); i++) {

                if (menuItem == navigationView.getMenu().getItem(i)) {

                    itemNo = i;
                    break;
                }
            }

            navigationView.getMenu().getItem(itemNo).setChecked(true);

            showAdsIfNeeded();

        } catch (Exception exc) {
        }

        return wasExecuted;
    }

    /**
     * Mode 1 offers a retry that calls licenseChecker.recheck(-1). Any other mode offers a
     * purchase that opens the store page for the package and finishes the activity. Close finishes
     * in both cases. setCancelable(false) means back and outside taps cannot dismiss the dialog.
     */
    private Dialog buildUnlicensedDialog(final int mode) {

        dialog = new Dialog(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.l_unlicensed_dialog_title));
        String msg = "";
        String button = "";
        if (mode == 1) {
            msg = getResources().getString(R.string.l_unlicensed_dialog_retry_body);
            button = getResources().getString(R.string.l_retry_button);
        } else {
            msg = getResources().getString(R.string.l_unlicensed_dialog_body);
            button = getResources().getString(R.string.l_buy_button);
        }
        builder.setMessage(msg);

        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mode == 1) {
                            licenseChecker.recheck(-1);
                        } else {
                            restartPending = true;
                            final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://market.android.com/details?id=" + AppUtils.getPackageName(getApplicationContext(), false)));
                            startActivity(marketIntent);

                            finish();
                        }
                    }
                }
        );
        builder.setNegativeButton(getResources().getString(R.string.d_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }
        );

        dialog = builder.create();
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Both orientations inflate the same layout, and any other orientation value leaves the
     * content view unchanged. A new content view replaces the views found earlier, so initAds and
     * setupDrawer run after this in every caller.
     */
    private void setupLayout() {

        try {

            DebugLog.write(getApplicationContext(), "1");

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {

                setContentView(R.layout.activity_main);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {

                setContentView(R.layout.activity_main);
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Looks up the toolbar, drawer and navigation view in the current content view, so setupLayout
     * must run first. Taps on drawer items go to onNavigationItemSelected.
     */
    private void setupDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.am_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Overwrites currentMode with the stored value. onConfigurationChanged saves before it loads,
     * so the same screen comes back.
     */
    private void loadMode() {

        currentMode = appSettings.getInt(AppSettings.KEY_FRAGMENT_MODE);
    }

    private void saveMode() {

        appSettings.putInt(AppSettings.KEY_FRAGMENT_MODE, currentMode);
    }

    /**
     * Sends command 0 to the service controller; any exception is swallowed.
     */
    protected void loadState(Bundle savedInstanceState) {

        try {

            serviceController.sendCommand(0, 0, null, null);
        }
        catch (Exception exc) {

        }
    }

    /**
     * Commits removal of the screen fragment, if one is registered under fragmentTag.
     */
    private void removeScreenFragment() {

        try {

            FragmentManager fragManager = getSupportFragmentManager();
            Fragment prev = fragManager.findFragmentByTag(fragmentTag);
            if (prev != null) fragManager.beginTransaction().remove(prev).commit();
        }
        catch (Exception exc) {

        }
    }

    /**
     * Entry point for choices made in info dialogs. It clears dialogFragment first, so a later
     * showInfoDialog can show again. Mode 3 deletes the rule, reports an error when deleteRule
     * returns a non-empty string, then shows the task list. Mode 9 opens the store page for the
     * package name obtained with true. Mode 51 stores the time of consent.
     */
    public void handleTaskAction(int mode, long ruleId) {

        try {

            if (dialogFragment != null) {

                dialogFragment = null;
            }

            if (mode == 3) {

                // If the rule is already gone there is nothing to delete, but the task list is
                // still shown.
                AutoRule task = RuleRepository.findById(app, ruleId);
                if (task != null) {

                    String result = RuleRepository.deleteRule(app, task);

                    if (!result.equals(""))
                        AppUtils.showMessageDialog(this, getResources().getString(R.string.d_error),
                                getResources().getString(R.string.d_error_internal));
                }
                showFragment(10, null, false, true, 0, null);
            }

            if (mode == 9) AppUtils.openMarketPage(getApplicationContext(),
                    AppUtils.getPackageName(getApplicationContext(), true));

            // Clearing first makes the following action-1 check read 0 and show the consent dialog
            // again.
            if (mode == 50) {
                handleConsent(2, this, this);
                handleConsent(1, this, this);
            }
            if (mode == 51) {

                // Same preferences file and key that handleConsent reads; a non-zero value stops
                // the consent dialog from showing.
                SharedPreferences acceptSettings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
                long consentDate = TimeUtils.now();
                acceptSettings.edit().putLong("dtAcceptance", consentDate).commit();
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Action 1 shows consent dialog 51 when no acceptance time is stored (the default read is 0).
     * Action 2 resets the stored time to 0. Any other action does nothing.
     */
    public void handleConsent(int action, Context context, Activity activity) {

        SharedPreferences acceptSettings = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        long consentDate = acceptSettings.getLong("dtAcceptance", 0);
        if (action == 1) {

            if (consentDate == 0) {

                showInfoDialog(51, null);
            }
        }
        if (action == 2) {

            acceptSettings.edit().putLong("dtAcceptance", 0).commit();
        }
    }

    /**
     * Builds a title, a message and up to three button labels for the mode, then shows the dialog
     * made by InfoDialogFactory under the tag "dialog". An unknown mode, or mode 3 with no rule,
     * leaves the title empty and nothing is shown. A call while dialogFragment is still set also
     * shows nothing, which keeps it to one dialog at a time. ruleId stays 0 for every mode except
     * 3.
     */
    void showInfoDialog(int mode, Object obj) {

        try {
            String title = "";
            String mess = "";
            String b1 = "";
            String b2 = "";
            String b3 = "";
            long ruleId = 0;

            switch (mode) {

                case 50:

                    title = getResources().getString(R.string.s_rodo_title);
                    mess = getResources().getString(R.string.s_rodo_withdrawal_of_consent);
                    b1 = getResources().getString(R.string.button_ok);
                    b2 = getResources().getString(R.string.button_dont);
                    break;

                case 3:

                    AutoRule task = null;
                    if (obj != null) task = (AutoRule) obj;

                    if (task != null) {

                        ruleId = task.getId();
                        title = getResources().getString(R.string.d_warning);
                        // For a rule named Home, the message is the delete and task strings
                        // followed by 'Home' in single quotes.
                        mess = getResources().getString(R.string.d_delete) + " " + getResources().getString(R.string.s_task) + " '" + task.getName() + "'";
                        b1 = getResources().getString(R.string.button_ok);
                        b2 = getResources().getString(R.string.button_dont);
                    }
                    break;

                case 51:

                    title = getResources().getString(R.string.s_rodo_title);
                    // Mode 51 is the only case that fills a third button.
                    mess = getResources().getString(R.string.s_rodo_body_1) + " " + getResources().getString(R.string.s_rodo_body_2);

                    b1 = getResources().getString(R.string.s_rodo_acceptance);
                    b2 = getResources().getString(R.string.s_rodo_rejection);
                    b3 = getResources().getString(R.string.s_rodo_more);
                    break;

                case 7:

                    title = getResources().getString(R.string.s_permissions_needed);
                    mess = getResources().getString(R.string.s_need_permissions_gps);
                    b1 = getResources().getString(R.string.button_ok);
                    b2 = getResources().getString(R.string.button_dont);
                    break;

                case 8:

                    title = getResources().getString(R.string.s_permissions_needed);
                    mess = getResources().getString(R.string.s_need_permissions_gps) + ". " + getResources().getString(R.string.s_no_permissions);
                    b1 = getResources().getString(R.string.button_ok);
                    b2 = getResources().getString(R.string.button_dont);
                    break;

                case 9:

                    title = getResources().getString(R.string.l_buy_button);
                    mess = getResources().getString(R.string.d_buy_full_version);
                    b1 = getResources().getString(R.string.button_ok);
                    b2 = getResources().getString(R.string.button_dont);
                    break;

                default:
                    break;
            }

            if (title.equals("") || dialogFragment != null) return;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {

                ft.remove(prev);
            }

            dialogFragment = InfoDialogFactory.create(mode, title, mess, b1, b2, b3, ruleId);

            dialogFragment.show(getFragmentManager(), "dialog");
        } catch (Exception exc) {

        }
    }

    /**
     * Shows the current mode again only when reconnected is true; onResume passes false, so there
     * this call does nothing.
     */
    protected void refreshFragment(boolean reconnected) {

        if (reconnected)
        {
            try {

                showFragment(currentMode, null, false, false, 0, null);

            } catch (Exception exc) {

            }
        }
    }

    /**
     * Screen items set mode. The consent, purchase and disable items leave mode at 0, which
     * showFragment turns into the main screen. For example, tapping withdrawal of consent opens
     * dialog 50 and also switches to main. Disable first sends a mode 4 broadcast and then
     * disables the service through the controller.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        int mode = 0;
        int infoDialog = 0;

        if (id == R.id.nav_main) {

            mode = 1;
        } else if (id == R.id.nav_tasks) {

            mode = 10;

        } else if (id == R.id.nav_info) {

            mode = 20;

        } else if (id == R.id.nav_settings) {

            mode = 22;

        } else if (id == R.id.nav_our_apps) {

            mode = 21;
        }
        else if (id == R.id.nav_withdrawal_of_consent) {

            infoDialog = 50;
        }
        else if (id == R.id.nav_buy_full_version) {

            infoDialog = 9;
        }
        else if (id == R.id.nav_disable) {

            sendServiceBroadcast(4, false, false);

            serviceController.disable();
        }

        if (infoDialog != 0) showInfoDialog(infoDialog, null);

        showFragment(mode, null, false, true, 0, null);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Pushes the application resources' current configuration back through updateConfiguration,
     * then calls onConfigurationChanged to rebuild the views, and shows the current screen once
     * more.
     */
    public void applyConfigChange(int wait) {

        try {

            Resources resources = this.getApplicationContext().getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            DebugLog.write(getApplicationContext(), "2");
            Configuration configuration = resources.getConfiguration();
            resources.updateConfiguration(configuration, displayMetrics);
            onConfigurationChanged(configuration);

            showFragment(currentMode, null, false, false, 0, null);

        } catch (Exception exc) {

        }
    }

    /**
     * Posts to uiHandler, so showDialog runs on a later pass of the main loop rather than inside
     * the handleMessage that asked for it. showDialog leads to onCreateDialog, which builds ids 1
     * and 2. uiHandler is set in onCreate.
     */
    public void showDialogDelayed (final int mode) {

        showDialogRunnable = new Runnable() {

            @Override
            public void run() {
                showDialog(mode);

            }

        };
        uiHandler.post(showDialogRunnable);
    }

    /**
     * Clears the guard so another info dialog can show. For consent dialog 51 it opens the URL
     * held in a string resource.
     */
    public void onDialogDismissedWithDate(int mode) {

        try {

            if (dialogFragment != null) {
                dialogFragment = null;
            }

            if (mode == 51) {

                AppUtils.openUrl(this, getResources().getString(R.string.tf_google_politycy));
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Clears the guard. After delete prompt 3 it goes back to the task list; consent dialog 51
     * dismissed this way closes the activity.
     */
    public void onDialogDismissed(int mode) {

        try {

            if (dialogFragment != null) {
                dialogFragment = null;
            }

            switch (mode) {

                case 3:

                    showFragment(10, null, false, true, 0, null);
                    break;

                case 51:

                    finish();

                    break;

                default:

                    break;
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Finds the banner container and the clock view in the current layout, so it must run after
     * setupLayout.
     */
    protected void initAds() {

        try {

            adContainer = (LinearLayout) findViewById(R.id.am_ll_admob);
            timeView = (TextView) findViewById(R.id.am_tv_time);

            // Each call starts a new clock thread and ends the one before it. stop() in onStop
            // reaches only the task currently held in clockTask.
            clockThread.interrupt();
            clockTask = new ClockTask();
            clockThread = new Thread(clockTask);
            clockThread.start();
        }
        catch (Exception exc) {

        }
    }

    protected void initState() {

        loadMode();
    }

    /**
     * Called from the clock thread. The text is set in a Runnable passed to runOnUiThread, because
     * views may only be changed on the UI thread. A null timeView before initAds is caught.
     */
    public void updateClock() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    String clockString = TimeUtils.formatNow("HH:mm:ss");
                    timeView.setText(clockString);
                }
                catch (Exception exc) {

                }
            }
        });
    }

    /**
     * Uses its own AppSettings instance to read and store the last interstitial time and the
     * install time.
     */
    public void maybeShowAdTimer() {

        try {

            AppSettings appSettings = new AppSettings(
                    getApplicationContext()
            );
            long timeLastShowed = appSettings.getLong(AppSettings.KEY_LAST_AD_TIME);
            long timeNow = TimeUtils.now();
            long timeInstalled = appSettings.getLong(AppSettings.KEY_INSTALL_TIME) - 2419200000L;

            // The longer the app has been in use, the shorter the interval between interstitials.
            long timeUsed = timeNow - timeInstalled;
            long timeInterval = 0;
            // timeInstalled is moved back by 2419200000, so timeUsed is above 2419200000 whenever
            // now is at or after the stored install time, which picks 7200000. Example: install
            // 1000 and now 5000 give timeUsed 2419204000.
            if (timeUsed > 2419200000L) timeInterval = 7200000L;
            else if (timeUsed > 1209600000L) timeInterval = 14400000L;
            else if (timeUsed > 604800000L) timeInterval = 28800000L;

            // && binds tighter than ||, so when no time is stored the current time is written
            // without calling showInterstitial. Otherwise showInterstitial is called only after
            // the interval has passed, and the time is stored only when it returns true. Example:
            // last 100, now 7200200 and interval 7200000 give a difference of 7200100, which
            // passes.
            if (timeLastShowed == 0 || (timeNow - timeLastShowed) > timeInterval && timeInterval > 0 && adManager.showInterstitial()) {

                appSettings.putLong(AppSettings.KEY_LAST_AD_TIME, timeNow);
            }
        }
        catch (Exception exc) {

        }
    }

    /**
     * Reached through showDialog from showDialogDelayed. Ids 1 and 2 build the retry and buy
     * versions; any other id, or a failed build, returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 1:

                try {

                    dialog = buildUnlicensedDialog(1);
                    return dialog;
                } catch (Exception exc) {
                }
                break;
            case 2:

                try {

                    dialog = buildUnlicensedDialog(2);
                    return dialog;
                } catch (Exception exc){
                }
                break;
            default:
        }
        return null;
    }

    /**
     * Refreshes the banner when none is loaded or the loaded one is older than 45000, at most once
     * per 30000 after the last check, and only when ads are allowed. Example: loaded at 0, last
     * check at 20000, now 51000: the age is 51000 and 31000 have passed since the check, so it
     * refreshes and records 51000. Nothing happens while adManager is null.
     */
    private void showAdsIfNeeded() {
        try {

            if ( adManager != null) {

                boolean adscheck = AppUtils.areAdsAllowed(getApplicationContext());

                if ((!adManager.isBannerLoaded() || TimeUtils.now() - adManager.getLoadedTime() > 45000L) &&
                        TimeUtils.now() - adManager.getLastCheckTime() > 30000L && adscheck) {

                    adManager.refreshBanner();
                    adManager.setLastCheckTime(TimeUtils.now());
                }
            }
        } catch (Exception exc) {
        }
    }

    private boolean isAdBlocked() {

        boolean adsBlocked = false;

        return adsBlocked;
    }

    /**
     * Checks in order: close an open drawer, else go back one screen, else exit on a second press
     * within 1000. Example: presses at 5000 and 5600 exit. Presses at 5000 and 6200 show the toast
     * again, and 6200 becomes the new reference time.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);
        } else {

            boolean wasExecuted = navigateBack(1);
            if (wasExecuted) return;

            long now = TimeUtils.now();
            if (now - lastBackPressTime < 1000L) {

                TMApplication appState = (TMApplication)getApplication();
                // The application object is told about the exit before the default back handling
                // finishes the activity.
                appState.onActivityExit(this);

                super.onBackPressed();
            } else {

                AppUtils.showToast(getApplicationContext(), 0, getResources().getString(R.string.a_press_again_to_exit));
                lastBackPressTime = now;
            }
        }
    }

    /**
     * Tears down the banner and saves the mode, then rebuilds the layout, state, clock and drawer,
     * so loadMode in initState restores the saved screen. The ad manager is then set up again
     * against the new adContainer, and the screen is shown again. If adManager is null, the first
     * call throws into the catch and the rebuild stops.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        try {

            adManager.removeBanner();
            adManager.destroyBanner();

            saveMode();

            setupLayout();
            initState();
            initAds();
            setupDrawer();
            adManager.loadBanner(getApplicationContext(), adContainer);
            adManager.init(getApplicationContext());
            adManager.setAdLoadedListener(this);
            adManager.pauseBanner();
            adManager.reloadInterstitial(false);

            maybeShowAdTimer();

            refreshFragment(true);

        } catch (Exception exc) {

        }
    }

    /**
     * appSettings is ready before super.onCreate runs. The handler is given to the application
     * object, then the layout, clock and drawer are built, and restartPending is set so the first
     * onResume does not build them again. adManager is created after initAds, so the banner is
     * first loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        appSettings = new AppSettings(this);
        appSettings.initialize(false);

        super.onCreate(savedInstanceState);
        try {

            app = (TMApplication)getApplication();
            app.setActivityHandler(this, messageHandler);

            setupLayout();

            uiHandler = new Handler();

            serviceController = new ServiceController(getApplicationContext(), ServiceController.Source.B_STS_ACTIVITY, messageHandler);

            loadState(savedInstanceState);

            initState();
            initAds();
            setupDrawer();

            adManager = new AdManager();

            restartPending = true;
        }
        catch (Exception exc) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Destroys the banner and nulls the ad manager, handler, license checker and settings; any
     * exception is swallowed.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {

            adManager.destroyBanner();
            adManager = null;
            uiHandler = null;

            licenseChecker = null;
            appSettings = null;
        }
        catch (Exception exc) {

        }
    }

    /**
     * Rate opens the store page, while settings and our-apps switch to their screens directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_rate) {

            AppUtils.openMarketPage(this, AppUtils.getPackageName(this, false));
            return true;
        }

        if (id == R.id.action_settings) {

            showFragment(22, null, false, false, 0, null);
            return true;
        }

        if (id == R.id.action_our_apps) {

            showFragment(21, null, true, false, 0, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * resumed is cleared first, so the clock thread stops posting updates. The mode is saved
     * before the screen fragment is removed, and the banner is destroyed; onResume loads the
     * banner again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {

            resumed = false;

            saveMode();
            // This removes the screen fragment registered under fragmentTag.
            removeScreenFragment();
            adManager.removeBanner();
            adManager.destroyBanner();

            // Pairs with registerReceiver in onResume. Unregistering a receiver that is not
            // registered throws, and the catch takes that.
            unregisterReceiver(modeReceiver);

        }
        catch (Exception exc) {

        }
    }

    /**
     * Gives the handler to the application object again and clears restartPending, so the next
     * onResume rebuilds the layout, clock and drawer.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        try {

            TMApplication appState = (TMApplication)getApplication();
            appState.setActivityHandler(this, messageHandler);

            restartPending = false;
        }
        catch (Exception exc) {

        }
    }

    /**
     * Gives the handler to the application object again, then sends the same service command as
     * onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        try {

            TMApplication appState = (TMApplication)getApplication();
            appState.setActivityHandler(this, messageHandler);

            loadState(savedInstanceState);
        }
        catch (Exception exc) {

        }
    }

    /**
     * Steps in order: rebuild the views unless restartPending is set, mark the app as started, set
     * up the broadcast pair, query the service, load ads, check consent, then check the license. A
     * failed license check finishes the activity before restartPending is set again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {

            resumed = true;

            if (!restartPending) {
                setupLayout();
                initState();
                initAds();
                setupDrawer();
            } else {
                restartPending = false;
            }

            appSettings.putBoolean(AppSettings.KEY_APP_STARTED, true);

            // The outgoing and incoming actions are the package name plus fixed suffixes; the
            // receiver listens on the incoming one.
            String actionRequest = AppUtils.getPackageName(getApplicationContext(), false) +
                    ".f_a_na_s";
            String actionReceive = AppUtils.getPackageName(getApplicationContext(), false) +
                    ".f_s_na_a";
            try {
                broadcastIntent = new Intent(actionRequest);
                registerReceiver(modeReceiver, new IntentFilter(actionReceive));
            } catch (Exception exc) {}

            serviceController.sendCommand(0, 0, null, null);

            // When the service is running, its state is copied here and a mode 3 broadcast is
            // sent.
            if (ServiceMainApplication.isRunning()) {

                serviceActive = ServiceMainApplication.isServiceEnabled();
                serviceMinutes = ServiceMainApplication.getMinutes();
                serviceSeconds = ServiceMainApplication.getSeconds();

                sendServiceBroadcast(3, false, false);
            }

            adManager.loadBanner(getApplicationContext(), adContainer);
            adManager.init(getApplicationContext());
            adManager.setAdLoadedListener(this);
            adManager.pauseBanner();
            adManager.reloadInterstitial(false);

            maybeShowAdTimer();

            if (!AppUtils.isSetupComplete(this)) {

                AppUtils.completeSetup(this);
            }

            // Shows consent dialog 51 on every resume until an acceptance time is stored.
            handleConsent(1, this, this);

            refreshFragment(false);

            licenseChecker = new LicenseChecker(getApplicationContext(), this, appSettings, messageHandler, false, false);
            if (!licenseChecker.checkLicense("YOUR_LICENSE_PUBLIC_KEY")) {

                finish();
                return;
            }

            // A non-empty message from getLicenseMessage is shown as a toast.
            String licenseInfo = AppUtils.getLicenseMessage(adManager.isAdEnabled());

            if (!licenseInfo.equals("")) AppUtils.showToast(getApplicationContext(), 0, licenseInfo);

            restartPending = true;

        }
        catch (Exception exc) {

        }
    }

    /**
     * The application object is told before the framework saves the instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        try {

            TMApplication appState = (TMApplication)getApplication();
            appState.onActivitySaveState(this);
        }
        catch (Exception exc) {

        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Stops the clock loop, and its thread ends within one 1000 sleep. initAds starts a fresh
     * thread when the views are rebuilt.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (clockTask != null) ((ClockTask)clockTask).stop();
    }

    /**
     * The activity registers itself as this listener in onResume and onConfigurationChanged.
     */
    @Override
    public void onAdLoaded() {

        try {

            isAdBlocked();
        } catch (Exception exc){
        }

    }
}
