/*
 * Edits a single automation rule through a form and stores it. onCreateView binds the widgets,
 * then setup merges two sources into plain fields that mirror the widgets: a draft kept in app
 * settings and the stored rule loaded by id. Saving validates the input and checks for name, type
 * and time clashes with other stored rules. It writes only when a field differs, then posts result
 * code 11 to the handler given to the constructor. The draft is written on stop and after each
 * save, so a later setup that is not in draft mode picks the edits back up.
 */
package eu.valriza.tools.networkauto;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.RuleRepository;
import eu.valriza.tools.networkauto.tools.TMApplication;
import eu.valriza.tools.networkauto.tools.TimeUtils;
import eu.valriza.tools.networkauto.tools.TypeSpinnerAdapter;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TaskDetailsFragment extends Fragment {

    public boolean draftMode;
    /**
     * 0 marks a new rule. loadTaskFromDb only looks up ids above 0, and populateTypeSpinner adds a
     * placeholder entry only when it is 0. saveTask replaces it with the database id once a save
     * returns a positive result.
     */
    public long taskId = 0;
    private String name = "";
    private int type = 0;
    /**
     * dateMillis is the full date-time that is compared with and written to the stored rule. Both
     * pickers write into it. timeMillis only seeds the time picker and goes into the draft.
     */
    private long dateMillis = 0, timeMillis = 0;
    /**
     * -1 means the user has not chosen yet: populateFields then adopts the stored value. Because
     * intToBool maps -1 to false, a new rule saved without touching the checkbox is inactive.
     */
    private int activeFlag = -1;
    /**
     * OR-style set of TimeUtils.dayToFlag values kept in step by toggleDay. 0 means no day, which
     * validateInput rejects for types 9 and 10.
     */
    private int daysMask = 0;

    /**
     * Last rule read from the database, or null for a new rule or a failed lookup. Edits live in
     * the plain fields; only saveTask copies them onto this object.
     */
    private AutoRule task = null;
    private TMApplication app;

    private EditText nameField;
    private Spinner typeSpinner;
    private Button saveButton, dateButton, timeButton;
    private CheckBox activeCheckBox;
    private LinearLayout daysLayout;
    private CheckBox mondayBox;
    private CheckBox tuesdayBox;
    private CheckBox wednesdayBox;
    private CheckBox thursdayBox;
    private CheckBox fridayBox;
    private CheckBox saturdayBox;
    private CheckBox sundayBox;
    private TypeSpinnerAdapter typeAdapter;

    public TextView titleView;
    /**
     * Set only by the three-argument constructor. sendResult swallows any exception raised while
     * posting to it.
     */
    public Handler resultHandler;

    /**
     * Leaves draftMode false, so setup restores the fields from the draft in settings.
     */
    public TaskDetailsFragment() { }

    @SuppressLint("ValidFragment")
    public TaskDetailsFragment(Handler mainHandler, boolean isDraft, long taskId)
    {
        this.draftMode = isDraft;
        this.taskId = taskId;
        this.resultHandler = mainHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_tasks_details, container, false);
        // The application object gives access to the database and the rule lookups used by saving
        // and conflict checks.
        app = (TMApplication)getActivity().getApplication();

        bindViews(v);

        // Must follow bindViews, because populateFields writes into the bound widgets and its
        // catch would hide failures on unbound ones.
        setup(taskId, draftMode);

        return v;
    }

    /**
     * Only updates button text. Types 5 and 6 get both date and time, types 7 to 10 get time only,
     * and any other type leaves both buttons as they were. Formatting errors are ignored.
     */
    private void updateDateTimeText(int type, long dateTimeInMillis)
    {
        try {
            if (type == 5 || type == 6) {
                String dateText = TimeUtils.formatMillis(dateTimeInMillis, "dd-MM-yyyy");
                dateButton.setText(dateText);
            }

            if (type == 5 || type == 6 || type == 7 || type == 8 || type == 9 || type == 10) {
                String timeText = TimeUtils.formatMillis(dateTimeInMillis, "HH:mm");
                timeButton.setText(timeText);
            }
        } catch (Exception e) { }
    }

    /**
     * Changes the mask only when the box state and the mask disagree, so a repeated click cannot
     * add or subtract a flag twice. With the day's flag f and mask 0: checking gives f, a second
     * check leaves f, and unchecking gives 0.
     */
    private void toggleDay(CheckBox checkBox, int targetDay)
    {
        int day = TimeUtils.dayToFlag(targetDay);
        final boolean isSet = TimeUtils.hasFlag(daysMask, day);

        if (checkBox.isChecked()) {
            if (isSet)
                return;

            daysMask = daysMask + day;

        } else {
            if (!isSet)
                return;

            daysMask = daysMask - day;
        }
    }

    /**
     * Sets the box from the mask without touching daysMask, so it is used when loading values
     * rather than for user edits.
     */
    private void setDayBox(CheckBox checkBox, int mask, int targetDay)
    {
        int day = TimeUtils.dayToFlag(targetDay);
        final boolean isSet = TimeUtils.hasFlag(mask, day);
        checkBox.setChecked(isSet);
    }

    private void setDayBoxes(int mask)
    {
        setDayBox(mondayBox, mask, Calendar.MONDAY);
        setDayBox(tuesdayBox, mask, Calendar.TUESDAY);
        setDayBox(wednesdayBox, mask, Calendar.WEDNESDAY);
        setDayBox(thursdayBox, mask, Calendar.THURSDAY);
        setDayBox(fridayBox, mask, Calendar.FRIDAY);
        setDayBox(saturdayBox, mask, Calendar.SATURDAY);
        setDayBox(sundayBox, mask, Calendar.SUNDAY);
    }

    /**
     * The initial time comes from the stored rule only when one exists with a nonzero date-time.
     * Within that, timeMillis wins if positive; otherwise the current time is used.
     */
    private void showTimePicker()
    {
        Calendar calendar = Calendar.getInstance();
        if (task != null && task.getDateTime() != 0) {
            if (timeMillis <= 0) {
                calendar = TimeUtils.toCalendar(task.getDateTime());
            } else {
                calendar = TimeUtils.toCalendar(timeMillis);
            }
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    // Only hour and minute replace the current dateMillis (or now if unset), so
                    // the date and the seconds carry over. A dateMillis of 3 March 10:00 picked at
                    // 14:30 becomes 3 March 14:30. The result goes to both timeMillis and
                    // dateMillis.
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        Calendar cal = Calendar.getInstance();
                        if (dateMillis > 0)
                            cal.setTimeInMillis(dateMillis);
                        cal.set(Calendar.HOUR_OF_DAY, h);
                        cal.set(Calendar.MINUTE, m);
                        String timeText = TimeUtils.formatCalendar(cal, "HH:mm");
                        timeMillis = cal.getTimeInMillis();
                        timeButton.setText(timeText);
                        dateMillis = cal.getTimeInMillis();
                    }
                },
                hour, minute, true);

        timePicker.setTitle("Select Time");
        timePicker.show();
    }

    private void showDatePicker()
    {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener(){
            // Replaces only year, month and day, keeping the time of day already in dateMillis.
            // The month is zero-based, as Calendar and the picker both use it.
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth){
                Calendar cal = Calendar.getInstance();
                if (dateMillis > 0)
                    cal.setTimeInMillis(dateMillis);
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String dateText = TimeUtils.formatCalendar(cal, "dd-MM-yyyy");
                dateButton.setText(dateText);
                dateMillis = cal.getTimeInMillis();
            }
        };

        // date picker dialog
        Calendar calendar = Calendar.getInstance();
        // The initial date follows the stored rule, not an unsaved date in dateMillis.
        if (task != null && task.getDateTime() != 0) {
            calendar = TimeUtils.toCalendar(task.getDateTime());
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), listener, year, month, day);
        datePicker.setTitle("Select Date");
        datePicker.show();
    }

    /**
     * Reloads the rule first so the fallback selection below can use its stored type.
     */
    private void populateTypeSpinner()
    {
        loadTaskFromDb();

        // Each row of the array gives the entry value in column 0 and a string resource id for the
        // title in column 3.
        int[][] arr = AppsFragment.loadAppResources(getActivity(), R.array.db_array_tasks);
        int addOffset = 0;
        // A new rule gets a placeholder with value "0" at position 0, so every array row shifts
        // down by one position. That value is what validateInput rejects as no type selected.
        if (taskId == 0)
        {
            addOffset = 1;
            typeAdapter = new TypeSpinnerAdapter(getActivity(), typeSpinner, arr.length + addOffset);
            typeAdapter.addItem(0,"0", getResources().getString(R.string.d_select_from_the_list));
        } else {
            typeAdapter = new TypeSpinnerAdapter(getActivity(), typeSpinner, arr.length + addOffset);
        }

        int n;
        for (n = 0; n < arr.length; n++)
        {
            String typeTitle = getResources().getString(arr[n][3]);
            typeAdapter.addItem(n + addOffset, AppUtils.formatInt(arr[n][0]), typeTitle);
        }

        if (taskId == 0)
        {
            typeAdapter.selectValue(this.type);
        } else {
            // The edited type takes priority. Only when it is 0 does the stored rule's type, or
            // value 0 when no rule was found, get selected.
            if (type > 0) {
                typeAdapter.selectValue(this.type);
            } else {
                if (task == null)
                    typeAdapter.selectLongValue(0L);
                else
                    typeAdapter.selectValue(task.getType());
            }
        }

        // Added after the initial selection, with the adapter's item array so positions map
        // straight to values.
        typeSpinner.setOnItemSelectedListener(new TypeSelectedListener(typeAdapter.getItems()));
    }

    /**
     * Turns a spinner position into a rule type. It parses the item's value string, then updates
     * field visibility before storing the type.
     */
    public class TypeSelectedListener implements AdapterView.OnItemSelectedListener {
        TypeSpinnerAdapter.TypeItem[] items;

        public TypeSelectedListener(TypeSpinnerAdapter.TypeItem[] items) {
            this.items = items;
        }

        public void onItemSelected(AdapterView<?> parent,
                                   View view, int position, long id) {

            if (parent == typeSpinner)
            {
                String s = items[position].getValue();
                int taskType = AppUtils.parseInt(s);
                updateFieldVisibility(taskType);
                type = taskType;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * The checks run in order and later ones override earlier ones. The end result: 5 or 6 shows
     * date and time, 7 or 8 shows time only, 9 or 10 shows time and days, and every other type
     * hides all three.
     */
    private void updateFieldVisibility(int type)
    {
        if (type == 5 || type == 6) {
            dateButton.setVisibility(View.VISIBLE);
            timeButton.setVisibility(View.VISIBLE);
            daysLayout.setVisibility(View.GONE);
        }

        if (type == 7 || type == 8) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.VISIBLE);
            daysLayout.setVisibility(View.GONE);
        }

        if (!(type == 5 || type == 6 ||
                type == 7 || type == 8)) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
            daysLayout.setVisibility(View.GONE);
        }

        if (type == 7 || type == 8) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.VISIBLE);
            daysLayout.setVisibility(View.GONE);
        }

        if (type == 9 || type == 10) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.VISIBLE);
            daysLayout.setVisibility(View.VISIBLE);
        }
    }

    public int boolToInt(boolean value) { return (value ? 1 : 0); }

    /**
     * Returns -1 when validation or a conflict check fails (after showing a dialog), 0 when
     * nothing differs from the stored rule, and otherwise the value from saveRule. Code 11 is
     * posted in the last two cases.
     */
    public long saveTask(long selectedTaskId)
    {
        if (!validateInput())
            return -1;

        // The comparisons and checkConflicts must work against the row as currently stored, not a
        // copy loaded when the form opened.
        loadTaskFromDb();

        if (!checkConflicts())
            return -1;

        long result = 0;
        boolean shouldDoSave = false;
        if (task != null)
        {
            if (!name.equals(task.getName())) {
                task.setName(name);
                shouldDoSave = true;
            }
            if (type != task.getType()) {
                task.setType(type);
                shouldDoSave = true;
            }
            if (intToBool(activeFlag) != task.isActive()) {
                task.setActive(intToBool(activeFlag));
                shouldDoSave = true;
            }
            if (daysMask != task.getDays()) {
                task.setDays(daysMask);
                shouldDoSave = true;
            }
            if (dateMillis != task.getDateTime()) {
                task.setDateTime(dateMillis);
                shouldDoSave = true;
            }
        } else {
            // A new rule gets the current time from TimeUtils.now() and is always written.
            task = new AutoRule(0, name, TimeUtils.now(), type, 1, dateMillis,
                    intToBool(activeFlag), 0, daysMask, 0);
            shouldDoSave = true;
        }

        if (shouldDoSave) {
            result = app.getDatabase().saveRule(task);
            if (result > 0) {
                // Keeping the returned id turns the next save of this form into an update of the
                // same row.
                taskId = result;
            }

            // Copies back from the saved object and writes the draft, so a later restore shows
            // what was stored.
            readTaskFields();
            saveDraft();
        }

        sendResult(11);

        return result;
    }

    /**
     * Clears task first, so a missing id or a failed lookup leaves null and the form is treated as
     * a new rule.
     */
    protected void loadTaskFromDb()
    {
        try {
            task = null;
            if (taskId > 0)
            {
                task = RuleRepository.findById(app, taskId);
            }
        } catch (Exception e) { }
    }

    /**
     * Modes 1 to 3 pick a prefix, and any other mode leaves it empty. info is shown only in mode
     * 3, and message always follows after ". ".
     */
    public void showError(int mode, String message, String info)
    {
        String msgDescription = "";

        if (mode == 1)
            msgDescription = getResources().getString(R.string.d_incomplete_data);
        if (mode == 2)
            msgDescription = getResources().getString(R.string.d_you_can_not_edit);
        if (mode == 3)
            msgDescription = getResources().getString(R.string.d_invalid_data) + " " + info;

        msgDescription += ". " + message;

        AppUtils.showMessageDialog(getActivity(), getResources().getString(R.string.d_warning), msgDescription);
    }

    protected void setup(long selectedTaskId, boolean isDraft)
    {
        try {
            taskId = selectedTaskId;
            draftMode = isDraft;

            // In draft mode the fields are reset from whatever task holds (null on a fresh
            // fragment, giving the defaults), and that state overwrites the saved draft. Otherwise
            // the previous draft is read back.
            if (draftMode) {
                readTaskFields();
                saveDraft();
            } else {
                restoreDraft();
            }

            loadTaskFromDb();

            populateFields();
        } catch (Exception e) { }
    }

    /**
     * For each field the edited value is kept only when it is set (not "", 0 or -1) and differs
     * from the stored one. Otherwise the stored value is shown and adopted. A draft with name ""
     * and daysMask 0 therefore shows the stored name and days.
     */
    protected void populateFields()
    {
        try {
            populateTypeSpinner();

            if (task != null) {
                if (name.equals("") || name.equals(task.getName())) {
                    nameField.setText(task.getName());
                    name = task.getName();
                } else
                    nameField.setText(name);

                if (dateMillis == 0 || dateMillis == task.getDateTime()) {
                    // When the stored date-time is adopted, the stored type decides which buttons
                    // get text.
                    updateDateTimeText(task.getType(), task.getDateTime());
                    dateMillis = task.getDateTime();
                }
                else
                    updateDateTimeText(type, dateMillis);

                if (activeFlag == -1 || intToBool(activeFlag) == task.isActive()) {
                    activeCheckBox.setChecked(task.isActive());
                    activeFlag = boolToInt(task.isActive());
                } else
                    activeCheckBox.setChecked(intToBool(activeFlag));

                if (daysMask == 0 || daysMask == task.getDays()) {
                    setDayBoxes(task.getDays());
                    daysMask = task.getDays();

                } else {
                    setDayBoxes(daysMask);
                }
            } else {
                // Without a stored rule the day boxes show the draft's days.
                nameField.setText(name);
                updateDateTimeText(type, dateMillis);
                activeCheckBox.setChecked(intToBool(activeFlag));
                setDayBoxes(daysMask);
            }
        } catch (Exception e) { }
    }

    /**
     * Reports only the first problem: an empty name, then no selected type, then per-type needs.
     * Types 5 and 6 need a date, 7 to 10 need a time (the time picker also fills dateMillis), and
     * 9 or 10 need at least one day.
     */
    public boolean validateInput()
    {
        String msgText = "";
        String fieldName = "";
        if (nameField.getText().toString().equals("")) {
            msgText = getResources().getString(R.string.s_name);
            fieldName = nameField.getText().toString();
        } else if (AppUtils.stringToLong(typeAdapter.getSelectedValue()) == 0) {
            msgText = getResources().getString(R.string.s_type);
            fieldName = typeAdapter.getSelectedText();
        } else if (type != 0) {
            if ((type == 5 || type == 6) && (dateMillis == 0)) {
                msgText = getResources().getString(R.string.s_date) + ", " +
                        getResources().getString(R.string.s_time);
            } else if (((type == 7 || type == 8) && (dateMillis == 0)) ||
                    ((type == 9 || type == 10) && (dateMillis == 0))) {
                msgText = getResources().getString(R.string.s_time);
            } else if ((type == 9 || type == 10) && (daysMask == 0)) {
                msgText = getResources().getString(R.string.s_days);
            }
        } else {
            msgText = getResources().getString(R.string.s_type);
            fieldName = typeAdapter.getSelectedText();
        }

        if (!msgText.equals("")) {
            showError(1, msgText, fieldName);
            return false;
        }

        return true;
    }

    public boolean checkConflicts()
    {
        // validate
        Locale locale = Locale.getDefault();

        // The lookup uses the exact text. A match is accepted only when this form edits a stored
        // rule whose name equals the text ignoring case in the default locale.
        AutoRule sameName = RuleRepository.findByName(app, nameField.getText().toString());
        if (sameName == null ||
                (sameName != null && task != null && nameField.getText().toString().toUpperCase(locale).equals(task.getName().toUpperCase(locale)))) { }
        else {
            showError(2, getResources().getString(R.string.d_the_specified_name_already_exists), nameField.getText().toString());
            return false;
        }

        // Types 1 and 2 allow one rule each. For an existing rule the check fails only when
        // exactly one rule of the type is found and it has a different id.
        if (type == 1 || type == 2) {
            List<AutoRule> rules = RuleRepository.findByType(app, type);
            if (task == null) {
                if (rules.size() > 0) {
                    showError(2, getResources().getString(R.string.d_the_specified_type_already_exists), nameField.getText().toString());
                    return false;
                }
            } else {
                if (rules.size() == 1 && task.getId() != rules.get(0).getId()) {
                    showError(2, getResources().getString(R.string.d_the_specified_type_already_exists), nameField.getText().toString());
                    return false;
                }
            }
        }

        // For the timed types, any other stored rule, whatever its type, blocks the save when
        // TimeUtils.isSameTime matches its date-time against dateMillis.
        if (type == 5 || type == 6 || type == 7 ||
                type == 8 || type == 9 || type == 10) {

            List<AutoRule> rules = RuleRepository.findAll(app);
            for (int n = 0; n < rules.size(); n++) {
                AutoRule other = rules.get(n);

                // The edited row itself is skipped, whether or not its name changed.
                if (task != null && other.getId() == task.getId())
                    continue;

                if (TimeUtils.isSameTime(other.getDateTime(), dateMillis)) {
                    showError(2, getResources().getString(R.string.d_the_specified_task_already_exists), nameField.getText().toString());
                    return false;
                }
            }
        }

        return true;
    }

    protected void readTaskFields()
    {
        // The stored-rule branch leaves timeMillis as it was. The empty branch resets everything,
        // including timeMillis.
        if (task != null)
        {
            name = task.getName();
            type = task.getType();
            dateMillis = task.getDateTime();
            activeFlag = boolToInt(task.isActive());
            daysMask = task.getDays();

        } else {
            name = "";
            type = 0;
            dateMillis = 0;
            timeMillis = 0;
            activeFlag = -1;
            daysMask = 0;
        }
    }

    /**
     * Writes all seven keys at once. The active flag is saved as a boolean, so both -1 and 0 are
     * stored as false and come back as 0.
     */
    protected void saveDraft()
    {
        AppSettings prefs = new AppSettings(getActivity().getApplicationContext());

        prefs.putLong(AppSettings.KEY_TASK_ID, taskId);
        prefs.putString(AppSettings.KEY_TASK_NAME, name);
        prefs.putInt(AppSettings.KEY_TASK_TYPE, type);
        prefs.putLong(AppSettings.KEY_TASK_DATE, dateMillis);
        prefs.putLong(AppSettings.KEY_TASK_TIME, timeMillis);
        prefs.putBoolean(AppSettings.KEY_TASK_ACTIVE, intToBool(activeFlag));
        prefs.putInt(AppSettings.KEY_TASK_DAYS, daysMask);
    }

    protected void restoreDraft()
    {
        AppSettings prefs = new AppSettings(getActivity().getApplicationContext());

        // The getters' defaults for missing keys belong to AppSettings. Only the name names its
        // own default of "".
        taskId = prefs.getLong(AppSettings.KEY_TASK_ID);
        name = prefs.getString(AppSettings.KEY_TASK_NAME, "");
        type = prefs.getInt(AppSettings.KEY_TASK_TYPE);
        dateMillis = prefs.getLong(AppSettings.KEY_TASK_DATE);
        timeMillis = prefs.getLong(AppSettings.KEY_TASK_TIME);
        activeFlag = boolToInt(prefs.getBoolean(AppSettings.KEY_TASK_ACTIVE));
        daysMask = prefs.getInt(AppSettings.KEY_TASK_DAYS);
    }

    /**
     * Sends only the code, with zero arguments and no object. Any exception while posting is
     * ignored.
     */
    public void sendResult(int resultCode)
    {
        try
        {
            Message msg = resultHandler.obtainMessage();
            msg.what = resultCode;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = null;

            resultHandler.sendMessage(msg);
        }
        catch (Exception e) { }
    }

    protected void bindViews(View v)
    {
        try {
            titleView = (TextView)v.findViewById(R.id.ftd_tv_title);
            String title = getResources().getString(R.string.d_details) + "(" + getResources().getString(R.string.s_task) + ")";
            titleView.setText(title);

            nameField = (EditText)v.findViewById(R.id.ftd_et_name);
            // Limits names to 50 characters. The watcher below keeps name equal to the field text
            // on every edit.
            nameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    name = nameField.getText().toString();
                }
            });

            typeSpinner = (Spinner)v.findViewById(R.id.ftd_sp_type);

            dateButton = (Button)v.findViewById(R.id.ftd_btn_date_set);
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });

            // Runs before setup, so it uses type as it stands then (0 on a fresh fragment, which
            // hides only the date button). The spinner listener adjusts the fields once a type is
            // selected.
            if (type > 0)
            {
                updateFieldVisibility(type);
            } else {
                dateButton.setVisibility(View.GONE);
            }

            timeButton = (Button)v.findViewById(R.id.ftd_btn_time_set);
            timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker();
                }
            });

            activeCheckBox = (CheckBox)v.findViewById(R.id.ftd_cb_active);
            activeCheckBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The first click replaces the unset -1 with 1 or 0, so populateFields stops
                    // adopting the stored value.
                    if (activeCheckBox.isChecked())
                        activeFlag = 1;
                    else
                        activeFlag = 0;
                }
            });

            saveButton = (Button)v.findViewById(R.id.ftd_btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The return value is not used here, because failures have already been shown
                    // in a dialog by then.
                    saveTask(taskId);
                }
            });

            daysLayout = (LinearLayout) v.findViewById(R.id.ftd_ll_dw);

            mondayBox = (CheckBox)v.findViewById(R.id.ftd_cb_monday);
            mondayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each day box passes its Calendar day constant, and toggleDay converts it to
                    // the mask flag.
                    toggleDay(mondayBox, Calendar.MONDAY);
                }
            });

            tuesdayBox = (CheckBox)v.findViewById(R.id.ftd_cb_tuesday);
            tuesdayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(tuesdayBox, Calendar.TUESDAY);
                }
            });

            wednesdayBox = (CheckBox)v.findViewById(R.id.ftd_cb_wednesday);
            wednesdayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(wednesdayBox, Calendar.WEDNESDAY);
                }
            });

            thursdayBox = (CheckBox)v.findViewById(R.id.ftd_cb_thursday);
            thursdayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(thursdayBox, Calendar.THURSDAY);
                }
            });

            fridayBox = (CheckBox)v.findViewById(R.id.ftd_cb_friday);
            fridayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(fridayBox, Calendar.FRIDAY);
                }
            });

            saturdayBox = (CheckBox)v.findViewById(R.id.ftd_cb_saturday);
            saturdayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(saturdayBox, Calendar.SATURDAY);
                }
            });

            sundayBox = (CheckBox)v.findViewById(R.id.ftd_cb_sunday);
            sundayBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(sundayBox, Calendar.SUNDAY);
                }
            });

        } catch (Exception e) { }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saving here keeps unsaved edits for the next setup that runs outside draft mode.
        saveDraft();
    }

    /**
     * For the -1/0/1 active flag this is true only for 1. All uses of activeFlag as a boolean go
     * through this.
     */
    public boolean intToBool(int value) {
        return (value == 1);
    }
}
