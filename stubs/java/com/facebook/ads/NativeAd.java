// Stand-in for the native ad network's ad (not served; ad services are not rebuilt): loading never
// fills, so no listener callback runs and the ad containers stay empty.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
