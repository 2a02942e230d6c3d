// Stand-in for the push service's client (a service that is not rebuilt): init does nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    /** Starts the setup for the application context. */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        /** Ends the setup. */
        public void init() {
        }
    }
}
