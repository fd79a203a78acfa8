/*
 * Stand-in for the ad SDK's banner size (there is no ad network here). The adaptive size keeps
 * the width and picks one of the two standard banner heights.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The banner size in dp: the width as given and the banner's height for that width.
 */
public final class AdSize {

    /**
     * The standard banner, 320 x 50 dp.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    // From this width up, the banner is the 90 dp high leaderboard.
    private static final int LEADERBOARD_MIN_WIDTH_DP = 728;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps widthDp and picks the height: 90 dp from 728 dp wide and up, else 50 dp.
     *
     * @param context コンテキスト
     * @param widthDp 幅(dp)
     * @return the banner size
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int heightDp = widthDp >= LEADERBOARD_MIN_WIDTH_DP ? 90 : 50;
        return new AdSize(widthDp, heightDp);
    }

    /**
     * @return 幅(dp)
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return 高さ(dp)
     */
    public int getHeight() {
        return height;
    }
}
