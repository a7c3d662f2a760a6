/*
 * Binds AutoRule rows for a list. The constructor turns a resource table into a type-to-title
 * lookup, and getView fills a new or recycled row from the rule at each position. The active box
 * reports clicks to the handler without changing the rule, and setItemActive changes held rules by
 * id.
 */
package eu.valriza.tools.networkauto.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.valriza.tools.networkauto.AppsFragment;
import eu.valriza.tools.networkauto.R;
import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.tools.TimeUtils;

import java.util.ArrayList;

/**
 * The rule list's adapter. Each row shows the ordinal, name, type title and time of a rule and an
 * active box; switching the box sends message 14 to the handler with arg1 1 (on) or 0 (off) and
 * the rule id as a Long in obj.
 */
public class NetworkMonitor extends ArrayAdapter<AutoRule>
{
    private final int layout;
    private final Handler handler;
    private final SparseIntArray typeTitles = new SparseIntArray();

    public NetworkMonitor(Context context, int layout, ArrayList<AutoRule> items, Handler handler)
    {
        super(context, layout, items);
        this.layout = layout;
        this.handler = handler;
        for (int[] row : AppsFragment.loadAppResources(context, R.array.db_array_tasks))
        {
            // Column 0 is the type and column 3 its title resource; a repeated type keeps the last
            // row.
            typeTitles.put(row[0], row[3]);
        }
    }

    public void setItemActive(long id, boolean active)
    {
        for (int i = 0; i < getCount(); i++)
        {
            // Every item with that id changes, not just the first; rows show the new flag when
            // getView next binds them.
            if (getItem(i).getId() == id) getItem(i).setActive(active);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        final AutoRule rule = getItem(position);

        ((TextView) view.findViewById(R.id.itl_tv_ordinal)).setText(Integer.toString(rule.getOrdinal()));
        ((TextView) view.findViewById(R.id.itl_tv_name)).setText(rule.getName());
        // SparseIntArray gives 0 for a type not in the table, so the text is cleared rather than
        // calling getString with an invalid id.
        int title = typeTitles.get(rule.getType());
        ((TextView) view.findViewById(R.id.itl_tv_type)).setText(title != 0 ? getContext().getString(title) : "");
        String time = "";
        // Types 5 and 6 show date and time, and 7 to 10 only the time of day; other types keep the
        // empty default, which also clears a recycled row.
        if (rule.getType() == 5 || rule.getType() == 6) time = TimeUtils.formatMillis(rule.getDateTime(), "dd-MM-yyyy HH:mm");
        if (rule.getType() >= 7 && rule.getType() <= 10) time = TimeUtils.formatMillis(rule.getDateTime(), "HH:mm");
        ((TextView) view.findViewById(R.id.itl_tv_time)).setText(time);

        final CheckBox active = (CheckBox) view.findViewById(R.id.itl_cb_active);
        active.setChecked(rule.isActive());
        // Set on every bind so a recycled box reports the rule now shown, not the one it was first
        // bound to.
        active.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The box has already toggled when onClick runs, so isChecked is the new state:
                // ticking it sends arg1 1.
                handler.sendMessage(handler.obtainMessage(14, active.isChecked() ? 1 : 0, 0, Long.valueOf(rule.getId())));
            }
        });
        return view;
    }
}
