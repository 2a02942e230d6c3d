// Stand-in for the ad network's request (not served; ad services are not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /** Names a test device; the stand-in keeps nothing. */
        public Builder b(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
