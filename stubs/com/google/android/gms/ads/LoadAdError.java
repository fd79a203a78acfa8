/*
 * Stand-in for the ad SDK's load error (there is no ad network here). It only carries the
 * message that BaseAdView.loadAd reports.
 */
package com.google.android.gms.ads;

/**
 * Why an ad was not loaded.
 */
public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
