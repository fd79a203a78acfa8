/*
 * A RelativeLayout that counts touch-downs per calendar day and, once past a limit, stops touches
 * from reaching its children. The counter, limit and reset date are static, so every instance and
 * every setter share one tally for the whole process.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.Date;

/**
 * タッチ状態の判定をするRelativeLayout。
 * 広告タップ状態を一括管理する。
 */

public class CustomRelativeLayout extends RelativeLayout {
    // 広告タップ回数
    static int touchNum = 0;
    // 広告タップ禁止判定回数
    static int threshold = 10;
    // タップ回数を0に初期化した日付
    static String lastDate;

    protected Context context;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context, attrs, 0);
    }

    private void initContext(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
    }

    public String getLastDate() {
        return lastDate;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getTouchNum() {
        return touchNum;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The date is compared as yyyyMMdd text. A null lastDate, as at start, or a new day
            // resets the count before this touch is counted.
            String today = (String) DateFormat.format("yyyyMMdd", new Date());
            if (!today.equals(lastDate)) {
                setTouchNum(0);
                lastDate = today;
            }
            touchNum++;
        }
        // Checked on every event, not just downs. With threshold 10, the 11th down of the day
        // makes touchNum 11, and from then on all events are intercepted.
        return touchNum > threshold;
    }

    public void setAdTouchLastDate(String lastDate) {
        CustomRelativeLayout.lastDate = lastDate;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setTouchNum(int touchNum) {
        this.touchNum = touchNum;
    }

}
