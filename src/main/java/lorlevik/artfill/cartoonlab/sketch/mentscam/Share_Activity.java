/*
 * Shows the image whose path MyCreationActivity left in AppConfig.imagePath and offers ways to
 * share it. onCreate loads a native ad, draws the image into a KenBurnsView with Glide, and wires
 * five buttons. The Facebook, WhatsApp and Instagram buttons check that the app is installed,
 * build an ACTION_SEND intent carrying a file Uri, and launch the first matching activity that
 * resolves it. The more button goes through the media scanner and a chooser, and home opens Start.
 * The native ad is kept in a field so onDestroy can release it.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.flaviofaria.kenburnsview.KenBurnsView;

import java.io.File;

public class Share_Activity extends Activity {
    private KenBurnsView kenBurnsView;
    /**
     * Parsed once in onCreate and used only as a null check by the more button.
     */
    private Uri imageUri;
    private ImageView whatsappButton;
    /**
     * shareIntent, fileUri, activityInfo and component are fields rather than locals, and each
     * share button tap overwrites them.
     */
    Intent shareIntent;
    private Uri fileUri;
    ActivityInfo activityInfo;
    ComponentName component;
    private ImageView facebookButton;
    private ImageView instagramButton;
    private ImageView moreButton;
    private ImageView homeButton;

    private NativeAd nativeAd;
    /**
     * Kept in a field so that onDestroy can call destroy() on the same object. The onAdLoaded
     * callback appends the ad view to native_ad_fb; the other callbacks are empty.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(this, AppConfig.facebookPlacementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(Share_Activity.this, nativeAd, NativeAdView.Type.HEIGHT_120);
                LinearLayout nativeAdContainer = findViewById(R.id.native_ad_fb);
                nativeAdContainer.addView(adView);

            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * Returns true when getPackageInfo finds the package and false when it throws, as it does for
     * a package that is not installed. Any other exception also yields false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * Scans the file first and builds the share intent inside the completion callback, so the
     * intent carries the Uri the scanner reports for the path rather than a file Uri.
     */
    void shareImage(final Context ctx, final String path) {
        MediaScannerConnection.scanFile(ctx, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The callback's own path parameter shadows the outer one; only the scanner's uri
                // goes into the intent.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ctx.startActivity(Intent.createChooser(share, "Insta Square"));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        loadNativeAd();

        kenBurnsView = findViewById(R.id.image1);
        //whatsApp button
        whatsappButton = findViewById(R.id.whatsup);
        //facebook button
        facebookButton = findViewById(R.id.facebook);
        //instagram button
        instagramButton = findViewById(R.id.insta);
        //more button
        moreButton = findViewById(R.id.more);
        //home button
        homeButton = findViewById(R.id.home);

        //image load
        Glide.with(this).load(AppConfig.imagePath).into(kenBurnsView);
        // Parsing does not touch the file, so a missing image still yields a Uri here and the more
        // button goes on to the scan.
        imageUri = Uri.parse(AppConfig.imagePath);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Start without flags. Unlike MyCreationActivity, no new interstitial is
                // requested after show().
                startActivity(new Intent(Share_Activity.this, Start.class));

                // show() is called only when an ad is ready; otherwise the tap just opens Start.
                if(AppConfig.interstitialAd.isLoaded())
                    AppConfig.interstitialAd.show();
            }
        });


        //Facebook Button
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the install check produces the not-installed toast. An installed app with
                // no matching share activity falls through the loop without a toast or a launch.
                if (isPackageInstalled("com.facebook.katana")) {
                    // An exception anywhere in this lookup or launch is caught and ignored, so the
                    // tap then shows nothing; the WhatsApp and Instagram handlers behave the same
                    // way.
                    try {
                        fileUri = Uri.fromFile(new File(AppConfig.imagePath));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/png/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        PackageManager pm = view.getContext().getPackageManager();

                        // The candidates are the activities that accept this SEND intent. The
                        // first one whose class name contains "facebook" is chosen, and break
                        // stops the search.
                        for (ResolveInfo ri : pm.queryIntentActivities(shareIntent, 0))
                            if (ri.activityInfo.name.contains("facebook")) {
                                activityInfo = ri.activityInfo;
                                // An explicit component makes startActivity go straight to that
                                // activity, without a chooser.
                                component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // setFlags replaces all earlier flags with NEW_TASK alone, whereas
                                // the WhatsApp and Instagram handlers also set
                                // RESET_TASK_IF_NEEDED.
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.setComponent(component);
                                Toast.makeText(Share_Activity.this.getApplicationContext(), "Share With Facebook", Toast.LENGTH_SHORT).show();
                                view.getContext().startActivity(shareIntent);
                                break;
                            }

                    } catch (Exception localException) {
                    }
                } else {
                    Toast.makeText(Share_Activity.this.getApplicationContext(), "Facebook is not installed...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //WhatsApp Button
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPackageInstalled("com.whatsapp")) {
                    try {
                        fileUri = Uri.fromFile(new File(AppConfig.imagePath));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/png/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        PackageManager pm = view.getContext().getPackageManager();

                        // Same lookup as the Facebook button, matching "whatsapp" in the activity
                        // class name.
                        for (ResolveInfo ri : pm.queryIntentActivities(shareIntent, 0))
                            if (ri.activityInfo.name.contains("whatsapp")) {
                                activityInfo = ri.activityInfo;
                                component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                shareIntent.setComponent(component);
                                Toast.makeText(getApplicationContext(), "Share with WhatsApp", Toast.LENGTH_SHORT).show();
                                view.getContext().startActivity(shareIntent);
                                break;
                            }

                    } catch (Exception localException) {
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Whatsapp is not installed...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPackageInstalled("com.instagram.android")) {
                    try {
                        fileUri = Uri.fromFile(new File(AppConfig.imagePath));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/png/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        PackageManager pm = view.getContext().getPackageManager();

                        // Same lookup again, matching "instagram", with the same flags as the
                        // WhatsApp handler.
                        for (ResolveInfo ri : pm.queryIntentActivities(shareIntent, 0))
                            if (ri.activityInfo.name.contains("instagram")) {
                                activityInfo = ri.activityInfo;
                                component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                shareIntent.setComponent(component);
                                Toast.makeText(getApplicationContext(), "Share With Instagram", Toast.LENGTH_SHORT).show();
                                view.getContext().startActivity(shareIntent);
                                break;
                            }

                    } catch (Exception localException) {
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Instagram is not installed...", Toast.LENGTH_SHORT).show();
                }
            }

        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares through shareImage using AppConfig.imagePath directly; imageUri serves
                // only as the guard.
                if (imageUri != null)
                    shareImage(Share_Activity.this, AppConfig.imagePath);
                else
                    Toast.makeText(getApplicationContext(), "Image Not Loaded", Toast.LENGTH_SHORT).show();
            }
        });



    }

    @Override
    protected void onDestroy() {
        // Releases the ad object created in loadNativeAd before the framework tears down the
        // activity.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

}
