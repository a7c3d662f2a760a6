/*
 * Drives MainActivity's rule screens under Robolectric the way a user would, then checks both what
 * is on screen and what RuleRepository reads from the database. A test seeds rows straight into
 * the database with seed, then openRules launches the activity once, as consented and licensed,
 * and picks the Rules entry in the drawer. The helpers click views, choose spinner types and fill
 * picker dialogs, then read rows and the details form back as short strings, so one assertEquals
 * compares a whole screen. Launch.idle after each step runs the main looper, so posted work has
 * finished before the next assertion.
 */
package eu.valriza.tools.networkauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.tools.RuleRepository;
import eu.valriza.tools.networkauto.tools.TMApplication;
import eu.valriza.tools.networkauto.tools.TimeUtils;
import eu.valriza.tools.networkauto.tools.TypeSpinnerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rule jobs, run through MainActivity's screens: add, validate, conflicts, edit, draft,
 * filter, switch on/off and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class RulesTest
{
    /**
     * The application under test, cast to TMApplication so the test can reach its RuleDatabase.
     */
    private final TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
    /**
     * Null until the first openRules in a test, which launches it; later calls reuse it.
     */
    private MainActivity activity;

    @Test
    public void addSavesTheRuleAndTheListShowsIt()
    {
        openRules();
        // The floating button opens an empty details form for a new rule.
        click(R.id.ftl_fab_button);
        name("Evening");
        type(5);
        click(R.id.ftd_btn_date_set);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, Calendar.JANUARY, 15);
        press(date, DialogInterface.BUTTON_POSITIVE);
        pickTime(21, 5);
        click(R.id.ftd_cb_active);
        // After a successful save the form is gone, so its name field is no longer found.
        click(R.id.ftd_btn_save);

        assertNull(view(R.id.ftd_et_name));
        AutoRule rule = RuleRepository.findAll(app).get(0);
        assertEquals(1, RuleRepository.findAll(app).size());
        assertEquals("Evening|5|true", rule.getName() + "|" + rule.getType() + "|" + rule.isActive());
        assertEquals("15-01-2031 21:05", TimeUtils.formatMillis(rule.getDateTime(), "dd-MM-yyyy HH:mm"));
        assertEquals("1|Evening|Switch on at a date and time|15-01-2031 21:05|true", row(0));
    }

    @Test
    public void typeDecidesWhichFieldsShow()
    {
        openRules();
        click(R.id.ftl_fab_button);
        String shown = "";
        // Type 0 is the placeholder. Each entry records D, T and W for a visible date button, time
        // button and weekday row.
        for (int type : new int[] {0, 1, 2, 5, 6, 7, 8, 9, 10})
        {
            type(type);
            shown += type + ":" + visible(R.id.ftd_btn_date_set) + visible(R.id.ftd_btn_time_set) + visible(R.id.ftd_ll_dw) + " ";
        }
        // Types 5 and 6 ask for date and time, 7 and 8 for time only, 9 and 10 for time and
        // weekdays, and 0, 1 and 2 for neither.
        assertEquals("0:--- 1:--- 2:--- 5:DT- 6:DT- 7:-T- 8:-T- 9:-TW 10:-TW ", shown);
    }

    @Test
    public void incompleteRulesWarnAndStoreNothing()
    {
        openRules();
        click(R.id.ftl_fab_button);
        // The warning names the missing fields; filling one moves it on to the next, and type 6
        // shows two missing fields joined by a comma.
        assertEquals("Name", saveWarning());
        name("Rule");
        assertEquals("Type", saveWarning());
        type(6);
        assertEquals("Date, Time", saveWarning());
        type(9);
        assertEquals("Time", saveWarning());
        pickTime(7, 0);
        assertEquals("Days of the week", saveWarning());
        // None of the refused saves wrote a row.
        assertEquals(0, RuleRepository.findAll(app).size());
    }

    @Test
    public void conflictingRulesWarnAndStoreNothing()
    {
        seed("Screen", 1, 0, true, 0);
        seed("Daily", 7, todayAt(6, 30), true, 0);
        openRules();
        click(R.id.ftl_fab_button);
        // Lower-case "screen" still clashes with the seeded "Screen", so names are compared
        // without regard to case.
        name("screen");
        type(2);
        assertEquals(activity.getString(R.string.d_the_specified_name_already_exists), saveWarning());
        name("Other");
        // A second rule of type 1 is refused even under a new name.
        type(1);
        assertEquals(activity.getString(R.string.d_the_specified_type_already_exists), saveWarning());
        // Type 8 at 06:30 clashes with the seeded type 7 rule at the same time of day, though the
        // types differ.
        type(8);
        pickTime(6, 30);
        assertEquals(activity.getString(R.string.d_the_specified_task_already_exists), saveWarning());
        // Only the two seeded rows remain.
        assertEquals(2, RuleRepository.findAll(app).size());
    }

    @Test
    public void menuEditAndRowTapOpenTheRuleAndSaveUpdatesIt()
    {
        seed("Morning", 7, todayAt(6, 30), true, 0);
        seed("Night", 8, todayAt(23, 0), false, 0);
        openRules();
        // Edit entry on the second row, Night; its unticked active box and 23:00 time fill the
        // form.
        menu(1, 0);
        assertEquals("Night|Switch off daily|23:00|false|-------", form());

        openRules();
        tap(rowView(0));
        assertEquals("Morning|Switch on daily|06:30|true|-------", form());
        name("Morning on");
        click(R.id.ftd_btn_save);
        // The rename updated Morning in place, so the list keeps two rules in id order, because
        // both seeds share ordinal 1.
        assertEquals("[Morning on, Night]", names(RuleRepository.findAll(app)));
        assertEquals("1|Morning on|Switch on daily|06:30|true", row(0));
    }

    @Test
    public void unsavedEditSurvivesLeavingAndReopening()
    {
        // Monday only: dayToFlag(MONDAY = 2) is 1 << 1 = 2.
        long id = seed("Night", 10, todayAt(23, 0), true, TimeUtils.dayToFlag(Calendar.MONDAY));
        openRules();
        tap(rowView(0));
        name("Night off");
        click(R.id.ftd_cb_friday);
        // The form has not been saved; the check below expects both changes still on screen after
        // stop and restart.
        leaveAndReturn();

        assertEquals("Night off|Switch off on chosen weekdays|23:00|true|-x---x-", form());
        click(R.id.ftd_btn_save);
        AutoRule rule = RuleRepository.findAll(app).get(0);
        assertEquals("[Night off]", names(RuleRepository.findAll(app)));
        // Same id, so the row was updated, not copied. Days 2 + 32 = 34, since Friday is 6 and 1
        // << 5 is 32.
        assertEquals(id + "|" + (TimeUtils.dayToFlag(Calendar.MONDAY) + TimeUtils.dayToFlag(Calendar.FRIDAY)), rule.getId() + "|" + rule.getDays());
    }

    @Test
    public void weekdayBoxesMakeTheDayMaskAndANewRuleDraftKeepsThem()
    {
        openRules();
        click(R.id.ftl_fab_button);
        name("Weekdays");
        type(9);
        pickTime(8, 0);
        click(R.id.ftd_cb_monday);
        click(R.id.ftd_cb_wednesday);
        click(R.id.ftd_cb_sunday);
        // Wednesday is clicked twice, so it ends unticked; the active box ends ticked after one
        // click.
        click(R.id.ftd_cb_wednesday);
        click(R.id.ftd_cb_active);
        leaveAndReturn();
        assertEquals("Weekdays|Switch on on chosen weekdays|08:00|true|xx-----", form());
        click(R.id.ftd_btn_save);

        int days = RuleRepository.findAll(app).get(0).getDays();
        // Sunday 1 + Monday 2 = 3.
        assertEquals(TimeUtils.dayToFlag(Calendar.MONDAY) + TimeUtils.dayToFlag(Calendar.SUNDAY), days);
        String mask = "";
        // Writes each set day's number, Sunday 1 to Saturday 7, and "-" for the others.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) mask += TimeUtils.containsDay(days, day) ? day : "-";
        assertEquals("12-----", mask);
    }

    @Test
    public void searchKeepsNamesContainingTheTextInAnyCase()
    {
        seed("Home wifi", 1, 0, true, 0);
        seed("Work", 2, 0, true, 0);
        seed("At home", 7, todayAt(9, 0), true, 0);
        openRules();
        ((EditText) view(R.id.ftl_et_names_servcice)).setText("hoME");
        Launch.idle();
        assertEquals("[Home wifi, At home] 2", names(shown()) + " " + text(view(R.id.ftl_tv_info_data)));
        // Reset clears the filter, and all three rules come back in id order.
        click(R.id.ftl_ib_reset);
        assertEquals("[Home wifi, Work, At home] 3", names(shown()) + " " + text(view(R.id.ftl_tv_info_data)));
    }

    @Test
    public void rowBoxSwitchesTheRuleAndTellsTheService()
    {
        seed("Screen", 1, 0, true, 0);
        openRules();
        // Drops earlier broadcasts, so get(0) below is the one this click sends.
        shadowOf(app).clearBroadcastIntents();
        rowView(0).findViewById(R.id.itl_cb_active).performClick();
        Launch.idle();

        assertFalse(RuleRepository.findAll(app).get(0).isActive());
        // A type 1 rule shows an empty time.
        assertEquals("1|Screen|Switch on when the screen turns on||false", row(0));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName() + ".f_a_na_s", sent.getAction());
        assertEquals(5, sent.getIntExtra("i_mode", 0));

        // A second click turns the rule on again.
        rowView(0).findViewById(R.id.itl_cb_active).performClick();
        Launch.idle();
        assertTrue(RuleRepository.findAll(app).get(0).isActive());
    }

    @Test
    public void menuDeleteAsksThenOkRemovesAndCancelKeeps()
    {
        seed("Home", 1, 0, true, 0);
        seed("Work", 2, 0, true, 0);
        openRules();
        menu(1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question names the rule on row 1. Cancel leaves both the database and the list as
        // they were.
        assertEquals("Delete Rule 'Work'", shadowOf(ask).getMessage().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[Home, Work]", names(RuleRepository.findAll(app)));
        assertEquals("[Home, Work]", names(shown()));

        menu(1, 1);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Home]", names(RuleRepository.findAll(app)));
        assertEquals("[Home]", names(shown()));
    }

    // ---- the user's steps

    /** A user who consented earlier opens the app, passes the licence check and picks Rules in the drawer. */
    private void openRules()
    {
        if (activity == null)
        {
            // Stored and committed synchronously before launch, so MainActivity reads it at start.
            app.getSharedPreferences("localPreferences", 0).edit().putLong("dtAcceptance", 1).commit();
            activity = Launch.licensed();
        }
        DrawerLayout drawer = (DrawerLayout) view(R.id.am_drawer_layout);
        // Opened and closed without animation, so no animation has to run before the menu action.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) view(R.id.am_nav_view)).getMenu().performIdentifierAction(R.id.nav_tasks, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        Launch.idle();
    }

    /** The user leaves the app and comes back to it; the licence check allows again (its handler message). */
    private void leaveAndReturn()
    {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause and stop, then restart, start and resume: the order Android calls on leaving and
        // coming back.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        Launch.idle();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        Launch.idle();
        // The same licence message as Launch.licensed, because the check runs again on return.
        activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(500, 2, 0));
        Launch.idle();
    }

    private long seed(String name, int type, long time, boolean active, int days)
    {
        // Id 0 makes saveRule insert and return the new id. Every seed has ordinal 1, so the list
        // shows seeds in the order they were made.
        return app.getDatabase().saveRule(new AutoRule(0, name, 0, type, 1, time, active, 0, days, 0));
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private void click(int id)
    {
        view(id).performClick();
        Launch.idle();
    }

    private void name(String name)
    {
        ((EditText) view(R.id.ftd_et_name)).setText(name);
    }

    /** Picks the spinner entry of this type value (0: the placeholder). */
    private void type(int type)
    {
        Spinner spinner = (Spinner) view(R.id.ftd_sp_type);
        for (int i = 0; i < spinner.getCount(); i++)
        {
            // Compares value strings, so 5 matches "5". No break: the last match wins, and no
            // match leaves the selection unchanged.
            if (((TypeSpinnerAdapter.TypeItem) spinner.getItemAtPosition(i)).getValue().equals("" + type)) spinner.setSelection(i);
        }
        Launch.idle();
    }

    private void pickTime(int hour, int minute)
    {
        click(R.id.ftd_btn_time_set);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Set before the positive button, so the dialog's listener receives these values.
        picker.updateTime(hour, minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        Launch.idle();
    }

    /** Saves and returns the warning shown, past its "reason." prefix; the warning is closed. */
    private String saveWarning()
    {
        click(R.id.ftd_btn_save);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.d_warning), shadowOf(warning).getTitle().toString());
        String message = shadowOf(warning).getMessage().toString();
        press(warning, DialogInterface.BUTTON_POSITIVE);
        // Keeps the text after the first ". ": "Missing. Name" gives "Name". Without one, indexOf
        // is -1 and only the first character is dropped.
        return message.substring(message.indexOf(". ") + 2);
    }

    /** Taps a row of the rule list away from its box. */
    private void tap(View row)
    {
        ListView list = (ListView) view(R.id.ftl_lv_tasks_list);
        // x = 10 stays clear of the row's box. Down and up 50 ms apart make a tap, not a long
        // press, and a second of looper time lets the list's delayed click run.
        long t = SystemClock.uptimeMillis();
        float x = 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the context menu of rule row i (as a long press does) and picks entry n (0 edit, 1 delete). */
    private void menu(int i, int n)
    {
        ((ListView) view(R.id.ftl_lv_tasks_list)).showContextMenuForChild(rowView(i));
        Launch.idle();
        // The context menu is read here as an AlertDialog; item n is clicked.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(n);
        Launch.idle();
    }

    /** The view of rule row i (the list's header comes first). */
    private View rowView(int i)
    {
        // getChildAt counts visible children only, so i must be a row on screen; the 900 dp height
        // leaves room for the rows these tests use.
        return ((ListView) view(R.id.ftl_lv_tasks_list)).getChildAt(i + 1);
    }

    /** Rule row i as shown: ordinal|name|type|time|active. */
    private String row(int i)
    {
        View row = rowView(i);
        return text(row.findViewById(R.id.itl_tv_ordinal)) + "|" + text(row.findViewById(R.id.itl_tv_name)) + "|"
                + text(row.findViewById(R.id.itl_tv_type)) + "|" + text(row.findViewById(R.id.itl_tv_time)) + "|"
                + ((CheckBox) row.findViewById(R.id.itl_cb_active)).isChecked();
    }

    private List<AutoRule> shown()
    {
        ListAdapter adapter = ((ListView) view(R.id.ftl_lv_tasks_list)).getAdapter();
        List<AutoRule> rules = new ArrayList<>();
        // Starts at 1 to skip the header item at 0.
        for (int i = 1; i < adapter.getCount(); i++) rules.add((AutoRule) adapter.getItem(i));
        return rules;
    }

    private static String names(List<AutoRule> rules)
    {
        List<String> names = new ArrayList<>();
        for (AutoRule rule : rules) names.add(rule.getName());
        return names.toString();
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    /** The details screen as shown: name|type|time|active|day boxes Sunday to Saturday. */
    private String form()
    {
        // getSelectedItem is a TypeItem, whose toString gives the type's display text.
        String form = ((EditText) view(R.id.ftd_et_name)).getText() + "|" + ((Spinner) view(R.id.ftd_sp_type)).getSelectedItem()
                + "|" + text(view(R.id.ftd_btn_time_set)) + "|" + ((CheckBox) view(R.id.ftd_cb_active)).isChecked() + "|";
        for (int box : new int[] {R.id.ftd_cb_sunday, R.id.ftd_cb_monday, R.id.ftd_cb_tuesday, R.id.ftd_cb_wednesday,
                R.id.ftd_cb_thursday, R.id.ftd_cb_friday, R.id.ftd_cb_saturday})
            form += ((CheckBox) view(box)).isChecked() ? "x" : "-";
        return form;
    }

    private String visible(int id)
    {
        return view(id).getVisibility() == View.VISIBLE ? (id == R.id.ftd_btn_date_set ? "D" : id == R.id.ftd_btn_time_set ? "T" : "W") : "-";
    }

    private static long todayAt(int hour, int minute)
    {
        // Today's date at the given hour and minute; seconds and milliseconds stay those of the
        // current moment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }
}
