package com.google.android.gms.ads.initialization;

/*
 * Stand-in for the ad SDK's initialization status (there is no ad network here). It carries
 * nothing.
 */

/**
 * What MobileAds.initialize hands to its listener.
 */
public interface InitializationStatus {
}
