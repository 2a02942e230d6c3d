// Stand-in for the ad network's interstitial (not served; ad services are not rebuilt): no ad ever
// loads, so isLoaded() stays false and callers take their no-ad branch.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing; the real call displays a loaded interstitial.
     */
    public void show() {
    }
}
