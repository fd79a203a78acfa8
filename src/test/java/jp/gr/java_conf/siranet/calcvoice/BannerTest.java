/*
 * Robolectric tests for MainActivity's ad banner and the ad-tap counter in CustomRelativeLayout,
 * whose state is kept in the "DataSave" preferences. The banner tests check that the container
 * holds exactly one AdView and that both views have the expected pixel size for the window. The
 * tap test sends six real taps through the window and checks that a further DOWN is intercepted.
 * It then checks that pausing saves today's date and the count, that a new activity on the same
 * day still blocks, and that an older stored date starts the count again.
 */
package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static boolean tap(CustomRelativeLayout l, int action) {
        // Returns whether the layout intercepts the event; true means the touch is kept from the
        // children, including the banner.
        return l.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private void assertBanner(int width, int height) {
        ViewGroup container = start().findViewById(R.id.ad_view_container);
        assertEquals(1, container.getChildCount());
        View ad = container.getChildAt(0);
        assertTrue(ad instanceof AdView);
        assertEquals(width, container.getWidth());
        assertEquals(height, container.getHeight());
        assertEquals(width, ad.getWidth());
        assertEquals(height, ad.getHeight());
    }

    @Test
    public void bannerLoadsAtWindowWidthAfterConsent() {
        // At Robolectric's default screen of 320 dp at density 1, the banner is 320 by 50 pixels.
        assertBanner(320, 50);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-xhdpi")
    public void wideWindowGetsLeaderboardHeight() {
        // At 800 dp wide and density 2 the width is 1600 px; the 180 px height is 90 dp.
        assertBanner(1600, 180);
    }

    @Test
    public void tapsPastThresholdAreBlockedAndCountIsKeptForTheDay() {
        // The controller is kept so that pause can be called later, which is when the count and
        // date are saved.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        CustomRelativeLayout layout = ctl.get().findViewById(R.id.main_layout);
        View banner = ctl.get().findViewById(R.id.ad_view_container);
        int[] xy = new int[2];
        // Window coordinates let the DOWN at +5 pixels land inside the banner when dispatched from
        // the decor view.
        banner.getLocationInWindow(xy);
        for (int i = 1; i <= 6; i++) {
            // A real tap on the banner passes through the window and counts once.
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0] + 5, xy[1] + 5, 0);
            ctl.get().getWindow().getDecorView().dispatchTouchEvent(down);
            assertEquals(i, layout.getTouchNum());
        }
        // Past the count, a MOVE is still not intercepted; only the DOWN below is blocked, and it
        // is counted as the seventh.
        assertFalse(tap(layout, MotionEvent.ACTION_MOVE));
        assertTrue(tap(layout, MotionEvent.ACTION_DOWN));
        ctl.pause();
        // Formatted with Locale.US so the digits match the stored yyyyMMdd string.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        assertEquals(today, prefs().getString("adTouchLastDate", null));
        assertEquals(7, prefs().getInt("adTouchNum", 0));

        // touchNum is static; zeroing it proves that the new activity reloads the blocking count
        // from preferences rather than keeping it in memory.
        CustomRelativeLayout.touchNum = 0;
        assertTrue(tap(start().findViewById(R.id.main_layout), MotionEvent.ACTION_DOWN));

        // commit writes synchronously, so the next activity reads the old date.
        prefs().edit().putString("adTouchLastDate", "20180101").commit();
        layout = start().findViewById(R.id.main_layout);
        assertFalse(tap(layout, MotionEvent.ACTION_DOWN));
        // With a different stored date the count starts over: this DOWN passes and is counted as
        // 1.
        assertEquals(1, layout.getTouchNum());
    }
}
