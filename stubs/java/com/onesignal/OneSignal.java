// Stand-in for the push service's client (a service that is not rebuilt): init does nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    /** Starts the setup for the application context. */
    public static OneSignal a(Context context) {
        return new OneSignal();
    }

    /** Ends the setup. */
    public void a() {
    }
}
