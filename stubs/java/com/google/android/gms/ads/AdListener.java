// Stand-in for the ad network's interstitial listener (not served; ad services are not rebuilt).
package com.google.android.gms.ads;

public class AdListener {
    /** Called when an interstitial is closed; the stand-in never shows one. */
    public void onAdClosed() {
    }
}
