/*
 * Forwards touches that land outside a dialog's content area to the dialog itself. The constructor
 * captures the padding offsets and the window touch slop. onTouch rebuilds the content bounds on
 * each event and ignores touches inside them. For touches outside, it hands a copied and rewritten
 * event to Dialog.onTouchEvent.
 */
package app.dialog.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Dialogの枠外のタッチイベントをDialogに伝えるリスナ。
 */
public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;

    private final int contentLeft;
    private final int contentTop;

    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect contentPadding) {
        this.dialog = dialog;
        this.contentLeft = contentPadding.left;
        this.contentTop = contentPadding.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View contentView = v.findViewById(android.R.id.content);
        // Content bounds are the padding offset plus the content view's position. With left
        // padding 16, getLeft 0 and width 300, x from 16 up to but not including 316 counts as
        // inside.
        int left = contentLeft + contentView.getLeft();
        int right = left + contentView.getWidth();
        int top = contentTop + contentView.getTop();
        int bottom = top + contentView.getHeight();
        RectF contentRect = new RectF(left, top, right, bottom);
        if (contentRect.contains(event.getX(), event.getY())) {
            // Dialogの枠内部分は無視して終了。
            return false;
        } else {
            // 枠外部分の処理だけを抜き出して実行
            MotionEvent outsideEvent = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // 離上(ACTION_UP)だけはACTION_OUTSIDEを設定する。
                outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Below API P the copy is sent as ACTION_DOWN, replacing the ACTION_OUTSIDE set above.
            // It is placed one pixel past the window touch slop above and to the left of the
            // origin.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                outsideEvent.setAction(MotionEvent.ACTION_DOWN);
                outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
            }
            v.performClick();
            return dialog.onTouchEvent(outsideEvent);
        }
    }
}
