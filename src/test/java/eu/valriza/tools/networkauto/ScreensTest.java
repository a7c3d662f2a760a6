/*
 * Robolectric tests that drive MainActivity on a 360×640 dp screen: each test gets an activity
 * from Launch.licensed(), acts through the static helpers below and checks the fragment in
 * frame_container, dialogs, toasts, preferences, started activities and sent broadcasts. The
 * helpers share no fields; they read Robolectric's shadows and the app's shared preferences, so
 * what one launch writes is seen by the next launch in the same test. consent() must run before a
 * launch for the banner to show and the consent dialog to stay away. started() and
 * assertLastModeSent empty what they read, so each check sees only what happened since the
 * previous one.
 */
package eu.valriza.tools.networkauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import eu.valriza.tools.networkauto.settings.AppSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app's screens, dialogs, ads and clock, run through MainActivity behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest
{
    static final String PKG = "eu.valriza.tools.networkauto";
    static final String STORE = "https://play.google.com/store/apps/details?id=";
    /**
     * One hour in milliseconds (3 600 000); the ad tests back-date KEY_LAST_AD_TIME by 1 or 3 of
     * these to land on either side of the 2-hour interval.
     */
    static final long HOUR = 3600000L;

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(ctx()); }

    /**
     * Returns 0 when no acceptance time is stored, which the tests read as consent not given or
     * withdrawn.
     */
    static long consentDate() { return ctx().getSharedPreferences("localPreferences", 0).getLong("dtAcceptance", 0); }

    /**
     * Writes 1, a non-zero time, with commit() so it is on disk before the next launch reads it.
     */
    static void consent() { ctx().getSharedPreferences("localPreferences", 0).edit().putLong("dtAcceptance", 1).commit(); }

    /**
     * All drawer screens replace one another in this single container, so this is whichever screen
     * is showing now.
     */
    static Fragment screen(MainActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.frame_container); }

    static boolean checked(MainActivity a, int id)
    {
        // Reads the checked mark of the drawer item, which tests use to see that the drawer
        // follows back presses as well as taps.
        return ((NavigationView) a.findViewById(R.id.am_nav_view)).getMenu().findItem(id).isChecked();
    }

    /** Opens the drawer, taps the item and lets the drawer's closing slide run to its end. */
    static void nav(MainActivity a, int id)
    {
        DrawerLayout drawer = a.findViewById(R.id.am_drawer_layout);
        // Opening without animation puts the drawer fully open at once, so its item views exist to
        // be found and clicked.
        drawer.openDrawer(GravityCompat.START, false);
        Launch.idle();
        find(a.findViewById(R.id.am_nav_view), id).performClick();
        // Each step advances the looper by one 16 ms frame and calls computeScroll, which moves
        // the drawer's settle slide; 60 steps give about 0.96 s, enough for the close to finish
        // before the assertion below.
        for (int i = 0; i < 60; i++)
        {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    /**
     * Depth-first search of the view tree for the menu item view with this item id, returning the
     * first match in child order or null; clicking that view goes the same way as a finger tap on
     * the item.
     */
    static View find(View v, int id)
    {
        if (v instanceof NavigationMenuItemView && ((NavigationMenuItemView) v).getItemData().getItemId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** The last shown dialog with the title that is still open, or null. */
    static AlertDialog dialog(MainActivity a, int title)
    {
        // The loop keeps overwriting, so of several matching dialogs the last one shown wins; a
        // dialog dismissed by an earlier press is skipped by isShowing. Every shown dialog must be
        // an AlertDialog for the cast.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing() && a.getString(title).equals(shadowOf((AlertDialog) d).getTitle().toString())) found = (AlertDialog) d;
        }
        return found;
    }

    static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    static void press(AlertDialog d, int button)
    {
        // The button is one of the Dialog.BUTTON_* constants; idling afterwards lets the work the
        // button posts run before the caller checks its effects.
        d.getButton(button).performClick();
        Launch.idle();
    }

    /** The address of the last activity the app started, or null. */
    static String started()
    {
        String url = null;
        // Drains the queue of started activities and keeps only the last data string, so a later
        // call sees only newer starts, and null means nothing was started since the previous call.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) url = i.getDataString();
        return url;
    }

    // ---- navigation

    @Test
    public void drawerItemsShowTheirScreensCheckedAndAlone()
    {
        MainActivity a = Launch.licensed();
        assertTrue(screen(a) instanceof MainFragment);
        // The two arrays pair up by index; the list ends with nav_main so the loop also checks the
        // way back to the first screen.
        int[] items = {R.id.nav_tasks, R.id.nav_info, R.id.nav_settings, R.id.nav_our_apps, R.id.nav_main};
        Class<?>[] screens = {TaskListFragment.class, InfoFragment.class, SettingsFragment.class, AppsFragment.class, MainFragment.class};
        for (int i = 0; i < items.length; i++)
        {
            nav(a, items[i]);
            assertEquals(screens[i], screen(a).getClass());
            assertTrue(checked(a, items[i]));
            // the screen left is gone: it neither shows under the new one nor takes its taps
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.frame_container)).getChildCount());
        }
    }

    @Test
    public void optionsMenuRatesAndOpensSettingsAndOurApps()
    {
        MainActivity a = Launch.licensed();
        // started() is read here without an idle in between, and the store page opens straight
        // from the menu tap.
        shadowOf(a).clickMenuItem(R.id.action_rate);
        assertEquals(STORE + PKG, started());
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Launch.idle();
        assertTrue(screen(a) instanceof SettingsFragment);
        shadowOf(a).clickMenuItem(R.id.action_our_apps);
        Launch.idle();
        assertTrue(screen(a) instanceof AppsFragment);
    }

    @Test
    public void backStepsFromDetailsToListToMainThenExitsOnASecondPressWithinASecond() throws Exception
    {
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_tasks);
        // The list screen's floating button opens a new task's details on top of the list, giving
        // the back test three levels.
        a.findViewById(R.id.ftl_fab_button).performClick();
        Launch.idle();
        assertTrue(screen(a) instanceof TaskDetailsFragment);
        a.onBackPressed();
        Launch.idle();
        assertTrue(screen(a) instanceof TaskListFragment);
        assertTrue(checked(a, R.id.nav_tasks));
        a.onBackPressed();
        Launch.idle();
        assertTrue(screen(a) instanceof MainFragment);
        assertTrue(checked(a, R.id.nav_main));

        // On the main screen the first back press only warns with a toast.
        a.onBackPressed();
        Launch.idle();
        assertEquals(a.getString(R.string.a_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // Real time past the one-second window, so the next press counts as a first press again: a
        // second toast (count 2) and the activity stays.
        Thread.sleep(1100);
        a.onBackPressed();
        Launch.idle();
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes right after the previous one, inside the window, so it finishes the
        // activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsTheScreen()
    {
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_info);
        // Switching the resource qualifiers to landscape does not recreate the activity here;
        // onConfigurationChanged is called by hand with the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        Launch.idle();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
        assertTrue(screen(a) instanceof InfoFragment);
        assertNotNull(a.findViewById(R.id.amfi_tv_data));
        // Exactly one child: the screen built again for the new orientation does not stack on the
        // old one.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.frame_container)).getChildCount());
    }

    // ---- consent

    @Test
    public void consentIsAskedFirstAndItsAnswersAreKept()
    {
        // With no acceptance stored, every launch below opens the consent dialog; the licence
        // dialog can be open too, and dialog() tells them apart by title.
        MainActivity a = Launch.licensed();
        // The neutral button opens the privacy policy and leaves consent unrecorded.
        press(dialog(a, R.string.s_rodo_title), Dialog.BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.tf_google_politycy), started());
        assertEquals(0, consentDate());

        a = Launch.licensed();
        // Declining consent closes the app.
        press(dialog(a, R.string.s_rodo_title), Dialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        a = Launch.licensed();
        long before = System.currentTimeMillis();
        press(dialog(a, R.string.s_rodo_title), Dialog.BUTTON_POSITIVE);
        // The stored acceptance is the current time, so it is at least the time read just before
        // pressing.
        assertTrue(consentDate() >= before);
        assertFalse(a.isFinishing());
        // ads are allowed now: the next start shows the banner and asks no more
        a = Launch.licensed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.am_ll_admob).getVisibility());
        assertNull(dialog(a, R.string.s_rodo_title));
    }

    @Test
    public void withdrawalAsksToConfirmThenClearsConsentAndAsksAgain()
    {
        // The withdrawal question shares the consent dialog's title; confirmFromDrawer gives
        // consent first so the only dialog with that title is the question.
        MainActivity a = confirmFromDrawer(R.id.nav_withdrawal_of_consent, R.string.s_rodo_title, R.string.s_rodo_withdrawal_of_consent);
        assertEquals(0, consentDate());
        // Once withdrawn, the consent dialog with its full body is shown again at once.
        assertTrue(message(dialog(a, R.string.s_rodo_title)).startsWith(a.getString(R.string.s_rodo_body_1)));
    }

    /** With consent given, taps the drawer item and answers OK to the question it asks. */
    static MainActivity confirmFromDrawer(int item, int title, int question)
    {
        // Consent is stored before the launch so no consent dialog is open that the title lookup
        // could pick up instead.
        consent();
        MainActivity a = Launch.licensed();
        nav(a, item);
        AlertDialog d = dialog(a, title);
        assertEquals(a.getString(question), message(d));
        press(d, Dialog.BUTTON_POSITIVE);
        return a;
    }

    // ---- licence and buying

    @Test
    public void refusedLicenceShowsUnlicensedDialogWhoseBuyOpensTheStoreAndCloses()
    {
        // In this setup the launch's licence check is refused, so the unlicensed dialog is already
        // open.
        MainActivity a = Launch.licensed();
        AlertDialog d = dialog(a, R.string.l_unlicensed_dialog_title);
        assertEquals(a.getString(R.string.l_unlicensed_dialog_body), message(d));
        press(d, Dialog.BUTTON_POSITIVE);
        // Buying opens the store page in its older address form, then the activity finishes.
        assertEquals("http://market.android.com/details?id=" + PKG, started());
        assertTrue(a.isFinishing());

        a = Launch.licensed();
        press(dialog(a, R.string.l_unlicensed_dialog_title), Dialog.BUTTON_NEGATIVE);
        // Null proves the negative button started nothing.
        assertNull(started());
        assertTrue(a.isFinishing());
    }

    @Test
    public void retryAnswerShowsRetryDialogWhoseButtonChecksAgain()
    {
        MainActivity a = Launch.licensed();
        // The refusal dialog from the launch is dismissed first, so dialog() can only find the one
        // the next message opens.
        dialog(a, R.string.l_unlicensed_dialog_title).dismiss();
        // Handler message 500 with arg1 1 is delivered straight to the activity's handler; this
        // test expects it to bring up the retry text.
        a.messageHandler.sendMessage(a.messageHandler.obtainMessage(500, 1, 0));
        Launch.idle();
        AlertDialog d = dialog(a, R.string.l_unlicensed_dialog_title);
        assertEquals(a.getString(R.string.l_unlicensed_dialog_retry_body), message(d));
        // The retry button runs a new licence check.
        press(d, Dialog.BUTTON_POSITIVE);
        // the new check is refused again by the stand-in
        assertEquals(a.getString(R.string.l_unlicensed_dialog_body), message(dialog(a, R.string.l_unlicensed_dialog_title)));
    }

    @Test
    public void buyFullVersionOpensItsStorePage()
    {
        // The buy dialog's title is the buy button text; OK opens the store page of the package
        // with ".full" added.
        confirmFromDrawer(R.id.nav_buy_full_version, R.string.l_buy_button, R.string.d_buy_full_version);
        assertEquals(STORE + PKG + ".full", started());
    }

    // ---- settings

    @Test
    public void settingsShowStoredValuesAndSendChangesToTheService()
    {
        // Values are stored before launch so the screen must show them from storage: interval "60"
        // is shown as "1 min", "300" below as "5 min".
        prefs().edit().putString(AppSettings.KEY_MODE, "1").putString(AppSettings.KEY_WIFI_MODE, "2")
                .putString(AppSettings.KEY_SCAN, "10").putString(AppSettings.KEY_INTERVAL, "60").commit();
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_settings);
        SettingsFragment f = (SettingsFragment) screen(a);
        assertEquals("Compact", f.findPreference(AppSettings.KEY_MODE).getSummary());
        assertEquals("Mobile data", f.findPreference(AppSettings.KEY_WIFI_MODE).getSummary());
        assertEquals("10", f.findPreference(AppSettings.KEY_SCAN).getSummary());
        assertEquals("1 min", f.findPreference(AppSettings.KEY_INTERVAL).getSummary());

        ((ListPreference) f.findPreference(AppSettings.KEY_INTERVAL)).setValue("300");
        assertEquals("5 min", f.findPreference(AppSettings.KEY_INTERVAL).getSummary());
        // Changing the interval, the wake lock and the Wi-Fi mode each sends the service the same
        // mode-4 broadcast.
        assertLastModeSent(4);
        ((CheckBoxPreference) f.findPreference(AppSettings.KEY_WAKE_LOCK)).setChecked(true);
        assertLastModeSent(4);
        ((ListPreference) f.findPreference(AppSettings.KEY_WIFI_MODE)).setValue("3");
        assertEquals("Wi-Fi if it was on", f.findPreference(AppSettings.KEY_WIFI_MODE).getSummary());
        assertLastModeSent(4);

        // the first display-mode change rebuilds the screen (message 100)
        ((ListPreference) f.findPreference(AppSettings.KEY_MODE)).setValue("0");
        Launch.idle();
        assertTrue(screen(a) instanceof SettingsFragment);
        // A different fragment instance proves the screen was rebuilt, not just updated.
        assertNotEquals(f, screen(a));
    }

    /**
     * Fails on an empty broadcast list, since index size-1 is then -1.
     */
    static void assertLastModeSent(int mode)
    {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(PKG + ".f_a_na_s", last.getAction());
        assertEquals(16, last.getIntExtra("i_source", 0));
        assertEquals(mode, last.getIntExtra("i_mode", 0));
        // Clearing the list read above means the next call can only match a broadcast sent after
        // this one.
        sent.clear();
    }

    @Test
    public void settingsLinksCarryTheirIntentsAndDescriptionOpensInfo()
    {
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_settings);
        SettingsFragment f = (SettingsFragment) screen(a);
        assertEquals("https://www.example.com", f.findPreference("pref_o_ps_www").getIntent().getDataString());
        assertEquals("mailto:contact@example.com", f.findPreference("pref_o_ps_email").getIntent().getDataString());
        assertEquals(PKG, f.findPreference("pref_o_ps_email").getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("market://details?id=" + PKG, f.findPreference("pref_o_ps_rate").getIntent().getDataString());
        assertEquals("https://www.example.com/apps", f.findPreference("pref_o_ps_more").getIntent().getDataString());
        assertEquals("https://www.example.com/privacy", f.findPreference("pref_o_ps_privacy_policy").getIntent().getDataString());
        // The description entry opens the info screen instead of an outside link.
        f.findPreference("pref_o_ps_description").performClick();
        Launch.idle();
        assertTrue(screen(a) instanceof InfoFragment);
    }

    // ---- info

    @Test
    public void infoTextHoldsTheAppsDataLineByLine()
    {
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_info);
        // The version-check line shows the stored install time as yyyy-MM-dd, so the expected text
        // has to be built from the same value.
        String installed = android.text.format.DateFormat.format("yyyy-MM-dd", new AppSettings(a).getLong(AppSettings.KEY_INSTALL_TIME)).toString();
        String[] description = a.getResources().getStringArray(R.array.array_application_description);
        // Six data lines, a blank line, then each description line, with a newline after the last
        // one too.
        String expected = "Network Auto\nVersion: 1.0\nBuild: 1 (" + a.getString(R.string.app_commit) + ")\n"
                + "Release date: 2019-03-14\nAndroid: 15 (Android 15)\nVersion check: " + installed + " (Android 15)\n\n"
                + String.join("\n", description) + "\n";
        assertEquals(expected, ((TextView) a.findViewById(R.id.amfi_tv_data)).getText().toString());
    }

    @Test
    public void infoLinksStartTheirIntents()
    {
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_info);
        int[] links = {R.id.amfi_fl_check_version, R.id.amfi_fl_rate, R.id.amfi_fl_our_www, R.id.amfi_fl_our_more, R.id.amfi_fl_send_email};
        String[] urls = {STORE + PKG, STORE + PKG, "https://www.example.com", "https://www.example.com/apps", "mailto:contact@example.com"};
        // started() drains after each click, so each address comes from its own link.
        for (int i = 0; i < links.length; i++)
        {
            a.findViewById(links[i]).performClick();
            assertEquals(urls[i], started());
        }
    }

    // ---- our apps

    @Test
    public void ourAppsGridShowsTheAppsAndATapOpensTheStoreLink() throws Exception
    {
        MainActivity a = Launch.licensed();
        nav(a, R.id.nav_our_apps);
        GridView grid = a.findViewById(R.id.amfa_gv_main);
        // One grid cell per app row of the array, two here.
        assertEquals(2, grid.getChildCount());
        String[] names = {a.getString(R.string.app_name_demo), a.getString(R.string.app_name_full)};
        for (int i = 0; i < 2; i++)
        {
            assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.i_igv_tv_name)).getText().toString());
            assertNotNull(thumbnail(grid, i));
        }

        long before = System.currentTimeMillis();
        // Item 1 is the full version, so its tap opens the ".full" store page.
        View image = grid.getChildAt(1).findViewById(R.id.i_igv_iv_imageview);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart that move by only a couple of pixels reach the image
        // through dispatchTouchEvent, the way a finger tap does.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 22, 21, 0));
        Launch.idle();
        assertEquals(STORE + PKG + ".full", started());
        // The tap also stores when the promo link was opened.
        assertTrue(new AppSettings(a).getLong(AppSettings.KEY_PROMO_LINK_TIME) >= before);

        // a low-density screen (0.75) gets its thumbnails too
        RuntimeEnvironment.setQualifiers("+ldpi");
        // Leaving for another screen and coming back builds the grid again under the new density.
        nav(a, R.id.nav_info);
        nav(a, R.id.nav_our_apps);
        assertNotNull(thumbnail((GridView) a.findViewById(R.id.amfa_gv_main), 1));
    }

    /** A grid item's thumbnail, given up to 3 s to be decoded on the adapter's own thread. */
    static Object thumbnail(GridView grid, int item) throws Exception
    {
        ImageView image = grid.getChildAt(item).findViewById(R.id.i_igv_iv_imageview);
        // At most 30 rounds of 100 ms real sleep plus an idle, 3 s in all; returns null on
        // timeout, which the caller's assertNotNull reports.
        for (int i = 0; i < 30 && image.getDrawable() == null; i++)
        {
            Thread.sleep(100);
            Launch.idle();
        }
        return image.getDrawable();
    }

    @Test
    public void typedArrayRowsAreReadAsNumberAndResourceIds()
    {
        // Each row is {number, drawable id, string id, string id}, read from a typed array of
        // arrays.
        int[][] apps = AppsFragment.loadAppResources(ctx(), R.array.array_apps2);
        assertArrayEquals(new int[]{1, R.drawable.ic_launcher, R.string.app_name_demo, R.string.pkg_this}, apps[0]);
        assertArrayEquals(new int[]{2, R.drawable.ic_launcher_full, R.string.app_name_full, R.string.pkg_full}, apps[1]);
        int[][] types = AppsFragment.loadAppResources(ctx(), R.array.db_array_tasks);
        assertEquals(8, types.length);
        // The last of the 8 task-type rows carries number 10 and zeros for the two missing
        // resources.
        assertArrayEquals(new int[]{10, 0, 0, R.string.t_type_10}, types[7]);
        // Resource id 0 yields null instead of an empty array.
        assertNull(AppsFragment.loadAppResources(ctx(), 0));
    }

    // ---- ads

    @Test
    public void withConsentTheBannerShowsAndTheInterstitialKeepsItsInterval()
    {
        // Without stored consent no ad is loaded; see the next test.
        consent();
        MainActivity a = Launch.licensed();
        ViewGroup adArea = a.findViewById(R.id.am_ll_admob);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        assertTrue(adArea.getChildAt(0) instanceof AdView);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume swaps the banner for a new one.
        instrumentation.callActivityOnPause(a);
        instrumentation.callActivityOnResume(a);
        Launch.idle();
        assertEquals(1, adArea.getChildCount());   // the paused banner made way for the new one

        // the first start starts the count; on a fresh install the interval is 2 hours
        AppSettings settings = new AppSettings(a);
        assertNotEquals(0, settings.getLong(AppSettings.KEY_LAST_AD_TIME));
        long now = System.currentTimeMillis();
        // One hour ago is inside the 2-hour interval, so the navigation below shows no
        // interstitial and leaves the time as it was.
        settings.putLong(AppSettings.KEY_LAST_AD_TIME, now - HOUR);
        nav(a, R.id.nav_info);
        assertEquals(now - HOUR, settings.getLong(AppSettings.KEY_LAST_AD_TIME));
        // Three hours ago is past the interval, so the next navigation shows the interstitial and
        // stamps the current time.
        settings.putLong(AppSettings.KEY_LAST_AD_TIME, now - 3 * HOUR);
        nav(a, R.id.nav_main);
        assertTrue(settings.getLong(AppSettings.KEY_LAST_AD_TIME) >= now);
    }

    @Test
    public void withoutConsentNoAdShows()
    {
        MainActivity a = Launch.licensed();
        ViewGroup adArea = a.findViewById(R.id.am_ll_admob);
        assertEquals(View.GONE, adArea.getVisibility());
        assertEquals(0, adArea.getChildCount());
        AppSettings settings = new AppSettings(a);
        // Back-dated past the interval, yet without consent navigation leaves the stamp untouched.
        long shown = System.currentTimeMillis() - 3 * HOUR;
        settings.putLong(AppSettings.KEY_LAST_AD_TIME, shown);
        nav(a, R.id.nav_info);
        assertEquals(shown, settings.getLong(AppSettings.KEY_LAST_AD_TIME));
    }

    // ---- clock

    @Test
    public void clockTicksWhileResumed() throws Exception
    {
        MainActivity a = Launch.licensed();
        TextView clock = a.findViewById(R.id.am_tv_time);
        assertTrue(ticks(clock));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(a);
        // While paused the clock stays blank.
        assertFalse(ticks(clock));
        instrumentation.callActivityOnResume(a);
        // The view is looked up again because resuming may have put a new one in place.
        assertTrue(ticks(a.findViewById(R.id.am_tv_time)));

        // a configuration change's new clock takes over from the running one
        Thread running = a.clockThread;
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        running.join(3000);
        assertFalse(running.isAlive());
        assertTrue(ticks(a.findViewById(R.id.am_tv_time)));
    }

    /** Whether the clock shows the time again within 1.5 s of being blanked. */
    static boolean ticks(TextView clock) throws Exception
    {
        // Lets any pending update land first, so an update already on its way cannot pass for a
        // tick after the blanking.
        Thread.sleep(100);
        Launch.idle();
        clock.setText("");
        // Up to 15 polls of 100 ms; a match needs two digits each for hours, minutes and seconds.
        for (int i = 0; i < 15 && clock.getText().length() == 0; i++)
        {
            Thread.sleep(100);
            Launch.idle();
        }
        return clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d");
    }
}
