/*
 * Backs a grid of app items, each cell an image and a name string read from the item's resource
 * ids. getView reuses cells through a ViewHolder kept in the view's tag and writes the position
 * into the image's tag; if an item has no cached drawable it queues loadThumbnail on a one-thread
 * pool, which decodes a down-sampled bitmap with decodeWithRetry, caches it on the item and hands
 * it to an ImageHandler created on the thread that called getView. That handler shows the bitmap
 * only if the image's tag still holds its position, so a recycled cell is not given another row's
 * picture. A TouchListener on each image plays a press animation and reports short, still taps to
 * the callback handler as message 1 carrying the item.
 */
package eu.valriza.tools.networkauto.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valriza.tools.networkauto.R;
import eu.valriza.tools.networkauto.data.AppItem;
import eu.valriza.tools.networkauto.data.DecodedBitmap;
import eu.valriza.tools.networkauto.tools.TimeUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailAdapter extends BaseAdapter
{
    /**
     * Receives one message for each short tap on an image.
     */
    private Handler    callbackHandler = null;
    /**
     * While true, getView queues no new thumbnail loads; items already holding a drawable still
     * show it.
     */
    public boolean     loadingPaused   = false;
    private Context    context;
    private ArrayList<AppItem> items;
    private Resources  resources;
    /**
     * A single worker, so thumbnails decode one at a time in the order getView requests them.
     */
    private ThreadPoolExecutor loader;
    private LayoutInflater inflater;
    private int        layoutResId;
    /**
     * Tap limits used by TouchListener: release within 400 ms of the press, with less than 10 px
     * of movement on each axis.
     */
    private final int clickMaxDurationMs = 400;
    private final int clickSlop = 10;
    /**
     * Shared by every TouchListener of this adapter, so they hold the most recent press on any
     * cell.
     */
    private long lastTouchTime;
    PointF touchDownPoint = new PointF();
    //------------------------------------------------------------------------------
    /**
     * Holder
     */
    public class ViewHolder
    {
        public ImageView imageView;
        public TextView  nameView;
        public AppItem   item;
        public ViewHolder (
            ImageView imageView, 
            TextView  nameView,
            Boolean   def, 
            AppItem   item
        )
        {
            this.imageView = imageView;
            this.nameView  = nameView;
            // item is set only when the holder is created; getView reads the current item from
            // items instead.
            this.item      = item;
        }
    }    
    // handler for image loading thread
    public static class ImageHandler extends Handler 
    {
        private ImageView imageView;
        private int position = 0;
        /**
         * Created with Handler's no-argument constructor, so it delivers on the looper of the
         * creating thread, the one running getView.
         */
        public ImageHandler(int position, ImageView imageView) 
        { 
            this.position = position;
            this.imageView = imageView;
        }
        @Override
        public void handleMessage(Message msg) 
        {
            try
            {
                // The tag is the position getView last bound to this ImageView; if the view has
                // since been reused, the bitmap is dropped. Example: a handler made for position 4
                // whose view is now tagged 12 shows nothing.
                if ((Integer) imageView.getTag() != position)
                    return;
                // extract bitmap
                if (msg.obj != null)
                {
                    Bitmap bitmap = (Bitmap)msg.obj;
                    imageView.setImageBitmap(bitmap);
                }    
            }    
            catch(Exception ignored) {}
        }
    }    
    //------------------------------------------------------------------------------
    /**
     * constructor
     */
    public ThumbnailAdapter(Context context, int resource, ArrayList<AppItem> items, Handler handler)
    {
        this.context         = context;
        this.layoutResId     = resource;
        this.items           = items;
        this.resources       = context.getResources();
        this.callbackHandler = handler;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // thread pool executor
        int THREAD_POOL_SIZE = 1;
        loader = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        // The idle thread ends after a second, so an adapter that is no longer used leaves none.
        loader.setKeepAliveTime(1, TimeUnit.SECONDS);
        loader.allowCoreThreadTimeOut(true);
    }    
    //------------------------------------------------------------------------------
    /**
     * send a message to the callback handler
     */
    private void postMessage(int cmd, int item, int subItem, AppItem info)
    {
        // Only message 1 carries the item in obj; other codes send just the two ints.
        Message msg = callbackHandler.obtainMessage();
        msg.what = cmd;
        msg.arg1 = item;
        msg.arg2 = subItem;
        // only for items
        if (cmd == 1)
            msg.obj = info;
        // do not use handler.post
        callbackHandler.sendMessage(msg);
    }
    //------------------------------------------------------------------------------
    /**
     * Find the largest inSampleSize value that is a power of 2 and keeps both
     * half height and half width larger than the requested height and width.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 400 by 400 image with a 48 by 48 request has halves of 200; 200/1, 200/2 and
        // 200/4 are all above 48, so the value doubles to 8, where 200/8 = 25 stops the loop. An
        // image already within the request returns 1.
        int inSampleSize = 1; 
        if ((height > reqHeight) || (width > reqWidth)) 
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // calculate the largest inSampleSize value that is a power of 2 and keeps both
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth))
                inSampleSize *= 2;
        }
        return inSampleSize;
    }
    //------------------------------------------------------------------------------
    /**
     * decode bitmap with scaling by inSampleSize
     * Calculate an inSampleSize for use in a subsequent call to BitmapFactory
     * Decode bitmap with inSampleSize set
     * @return bitmap
     */
    public Bitmap decodeScaledBitmap(Resources res, int value, int sx, int sy, boolean scale)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, value, options);
        // S1 - calculate the inSampleSize
        options.inSampleSize = calculateInSampleSize(options, sx, sy);
        // S2 - decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes with the chosen sample size, so each side shrinks by about that
        // factor.
        Bitmap bitmap = BitmapFactory.decodeResource(res, value, options);
        // if bitmap!=null then do resampling
        if (bitmap != null)
        {
            // Exact scaling to sx by sy happens only when asked; decodeWithRetry never asks.
            if (scale)
                bitmap = Bitmap.createScaledBitmap(bitmap, sx, sy, false);
        }
        return bitmap;
    }
    //------------------------------------------------------------------------------
    /**
     * decode bitmap, retrying with a smaller size when memory runs out
     * 
     * @return bitmap
     */
    public DecodedBitmap decodeWithRetry(Resources res, int value, int inSampleSize, int sx, int sy, String category)
    {
        // Up to four attempts; after k out-of-memory failures the request is divided by
        // inSampleSize*2*k, so with inSampleSize 1 and a 48 px request the attempts ask for 48,
        // 24, 12 and then 8 px.
        int n = 4; // attempts left
        int k = 0; // failed attempts
        int currentSampleSize = inSampleSize;
        DecodedBitmap result = new DecodedBitmap(1, null);
        while (n > 0)
        {
            boolean again = false;
            try
            {
                if (result.bitmap == null)
                    result.bitmap = decodeScaledBitmap(res, value, (sx / currentSampleSize), (sy / currentSampleSize), false); // do not scale bitmap here - save memory!
                result.inSampleSize = currentSampleSize;
                // Success ends the loop; a null from the decoder also ends it, returning a null
                // bitmap.
                n = 0;
            }
            catch (OutOfMemoryError outOfMemoryError) 
            {
                // catch
                again = true;
                n--;
                k++;
                currentSampleSize = inSampleSize * 2 * k;
            }
            catch(Exception e) 
            {
                // retried with the same parameters
            }
            // process
            if (again)
            {        
                // Frees any bitmap still held before the next, smaller attempt.
                if (result.bitmap != null)
                {
                    result.bitmap.recycle();
                    result.bitmap = null;
                }    
            }    
        } // while
        // When all four attempts run out of memory, the returned bitmap is null.
        return result;
    }
    //------------------------------------------------------------------------------
    /**
     * load thumbnail of the item in the background
     */
    public void loadThumbnail(final int position, ImageView imageView, AppItem item)
    {
        // Made here on the getView thread and captured by the task, so the result is posted back
        // to that thread.
        final ImageHandler handler = new ImageHandler(position, imageView);
        final Runnable task = new Runnable()
        {
            public void run()
            {
                // reset last value
                Bitmap bitmap = null;
                try
                {
                    // width + height for items
                    int sx = resources.getDimensionPixelSize(R.dimen.bitmap_density_small_width);
                    int sy = resources.getDimensionPixelSize(R.dimen.bitmap_density_small_height);
                    // --------------------------------------------------------------------------
                    // SCALABLE
                    // --------------------------------------------------------------------------
                    // validate sizes
                    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    // sx/sy divided by density
                    sx = (sx / Math.max(1, (int)displayMetrics.density));
                    // Density is truncated to an int first, and a density below 1 counts as 1. For
                    // example, 96 px at density 2.625 is divided by 2, giving 48.
                    sy = (sy / Math.max(1, (int)displayMetrics.density));
                    // load adaptive
                    int inSampleSize = 1;
                    // S1 - do decode
                    DecodedBitmap model = decodeWithRetry(resources, item.imageResId, inSampleSize, sx, sy, "");
                    // S2 - asign bitmap value
                    bitmap = model.bitmap;
                    // add to item
                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    // Cached on the item from the worker thread, so later getView calls skip the
                    // load. A failed decode caches nothing, so the next getView tries again.
                    if (bitmap != null) item.drawable = drawable;
                }  
                catch(OutOfMemoryError om) {}
                catch(Exception e2) {}
                // process
                if (bitmap != null)
                {
                    // Only a decoded bitmap is posted; otherwise the image keeps whatever drawable
                    // getView set.
                    try
                    {
                        // show image
                        Message message = new Message();
                        message.obj = bitmap;
                        // handle bitmap in message loop thread
                        handler.sendMessage(message);
                    }    
                    catch(Exception e3) {}
                }    
            }                  
        };
        // Queued behind earlier loads; a cell scrolled away before its turn still decodes, and the
        // tag check in ImageHandler decides whether the result is shown.
        loader.execute(task);
    }
    //------------------------------------------------------------------------------
    // NECESSARY SUPERCLASS METHODS
    public int getCount() 
    {
        // The count follows the shared list; getItem and getItemId return fixed values, and taps
        // find their item through the view tag instead.
        return items.size();
    }
    public Object getItem(int position) 
    {
        return null;
    }
    public long getItemId(int position) 
    {
        return 0;
    }
    
    //------------------------------------------------------------------------------
    /**
     * touch listener for item images: animates and reports short taps
     */
    public class TouchListener implements View.OnTouchListener 
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) 
        {
            try 
            {
                PointF point = new PointF(event.getX(), event.getY());
                int action = event.getAction();
                switch (action) 
                {
                    // A press records time and point in the adapter fields and restarts the press
                    // animation.
                    case MotionEvent.ACTION_DOWN:
                        // new
                        lastTouchTime = TimeUtils.now();
                        touchDownPoint.set(point);
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_item_grid_down);
                        if (view != null)
                        {
                            try
                            {
                                view.clearAnimation();
                            }    
                            catch(Exception e3) {}  
                        }    
                        view.startAnimation(animation);
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        // Example: a release after 150 ms that moved 4 px right and 2 px down is a
                        // tap; one after 500 ms, or with 12 px of movement, is not.
                        long timeDelta = TimeUtils.now() - lastTouchTime;
                        int deltaX = (int) Math.abs(point.x -  touchDownPoint.x);
                        int deltaY = (int) Math.abs(point.y -  touchDownPoint.y);
                        // clear
                        if (view != null)
                        {
                            try
                            {
                                view.clearAnimation();
                            }    
                            catch(Exception e2) {}  
                        }    
                        // check
                        if (timeDelta < clickMaxDurationMs && deltaX < clickSlop && deltaY < clickSlop) 
                        {
                            // performClick runs any click listener on the image before the tap is
                            // reported; the position comes from the tag that getView set.
                            view.performClick();
                          int position = (Integer) view.getTag();
                          AppItem item = items.get(position);
                          postMessage(1, position, 0, item);
                      }    
                      break;
                    // A cancelled gesture only clears the animation and reports nothing.
                    case MotionEvent.ACTION_CANCEL:
                        if (view != null)
                        {
                            try
                            {
                                view.clearAnimation();
                            }    
                            catch(Exception e1) {}  
                        }   
                        break;
                } 
            }    
            catch(Exception e) {}
          // Returning false lets the view's own touch handling run as well.
          return false;
        }
    } // TouchListener    
    
    //------------------------------------------------------------------------------
    /**
     * get view element
     */
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder = null;
        View view = convertView;
        // Prepare the grid item View
        AppItem    item      = null;
        ImageView  imageView = null;
        TextView   nameView  = null;
        // button
        boolean secured = false;
        try
        {
            // view holder
            holder = (view != null) ? ((ViewHolder)view.getTag()) : null;
            // obtain appropriate data
            item = items.get(position);
            // place into cache
            if (holder == null)
            {
                // main view
                view = inflater.inflate(layoutResId, null);
                // item data
                imageView = (ImageView)view.findViewById(R.id.i_igv_iv_imageview);
                // Tags hold the position so ImageHandler and TouchListener can tell which item the
                // view currently shows.
                imageView.setTag(position);
                nameView = (TextView)view.findViewById(R.id.i_igv_tv_name);
                nameView.setTag(position);
                // create holder
                holder = new ViewHolder(
                    imageView,
                    nameView,
                    secured,
                    item
                );
                // set holder
                view.setTag(holder);
            }
            else
            {    
                // get views from cache
                imageView = holder.imageView;
                nameView = holder.nameView;
            }    
            // load thumbnail
            if ((item.drawable == null) && (!loadingPaused))
            {
                try
                {
                    // Called on every bind while the item has no drawable, so one item can be
                    // queued again before its first load sets the drawable.
                    loadThumbnail(position, holder.imageView, item);
                }
                catch(OutOfMemoryError ml1) {}
                catch(Exception e) {}
            }
            // imageview
            holder.imageView.setTag(position);
            // A null drawable clears the picture left in a recycled cell until the loaded bitmap
            // arrives.
            holder.imageView.setImageDrawable(item.drawable);
            // A new listener on each bind replaces the previous one.
            holder.imageView.setOnTouchListener(new TouchListener());
            // name
            holder.nameView.setTag(position);
            // The name is read from its string resource on each bind.
            holder.nameView.setText(context.getResources().getString(item.nameResId));
        }
        catch(OutOfMemoryError e)
        {    
            // Errors are printed and the view as it stands is still returned.
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return view;
    }
    //------------------------------------------------------------------------------
}// ThumbnailAdapter
