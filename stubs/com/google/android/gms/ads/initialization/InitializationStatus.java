/*
 * Stand-in for the ad SDK's initialization status (there is no ad network here). It carries
 * nothing.
 */
package com.google.android.gms.ads.initialization;

/**
 * What MobileAds.initialize hands to its listener.
 */
public interface InitializationStatus {
}
