/*
 * Robolectric tests that show a small dialog, attach an OutsideTouchListener with an 8-pixel
 * padding rect to its decor view, and feed it synthetic touches. Touch points are placed from the
 * content view's bounds shifted by the padding's left and top. One test checks that a press just
 * outside the content leaves the dialog open on DOWN and dismisses it on UP. The other checks that
 * the listener declines touches inside the content and that the dialog stays shown.
 */
package app.dialog.touch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OutsideTouchListenerTest {
    private Dialog dialog;
    private View decor;
    private View content;
    private final Rect padding = new Rect(8, 8, 8, 8);

    private void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity), new ViewGroup.LayoutParams(100, 50));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Runs posted main-thread work so the content view has real bounds before they are read
        // below.
        ShadowLooper.idleMainLooper();
        decor = dialog.getWindow().getDecorView();
        content = decor.findViewById(android.R.id.content);
        decor.setOnTouchListener(new OutsideTouchListener(dialog, padding));
    }

    private static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void touchOutsideContentClosesDialog() {
        show();
        // Two pixels right of the content's right edge; with content at left 0 and width 100 this
        // is x = 8 + 0 + 100 + 2 = 110.
        float x = padding.left + content.getLeft() + content.getWidth() + 2;
        float y = padding.top + content.getTop() + 1;
        decor.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        assertTrue(dialog.isShowing());
        decor.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void touchInsideContentIsLeftToDialog() {
        show();
        OutsideTouchListener listener = new OutsideTouchListener(dialog, padding);
        float x = padding.left + content.getLeft() + 1;
        float y = padding.top + content.getTop() + 1;
        // Returning false for both DOWN and UP means the listener does not consume touches inside
        // the content.
        assertFalse(listener.onTouch(decor, event(MotionEvent.ACTION_DOWN, x, y)));
        assertFalse(listener.onTouch(decor, event(MotionEvent.ACTION_UP, x, y)));
        // Dispatching through the decor view as well shows that the whole touch path leaves the
        // dialog showing.
        decor.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        assertTrue(dialog.isShowing());
    }
}
