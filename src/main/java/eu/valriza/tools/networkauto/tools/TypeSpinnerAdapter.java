/*
 * Backs a Spinner with (value, text) items whose positions the caller chooses, and the constructor
 * installs the adapter on the spinner at once. Each item sits both in the items array, at the
 * caller's position, and in the adapter's own list, which the spinner draws. Selection by value
 * and reading the selection both map the spinner position onto the array, so the two line up only
 * when every position up to count is filled.
 */
package eu.valriza.tools.networkauto.tools;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Spinner adapter of (value, text) items at fixed positions; it sets itself on its spinner.
 */
public class TypeSpinnerAdapter extends ArrayAdapter<TypeSpinnerAdapter.TypeItem>
{
    private final Spinner spinner;
    private final TypeItem[] items;

    public TypeSpinnerAdapter(Context context, Spinner spinner, int count)
    {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner = spinner;
        // count fixes the slots, so addItem with a position of count or more throws
        // ArrayIndexOutOfBoundsException.
        this.items = new TypeItem[count];
        spinner.setAdapter(this);
    }

    public void addItem(int position, String value, String text)
    {
        items[position] = new TypeItem(value, text);
        // Math.min keeps the insert index inside the list. For example, adding positions 2, 0, 1
        // to an empty adapter inserts at 0, 0 and 1, which ends as p0, p1, p2.
        insert(items[position], Math.min(position, getCount()));
    }

    public TypeItem[] getItems()
    {
        return items;
    }

    public void selectValue(int value)
    {
        selectLongValue(value);
    }

    /** Selects the item of this value; nothing changes when there is none. */
    public void selectLongValue(long value)
    {
        // The first matching slot wins, and empty slots are skipped.
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] != null && AppUtils.stringToLong(items[i].getValue()) == value)
            {
                spinner.setSelection(i);
                return;
            }
        }
    }

    private TypeItem selected()
    {
        int position = spinner.getSelectedItemPosition();
        // With no selection (position -1) or an empty slot, this falls back to value "0" and empty
        // text, so the getters never see a null item.
        return (position >= 0 && position < items.length && items[position] != null) ? items[position] : new TypeItem("0", "");
    }

    public String getSelectedValue()
    {
        return selected().getValue();
    }

    public String getSelectedText()
    {
        return selected().text;
    }

    public static class TypeItem
    {
        private final String value;
        private final String text;

        public TypeItem(String value, String text)
        {
            this.value = value;
            this.text = text;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * ArrayAdapter shows each item's toString in the spinner, so rows display the text, not
         * the value.
         */
        @Override
        public String toString()
        {
            return text;
        }
    }
}
