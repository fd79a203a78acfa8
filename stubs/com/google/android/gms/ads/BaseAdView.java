/*
 * Stand-in for the ad SDK's banner view (there is no ad network here). It shows nothing and
 * only takes the size given by setAdSize; loadAd reports to the listener, on the main thread,
 * that no ad could be loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * An empty view of the banner's size.
 */
public class BaseAdView extends FrameLayout {

    private AdListener adListener;

    private String adUnitId;

    // null until setAdSize, and then the view measures like a plain FrameLayout.
    private AdSize adSize;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /**
     * There is no ad network, so the listener is told the load failed. The call is posted to
     * the main looper, so it never runs inside loadAd.
     */
    public void loadAd(AdRequest adRequest) {
        final String message = "No ad network: no ad for " + adUnitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(new LoadAdError(message));
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // dpからpxに変換
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (adSize.getWidth() * density);
        int height = (int) (adSize.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
