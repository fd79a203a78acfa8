/*
 * A RelativeLayout whose size follows the ad size chosen for the current window, not what its
 * parent asks for, while still counting ad taps through its parent class.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdSize;

/**
 * 画面の大きさに応じて自分のサイズを決めるRelativeLayout
 */

public class CustomAdaptiveRelativeLayout extends CustomRelativeLayout {

    public CustomAdaptiveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context, attrs, 0);
    }

    private void initContext(Context context, AttributeSet attrs, int defStyle) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize adSize = AppUtils.getWindowSizeClass(context);
        int newWidth = (int) AppUtils.dpToPx(adSize.getWidth(), context);
        int newHeight = (int) AppUtils.dpToPx(adSize.getHeight(), context);
        setMeasuredDimension(newWidth, newHeight);
        // The parent's measure modes are kept but its sizes are replaced with the ad size in
        // pixels. The super call measures the children against these new specs and sets the final
        // measured size, replacing the one set just above.
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidth, widthMode);
        int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, heightMode);
        // 引数は直接使わずに新しく作成したMeasureSpecを使う。
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
