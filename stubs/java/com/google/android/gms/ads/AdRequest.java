// Stand-in for the ad network's request (not served; ad services are not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /** The stand-in keeps nothing. */
        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
