// Stand-in for Google Mobile Ads' listener, a service that is not rebuilt: no ad ever loads, so
// no ad is ever shown or closed.
package com.google.android.gms.ads;

/**
 * Mobile Ads' AdListener also has onAdLoaded and onAdFailedToLoad; this stub lacks them.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
