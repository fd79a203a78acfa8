/*
 * Stand-in for the ad SDK's listener (there is no ad network here). Every callback does
 * nothing; BaseAdView only ever calls onAdFailedToLoad.
 */
package com.google.android.gms.ads;

/**
 * Ad events. Subclasses override the ones they need.
 */
public class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdSwipeGestureClicked() {
    }

    /**
     * Called when an ad could not be loaded.
     */
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
