/*
 * Stand-in for the ad SDK's listener (there is no ad network here). Every callback does
 * nothing; BaseAdView only ever calls onAdFailedToLoad.
 */
package ads;

/**
 * Ad events. Subclasses override the ones they need.
 */
public class AdListener {

    public void H() {
    }

    public void d() {
    }

    public void i() {
    }

    public void l() {
    }

    public void o() {
    }

    public void p() {
    }

    /**
     * Called when an ad could not be loaded.
     */
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
