/*
 * Process-wide static state shared between activities: ad settings, one interstitial object, and
 * the image chosen in MyCreationActivity that Share_Activity later reads.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AppConfig {

    /**
     * Replaced on each loadInterstitial call; the activities check isLoaded() before calling
     * show().
     */
    public static InterstitialAd interstitialAd;

    public static String dashboardUrl = "http://appserver.example/artwork/select_dashboard.php";

    public static String facebookPlacementId = "YOUR_FACEBOOK_PLACEMENT_ID";
    public static String admobUnitId = "YOUR_ADMOB_AD_UNIT_ID";


    public static Bitmap selectedBitmap;
    public static Bitmap bitmap;
    public static String imagePath;
    public  static  String shareText;
    public static Uri sharedUri;

    /**
     * Creates a new interstitial and starts its first load. It then attaches a listener that
     * requests another ad each time one is closed, so the object can be shown again.
     */
    public static void loadInterstitial(Context context, String ADMOB_ADUNIT_ID ) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(ADMOB_ADUNIT_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloads through the static field, which may by then hold a newer object from a
                // later loadInterstitial call.
                AppConfig.interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

}
