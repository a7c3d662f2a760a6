/*
 * Stores AutoRules in one SQLite table, one row per rule, through SQLiteOpenHelper, which creates
 * the file and table on the first getReadableDatabase or getWritableDatabase call. Writes turn a
 * rule into ContentValues with toValues. Reads go through query, which builds each AutoRule from
 * the cursor by column position in COLUMNS, so COLUMNS, toValues and the AutoRule constructor's
 * argument order must agree. saveRule picks insert or update by the rule's id and writes a new id
 * back into the rule.
 */
package eu.valriza.tools.networkauto.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.valriza.tools.networkauto.model.AutoRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule database: one table of AutoRules.
 */
public class RuleDatabase extends SQLiteOpenHelper
{
    private static final String TABLE = "rules";
    /**
     * query reads by these indexes, 0 for id up to 9 for last_run, so a column added in the middle
     * shifts every index there.
     */
    private static final String[] COLUMNS = {"id", "name", "created", "type", "ordinal", "date_time",
            "active", "params", "days", "last_run"};

    public RuleDatabase(Context context)
    {
        // Schema version 1, and onUpgrade does nothing, so a change to the table in onCreate
        // reaches only newly created files.
        super(context, "rules.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT ids start at 1, which lets saveRule treat id 0 as a rule not yet stored.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "created INTEGER, type INTEGER, ordinal INTEGER, date_time INTEGER, active INTEGER, "
                + "params INTEGER, days INTEGER, last_run INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    private ContentValues toValues(AutoRule rule)
    {
        // id is left out, so an insert gets a new id from SQLite and an update never changes a
        // row's key.
        ContentValues values = new ContentValues();
        values.put("name", rule.getName());
        values.put("created", rule.getCreated());
        values.put("type", rule.getType());
        values.put("ordinal", rule.getOrdinal());
        values.put("date_time", rule.getDateTime());
        // Stored as 1 or 0; query reads any nonzero value as true.
        values.put("active", rule.isActive() ? 1 : 0);
        values.put("params", rule.getParams());
        values.put("days", rule.getDays());
        values.put("last_run", rule.getLastRun());
        return values;
    }

    /** Inserts a rule with id 0, else updates the row of its id; returns the id, -1 on failure. */
    public long saveRule(AutoRule rule)
    {
        // Any positive id counts as stored. If no row has it, the update changes 0 rows and -1 is
        // returned, with nothing inserted.
        if (rule.getId() > 0)
        {
            return updateRule(rule) ? rule.getId() : -1;
        }
        // insert returns -1 on failure, and the rule then keeps id 0.
        long id = getWritableDatabase().insert(TABLE, null, toValues(rule));
        if (id > 0)
        {
            rule.setId(id);
        }
        return id;
    }

    public boolean updateRule(AutoRule rule)
    {
        // Because id is the primary key, at most one row matches, so true means that row was
        // rewritten.
        return getWritableDatabase().update(TABLE, toValues(rule), "id = ?",
                new String[] {Long.toString(rule.getId())}) == 1;
    }

    public boolean deleteRule(long id)
    {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[] {Long.toString(id)}) == 1;
    }

    public AutoRule getRule(long id)
    {
        List<AutoRule> rules = query("id = ?", new String[] {Long.toString(id)});
        return rules.isEmpty() ? null : rules.get(0);
    }

    public List<AutoRule> getRules()
    {
        return query(null, null);
    }

    private List<AutoRule> query(String selection, String[] args)
    {
        List<AutoRule> rules = new ArrayList<>();
        // Sorted by ordinal, then id, so rules with equal ordinals come back in insertion order.
        // try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "ordinal, id"))
        {
            while (c.moveToNext())
            {
                rules.add(new AutoRule(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3), c.getInt(4),
                        c.getLong(5), c.getInt(6) != 0, c.getInt(7), c.getInt(8), c.getLong(9)));
            }
        }
        return rules;
    }
}
