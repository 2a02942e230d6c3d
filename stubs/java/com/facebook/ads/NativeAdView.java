// Stand-in for the native ad network's template view (not served; ad services are not rebuilt).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public enum Type {
        HEIGHT_120, HEIGHT_300
    }

    /**
     * Returns a blank View, where the real render builds a template filled with the ad.
     */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        return new View(context);
    }
}
