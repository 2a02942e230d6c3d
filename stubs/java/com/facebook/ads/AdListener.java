// Stand-in for the native ad network's listener (not served; ad services are not rebuilt).
package com.facebook.ads;

public interface AdListener {
    /** The ad loaded. */
    void a(Ad ad);

    void onError(Ad ad, AdError adError);

    /** The ad was clicked. */
    void b(Ad ad);

    /** The ad was shown. */
    void c(Ad ad);
}
