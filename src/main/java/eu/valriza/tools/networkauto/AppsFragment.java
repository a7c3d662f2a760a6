/*
 * Shows a two-column grid of promoted apps described by a typed-array resource. onCreateView
 * inflates the layout, and initViews fills items once through loadAppData and loadAppResources,
 * then setupGrid binds a ThumbnailAdapter that posts taps to handler. AppClickCallback opens the
 * store link of the tapped item and records the tap time in AppSettings. A scroll listener pauses
 * thumbnail loading while the grid moves and loads missing thumbnails for visible cells once it
 * stops.
 */
package eu.valriza.tools.networkauto;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import eu.valriza.tools.networkauto.adapter.ThumbnailAdapter;
import eu.valriza.tools.networkauto.data.AppItem;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.TimeUtils;

public class AppsFragment extends Fragment
{
   	private GridView gridView;
    /**
     * Kept across view recreation for as long as this fragment instance lives, so initViews
     * reloads only when it is empty.
     */
    private ArrayList<AppItem> items = new ArrayList<>();

    /**
     * Acts only on what == 1 carrying an AppItem; other messages are ignored but still reported as
     * handled.
     */
    class AppClickCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message message)
        {
            if (message.what == 1)
            {
                if (message.obj != null)
                {
                    AppItem ai = (AppItem) message.obj;
                    // URL is the concatenation of two string resources: a shared prefix and the
                    // item's package-name resource.
                    String linkToBrowser = getResources().getString(R.string.tf_www_play_google_com) + getResources().getString(ai.packageNameResId);
                    AppUtils.openUrl(getActivity().getApplicationContext(), linkToBrowser);
                    // mark time when display link to MARKET with partner App
                    AppSettings settings = new AppSettings(getActivity().getApplicationContext());
                    // Stores the time of this tap in the same time base as TimeUtils.now.
                    settings.putLong(AppSettings.KEY_PROMO_LINK_TIME, TimeUtils.now());
                }
            }
            // Returning true tells the Handler the message was consumed.
            return true;
        }
    }

    private ThumbnailAdapter adapter = null;

    /**
     * One row per app as returned by loadAppResources; null when loading failed.
     */
    private int[][] appResources;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the fragment, so
     * callbacks run on that thread.
     */
    Handler handler = new Handler(new AppClickCallback());

    private void attachScrollListener(GridView view)
    {
        view.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                try
                {
                    // Reads the adapter from the grid rather than the field; a missing adapter
                    // throws and is swallowed.
                    ThumbnailAdapter adapter = (ThumbnailAdapter) gridView.getAdapter();
                    // Touch scrolling and flinging both pause loading; only the idle state resumes
                    // it.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        adapter.loadingPaused = true;
                    }
                    else
                    {
                        adapter.loadingPaused = false;
                        // getChildCount counts only the cells on screen, and the index i passed to
                        // loadThumbnail counts from the first visible cell.
                        int visibleCount = view.getChildCount();
                        for (int i = 0; i < visibleCount; ++i)
                        {
                            ThumbnailAdapter.ViewHolder holder = (ThumbnailAdapter.ViewHolder)
                                    view.getChildAt(i).getTag();
                            if (holder != null)
                            {
                                ImageView imageView = holder.imageView;
                                // Cells that already have a drawable are skipped.
                                if (holder.item.drawable == null)
                                {
                                    adapter.loadThumbnail(i, imageView, holder.item);
                                }
                            }
                        }
                        // Rebinds the cells so newly loaded thumbnails are drawn.
                        adapter.notifyDataSetChanged();
                    }

                }
                catch (Exception ex)
                {
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {

            }
        });
    }

    /**
     * Rebuilds items from the resource, passing the four row values in order with a null drawable
     * so thumbnails load later. If loadAppResources returns null, reading its length throws here,
     * initViews catches it, and items stays empty.
     */
    private void loadAppData()
    {
        items.clear();
        appResources = loadAppResources(getActivity().getApplicationContext(), R.array.array_apps2);

        int cnt = appResources.length;
        for (int i = 0; i < cnt; i++)
        {
            items.add(new AppItem(appResources[i][0], appResources[i][1], appResources[i][2], appResources[i][3], null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_apps, container, false);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hook for subclasses, called from onStop() after super.onStop().
     */
    protected void onStopCleanup() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The subclass hook runs after the framework stop.
        onStopCleanup();
    }

    /**
     * Each entry of the outer typed array is itself a typed array read as {int, resource id,
     * resource id, resource id}; missing values read as 0. An outer array of 3 entries gives
     * int[3][4]. Returns null for resourceId <= 0 or on any exception.
     */
    public static int[][] loadAppResources(Context context, int resourceId)
    {
        int[][] result = null;
        try
        {
            if (resourceId <= 0) return result;
            Resources res = context.getResources();
            TypedArray array = res.obtainTypedArray(resourceId);
            int n = array.length();
            // The result is assigned before the loop, so an exception inside it returns this array
            // with later rows left as zeros and the outer array not recycled.
            result = new int[n][4];
            for (int i = 0; i < n; ++i)
            {
                // A row id of 0 throws when obtained, ending the loop through the catch.
                TypedArray row = res.obtainTypedArray(array.getResourceId(i, 0));
                result[i][0] = row.getInt(0, 0);
                result[i][1] = row.getResourceId(1, 0);
                result[i][2] = row.getResourceId(2, 0);
                result[i][3] = row.getResourceId(3, 0);
                row.recycle();
            }
            array.recycle();
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Empty hook that setupGrid calls before the adapter is built, letting subclasses adjust
     * items.
     */
    protected void initItems() {

    }

    protected void setupGrid()
    {
        try
        {
            initItems();
            // The adapter holds the same items list and the handler, so taps in a cell arrive at
            // AppClickCallback.
            adapter = new ThumbnailAdapter(getActivity().getApplicationContext(), R.layout.item_gridview_promoting, items, handler);
            gridView.setAdapter(adapter);
            // 8 dp converted to pixels for padding and both spacings; at density 2.0 this gives
            // 16.0, cast to 16 px.
            final float pxGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, getResources().getDisplayMetrics()); // 8 dp
            gridView.setNumColumns(2);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setPadding((int) pxGap, (int) pxGap, (int) pxGap, (int) pxGap);
            gridView.setHorizontalSpacing((int) pxGap);
            gridView.setVerticalSpacing((int) pxGap);
            // Starts the grid at position 1 rather than the first item.
            gridView.setSelection(1);
            attachScrollListener(gridView);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Any failure, including a null result from loadAppData, is swallowed, which can leave the
     * grid without an adapter.
     */
    protected void initViews(final View v, final Bundle savedInstanceState)
    {
        try
        {
            gridView = (GridView) v.findViewById(R.id.amfa_gv_main);
            if (items.size() == 0)
            {
                loadAppData();
            }
            setupGrid();
        }
        catch(Exception ex)
        {
        }
    }
}
