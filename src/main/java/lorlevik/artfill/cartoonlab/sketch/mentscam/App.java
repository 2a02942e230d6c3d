/*
 * Application subclass whose onCreate runs the framework's setup and then starts OneSignal
 * initialization once per process.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import android.app.Application;

import com.onesignal.OneSignal;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();


        OneSignal.startInit(this).init();
    }
}
