/*
 * Stand-in for the ad SDK's banner view (there is no ad network here). See BaseAdView.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner view.
 */
public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
