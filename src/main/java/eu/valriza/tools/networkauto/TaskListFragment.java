/*
 * Shows the saved automation rules in a list with a filter box, a header row of buttons and an add
 * button, and passes user choices up to the hosting screen as messages on the handler given to the
 * constructor. bindViews, called from onCreateView, looks up the views, adds the list header and
 * calls setupListeners, which wires every control and does the first reloadItems and bindAdapter.
 * reloadItems fills the shared items list from the repository, filtered by filterText, then sorts
 * it and renumbers ordinals; bindAdapter then wraps that same list in a new adapter. Row state
 * changes come back from the adapter through callbackHandler, which saves the rule and notifies
 * the parent.
 */
package eu.valriza.tools.networkauto;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.valriza.tools.networkauto.adapter.NetworkMonitor;
import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.RuleRepository;
import eu.valriza.tools.networkauto.tools.TMApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TaskListFragment extends Fragment 
{
    /**
     * Working copy of the rules on screen; the adapter is built over this same list, so
     * reloadItems must finish before bindAdapter, and list positions are one higher than indexes
     * here because of the header row.
     */
    private ArrayList<AutoRule> items = new ArrayList<AutoRule>();
    /**
     * Kept upper-cased in the default locale so reloadItems can match it against upper-cased
     * names; an empty string means no filtering.
     */
    private String             filterText      = "";
    private String             sortOrderCode   = "01";
    /**
     * bindAdapter restores this position only when it is above zero; the sort buttons reset it to
     * -1 so the rebound list starts at the top.
     */
    private int                selectedPosition = -1;
    /**
     * While true the search TextWatcher returns at once; setupListeners holds it true during its
     * initial setup and clears it at the end.
     */
    private boolean            updatingSearch  = false;
    /**
     * Selects which field the filter tests; only "02" is handled and it tests the rule name, so
     * with any other value the name stays empty and a non-empty filter keeps no rule.
     */
    private String             searchMode      = "02";
    private ListView           listView        = null; 
    private EditText           searchEdit      = null;
    private ImageButton        resetButton     = null;
    private TextView           infoText        = null;
    private Button             searchByDataButton = null;
    private Button             sortByNameButton    = null; 
    private Button             sortByDataButton    = null; 
    private Button             sortByActiveButton  = null; 
    private FloatingActionButton addButton          = null;
    /**
     * Replaced by a new instance on every bindAdapter call.
     */
    private NetworkMonitor     adapter         = null;
    AppSettings                settings        = null;
    /**
     * Receives every message this fragment posts; it stays null when the no-argument constructor
     * is used.
     */
    private Handler            parentHandler;
    /**
     * Passed to the adapter so row changes come back here; a Handler built with only a callback
     * runs on the looper of the thread that creates it.
     */
    Handler   callbackHandler = new Handler(new ItemUpdateCallback());
    class ItemUpdateCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg) 
        {
            int flag = -1;
            // Only message 14 is handled: arg1 carries the new state, 0 for inactive and any other
            // value for active, and obj carries the rule id as a boxed long. For example arg1 = 1
            // with obj = 7L marks rule 7 active, saves it to the database, updates the adapter's
            // copy and posts 15 to the parent.
            if (msg.what == 14) 
            {
                flag   = msg.arg1;
                long id = 0L;
                if (msg.obj != null)
                    id = (long)msg.obj;
                // A missing obj leaves id at 0, and any id of zero or less makes no change.
                if (id > 0)
                {
                    AutoRule rule = findItemById(id);
                    if (flag == 0)
                        rule.setActive(false);
                    else
                        rule.setActive(true);
                    application.getDatabase().updateRule(rule);
                    adapter.setItemActive(rule.getId(), rule.isActive());
                    adapter.notifyDataSetChanged();
                    postMessage(15, null);
                }
            }    
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    };
    // app
    private TMApplication application;
    //-----------------------------------------------------------------
    @SuppressLint("ValidFragment")
    public TaskListFragment(Handler handler)
    {
        this.parentHandler = handler;
    }
    //-----------------------------------------------------------------
    public TaskListFragment() {}
    //-----------------------------------------------------------------
    private void postMessage(int cmd, Object object)
    {
        try
        {
            // Any failure here, including a null parentHandler, is caught and the message is
            // simply not sent; arg1 and arg2 are always zero.
            Message msg = parentHandler.obtainMessage();
            msg.what = cmd;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj  = object;
            parentHandler.sendMessage(msg);
        }
        catch(Exception ignored) {}
    }
    //-----------------------------------------------------------------
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // action
        try
        {
            // The click position counts the header row, so getItemAt shifts it by one; a position
            // that maps to no rule posts null.
            AutoRule rule = getItemAt(position);
            postMessage(10, rule);
        }    
        catch(Exception ignored) {}
    }
    //-----------------------------------------------------------------
    private void attachListeners(ListView list)
    {
        // Shows the add button when the list comes to rest and hides it while the list moves.
        list.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
                switch (scrollState) 
                {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        addButton.show();
                        break;
                    // Every state other than idle, whether touch scrolling or fling, is treated as
                    // scrolling. hide() is only called while the button is shown.
                    default:
                        if (addButton.isShown())
                            addButton.hide();
                }    
            }
        });
        // These setters replace earlier listeners, so calling attachListeners again from
        // bindAdapter does not stack them.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                try
                {
                    handleItemClick(parent ,view, position, id);
                }    
                catch(Exception ignored) {}
            }
        });
    }    
    //-----------------------------------------------------------------
    private void reloadItems(boolean reload) 
    {
        try
        {
            List<AutoRule> list = RuleRepository.findAll(application);
            // A null result from the repository leaves the current list as it is, without
            // re-sorting.
            if (list == null)
                return;
            // get filtered
            if ((items.size() == 0) || (reload))
            {
                // The list is rebuilt only when reload is true or it is empty; with reload false
                // and rules already present, the old entries are kept and only re-sorted and
                // renumbered below.
                items.clear();
                // Same default locale that upper-cases filterText in the search watcher, so both
                // sides of contains are cased alike.
                Locale locale = Locale.getDefault();
                for (int i = 0; i < list.size(); i++)
                {
                    try
                    {
                        // A failure while reading one rule skips only that rule.
                        AutoRule item = list.get(i);
                        // SEARCH
                        String name = "";
                        // With an empty filter, process stays true and every rule is kept. Each
                        // kept rule is added as a new AutoRule copied field by field from its
                        // getters.
                        boolean process = true;
                        // Example: filter "WI" against the name "Home wifi" tests "HOME WIFI" and
                        // keeps the rule; against "Office" it drops it.
                        if (!filterText.equals(""))
                        {
                            // depend on search mode
                            if (searchMode.equals("02"))
                                name = item.getName(); 
                            name = name.toUpperCase(locale);
                            process = name.contains(filterText);
                        }    
                        // PROCESS
                        if (process)
                        {
                            // add item
                            items.add(new AutoRule(
                                item.getId(), 
                                item.getName(), 
                                item.getCreated(), 
                                item.getType(), 
                                item.getOrdinal(), 
                                item.getDateTime(), 
                                item.isActive(), 
                                item.getParams(), 
                                item.getDays(), 
                                item.getLastRun() 
                            ));
                        }    
                    }
                    catch(Exception ignored) {}
                }
            }
            // sorting
            Locale plLocale = new Locale("pl", "PL");
            // compareItems returns baseResult, declared as 0, for every pair, and Collections.sort
            // is stable, so rules keep the order the loop produced.
            Collections.sort(items, new ItemComparator(plLocale, sortOrderCode));
            // post process
            for (int i = 0; i < items.size(); i++)
            {
                AutoRule item = items.get(i);
                // Ordinals are 1-based and follow the sorted order: three rules get 1, 2 and 3.
                item.setOrdinal(i + 1);
            }    
        }    
        catch(Exception ignored) {}
    }
    //-----------------------------------------------------------------
    public AutoRule findItemById(long id)
    {
        // Linear search of the rules currently listed; item is reset to null after each miss, so
        // the result is null when no listed rule has that id.
        AutoRule item = null;
        try
        {
            for (int i = 0; i < items.size();i++)
            {
                item = items.get(i);
                if (item.getId() == id)
                    break;
                item = null;
            }    
        }
        catch(Exception ignored) {}
        return item;
    }    
    //-----------------------------------------------------------------
    private void bindAdapter()
    {
        try
        {
            // The adapter gets the items list itself and callbackHandler, so toggles in a row
            // arrive at ItemUpdateCallback.
            adapter = new NetworkMonitor(getActivity().getApplicationContext(), R.layout.item_tasks_list, items, callbackHandler);
            listView.setAdapter(adapter);
            attachListeners(listView);
            // post process
            infoText.setText(AppUtils.formatInt(items.size()));
            // selection
            if ((items.size() > 0) && (selectedPosition > 0))
                listView.setSelection(selectedPosition);
            onListBound();
        }    
        catch(Exception ignored) {}
    }
    //-----------------------------------------------------------------
    private void onFilterChanged()
    {
    }
    //-----------------------------------------------------------------
    private void onListBound()
    {
    }
    //-----------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflated without attaching to container, as a fragment's root view must be; bindViews
        // then wires it.
        View view = inflater.inflate(R.layout.fragment_tasks_list, container, false); 
        bindViews(view, savedInstanceState);
        return view;
    }
    //-----------------------------------------------------------------
    protected void resetSearch() 
    {
    }
    //-----------------------------------------------------------------
    protected void setupListeners() 
    {
        try
        {
            // reset search
            resetSearch();
            // search
            updatingSearch = true;
            // Restores the previous filter into the box before the watcher is attached.
            searchEdit.setText(filterText);
            searchEdit.addTextChangedListener(new TextWatcher() 
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged( Editable e ) 
                {
                    try
                    {
                        // ignore
                        if (updatingSearch)
                            return;
                        // Each edit upper-cases the whole text into filterText, then rebuilds and
                        // rebinds the list, so filtering follows every keystroke.
                        filterText = searchEdit.getText().toString().toUpperCase(Locale.getDefault());
                        reloadItems(true);
                        bindAdapter();
                    }    
                    catch(Exception ignored) {}
                } 
            });
            searchByDataButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Switches to name matching and refilters with the current text.
                    searchMode = "02";
                    reloadItems(true);
                    bindAdapter();
                    onFilterChanged();
                }
            });
            // reset button
            resetButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Clearing the text fires the watcher, which empties filterText and reloads
                    // the full list.
                    searchEdit.setText("");
                }
            });
            // sorting
            sortByNameButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Resets the kept position so the rebound list starts at the top, then
                    // rebuilds and re-sorts.
                    selectedPosition = -1;
                    // reload
                    reloadItems(true);
                    bindAdapter();
                }
            });
            sortByDataButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Same steps as the name button: position reset, rebuild, rebind.
                    selectedPosition = -1;
                    // reload
                    reloadItems(true);
                    bindAdapter();
                }
            });
            // buttons
            addButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Notifies the parent with message 13 and no object.
                    postMessage(13, null);
                }
            });
            // bind
            attachListeners(listView);
            // With reload false the list is rebuilt only when items is empty, so rules kept by
            // this fragment instance from an earlier view are reused.
            reloadItems(false);
            bindAdapter();
            // cleanup
            onFilterChanged();
            updatingSearch = false;
        }    
        catch(Exception e) {}
    }
    //-----------------------------------------------------------------
    protected void bindViews(View view, Bundle savedInstanceState) 
    {
        try
        {
            // app
            application     = (TMApplication)getActivity().getApplication();
            settings        = new AppSettings(getActivity().getApplicationContext());
            // list view
            listView        = (ListView) view.findViewById(R.id.ftl_lv_tasks_list);
            // search
            searchEdit      = (EditText) view.findViewById(R.id.ftl_et_names_servcice);
            resetButton     = (ImageButton) view.findViewById(R.id.ftl_ib_reset);
            // info
            infoText        = (TextView)view.findViewById(R.id.ftl_tv_info_data);
            searchByDataButton = (Button)view.findViewById(R.id.ftl_btn_search_by_data);
            // sort
            final View header = View.inflate(getActivity(), R.layout.item_tasks_list_header, null);
            // Added as a non-selectable header before bindAdapter sets the adapter; from here on
            // every adapter position is one past its index in items.
            listView.addHeaderView(header, null, false);
            sortByNameButton    = (Button) view.findViewById(R.id.itlh_btn_Name); 
            sortByDataButton    = (Button) view.findViewById(R.id.itlh_btn_Data); 
            sortByActiveButton  = (Button) view.findViewById(R.id.itlh_btn_Active);
            // add button
            addButton       = (FloatingActionButton)view.findViewById(R.id.ftl_fab_button);
            // setupListeners uses every view found above, so it has to run last.
            setupListeners();
            // register the list for its context menu
            registerForContextMenu(listView);
        }    
        catch(Exception ignored) {}
    }
    //-----------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) 
    {
        // Any exception, such as menu info of another type or no rule at the position, turns the
        // result into false.
        boolean result = true;
        // process
        try
        {
            // Data
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            // Position
            AutoRule rule = getItemAt(info.position); 
            // flags
            switch (menuItem.getItemId()) 
            { 
                // Ids 1 and 2 are the entries added in onCreateContextMenu; id 1 posts the same
                // message as a row click, id 2 posts 12 with the rule.
                case 1: 
                    postMessage(10, rule);
                    break;
                case 2:
                    postMessage(12, rule);
                    break;
                default:
                    result = super.onContextItemSelected(menuItem); 
            }   
        }    
        catch(Exception e) { result = false; }
        return result;
    }    
    //-----------------------------------------------------------------
    public AutoRule getItemAt(int position) 
    {
        AutoRule item = null;
        try
        {
            // the list header takes the first position
            item = items.get(position - 1);
        }    
        catch(Exception ignored) {}
        // Example: position 3 gives items index 2; position 0, the header, gives index -1, which
        // throws and returns null, as does any position past the end.
        return item;
    }
    //-----------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
    }
    //-----------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
    }
    //-----------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String name = getResources().getString(R.string.s_tasks);
            // For the header row getItemAt returns null, the call throws before any entry is
            // added, and the menu stays empty.
            String item = getItemAt(info.position).getName(); 
            menu.add(0, 1, 0, getResources().getString(R.string.d_edit));
            menu.add(0, 2, 0, getResources().getString(R.string.d_delete));
            // The title is the tasks label followed by the rule name in single quotes.
            menu.setHeaderTitle((name + " '" + item + "'"));
        }    
        catch(Exception ignored) {}
    }
    //-----------------------------------------------------------------
    @Override
    public void onStop() 
    {
        super.onStop();
    }
    //-----------------------------------------------------------------
    // COMPARATOR
    public class ItemComparator implements Comparator
    {
        // variables
        Locale locale = null;
        String sortOrder = "01";
        int baseResult = 0;
        public ItemComparator(Locale locale, String sortOrder)
        {
            this.locale = locale;
            this.sortOrder = sortOrder;
        }        
        public int compareItems(AutoRule lhs, AutoRule rhs) 
        {
            // baseResult is 0 and nothing here changes it, so every pair of rules compares equal.
            return baseResult;
        }
        @Override
        public int compare(Object lhs, Object rhs) 
        {
            // Raw Comparator: the casts rely on items holding only AutoRule objects.
            return compareItems((AutoRule)lhs, (AutoRule)rhs);
        }
    } // ItemComparator    
    //-----------------------------------------------------------------
}
