/*
 * Robolectric tests that start MainActivity on a 360 by 640 dp xhdpi screen with native graphics,
 * check the first screen and write it as PNG files under target. The first test starts without a
 * licence answer and expects two dialogs to be showing, titled from R.string.s_rodo_title and
 * R.string.l_unlicensed_dialog_title. The second goes through Launch.licensed and expects the main
 * screen. save draws the window, then each showing dialog as a white card stacked down the page.
 */
package eu.valriza.tools.networkauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user does and saves its window, with its dialogs, to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest
{
    @Test
    public void appStartsBehindConsentAndLicenceDialogs() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets 1.2 s of wall-clock time pass, then runs the tasks queued on the main looper before
        // anything is checked.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.findViewById(R.id.am_drawer_layout) instanceof DrawerLayout);
        String clock = ((TextView) activity.findViewById(R.id.am_tv_time)).getText().toString();
        // Two digits per field, for example "09:05:41". The message shows the actual text on
        // failure.
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d:\\d\\d"));

        List<String> titles = new ArrayList<>();
        // getShownDialogs also keeps dismissed dialogs, hence the isShowing test. A showing dialog
        // that is not an AlertDialog would fail the cast.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing()) titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.s_rodo_title)));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.l_unlicensed_dialog_title)));

        save(activity, "target/app-start.png");
    }

    @Test
    public void licensedStartShowsTheMainScreen() throws Exception
    {
        MainActivity activity = Launch.licensed();
        assertNotNull(activity.findViewById(R.id.fm_fl_start_stop_wifi));
        save(activity, "target/app-main.png");
    }

    /** Draws the activity's window and each dialog on top, centred, into a PNG. */
    static void save(MainActivity activity, String path) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup has already laid out: 720 by 1280 px at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Alpha 0x99, about 60 %, dims the window behind the dialogs.
        canvas.drawColor(0x99000000);
        Paint card = new Paint();
        card.setColor(Color.WHITE);
        // The first card starts a tenth of the way down, 128 px at 1280.
        int top = root.getHeight() / 10;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (!dialog.isShowing()) continue;
            View view = dialog.getWindow().getDecorView();
            // Each dialog is exactly 90 % of the window's width (648 of 720 px) and at most its
            // height.
            view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            // Laid out at the origin so getWidth and getHeight are set before they are used to
            // centre and paint the card.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            // Centres horizontally, (720 - 648) / 2 = 36 px in from the left.
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, top);
            canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), card);
            view.draw(canvas);
            canvas.restore();
            // The next card goes below this one with a gap of a twentieth of the height, 64 px.
            top += view.getHeight() + root.getHeight() / 20;
        }
        try (FileOutputStream out = new FileOutputStream(path))
        {
            // PNG is lossless, so the quality argument has no effect. The path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
