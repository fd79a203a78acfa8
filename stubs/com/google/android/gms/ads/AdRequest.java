/*
 * Stand-in for the ad SDK's request (there is no ad network here). It holds nothing.
 */
package com.google.android.gms.ads;

/**
 * An ad request, made with Builder.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
