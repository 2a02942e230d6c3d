/*
 * Shows a grid of the files in a folder named after the app on external storage and opens
 * Share_Activity for the tapped one. onCreate loads a native ad and an interstitial, fills the
 * grid through the adapter, and then shows emptyText only when imagePaths is still empty. A tap
 * passes the chosen path and decoded bitmap through AppConfig's static fields rather than Intent
 * extras, and shows the interstitial if one is ready. Back, and a tap on the image view, go to
 * Start.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

import java.io.File;
import java.util.ArrayList;

public class MyCreationActivity extends Activity {

    /**
     * This list is given to the adapter, and grid positions index into it in the item click
     * listener.
     */
    ArrayList<String> imagePaths;
    CreationAdapter adapter;
    GridView gridView;
    ImageView imageView;
    TextView emptyText;

    private Bitmap selectedBitmap;

    /**
     * Only the onAdLoaded callback does anything: it builds the ad view and appends it to
     * native_ad_container. The other callbacks are empty.
     */
    private void loadNativeAd() {
        NativeAd nativeAd = new NativeAd(this, AppConfig.facebookPlacementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                   // Runs only after the ad loads. The rendered view is appended, so each
                   // successful load adds one view to the container.
                   View adView = NativeAdView.render(MyCreationActivity.this, nativeAd, NativeAdView.Type.HEIGHT_120);
                   LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container);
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

    @Override
    public void onBackPressed() {
        // super is not called, so the default finish on back does not run; Start is opened with
        // CLEAR_TOP instead.
        Intent i = new Intent(this, Start.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        loadNativeAd();

        // Sets AppConfig.interstitialAd before the grid listener is attached, so the isLoaded()
        // check on a tap always has an object to read.
        AppConfig.loadInterstitial(this, AppConfig.admobUnitId);

        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        emptyText = findViewById(R.id.img_mycreation);
        imagePaths = new ArrayList<>();
        gridView = findViewById(R.id.grv_mycreation);
        adapter = new CreationAdapter(MyCreationActivity.this, R.layout.mycreation_gridadpater, imagePaths);
        adapter.notifyDataSetChanged();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), Share_Activity.class);
                // The path and bitmap are stored in AppConfig before startActivity because
                // Share_Activity reads AppConfig.imagePath in its onCreate.
                selectedBitmap = BitmapFactory.decodeFile(imagePaths.get(i));
                AppConfig.selectedBitmap = selectedBitmap;
                AppConfig.imagePath = imagePaths.get(i);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // When interstitialAd.isLoaded() is true, show() is called and loadInterstitial replaces the
                // static object so the next tap gets a fresh one.
                if(AppConfig.interstitialAd.isLoaded()) {
                    AppConfig.interstitialAd.show();
                    AppConfig.loadInterstitial(MyCreationActivity.this, AppConfig.admobUnitId);
                }
            }

        });
        try {
            String sdPath = Environment.getExternalStorageDirectory().toString();
            // Creating the folder first means listFiles below finds a directory. If listFiles
            // still returns null, the exception is logged and the list stays empty.
            new File(sdPath + "/" + getResources().getString(R.string.app_name)).mkdirs();

            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
            File[] listFile = file.listFiles();
            // Only plain files are added, in the order listFiles returns them; subfolders are
            // skipped.
            for (File file2 : listFile) {
                if (!file2.isDirectory()) {
                    adapter.add(file2.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the listing, so if that step threw and nothing was added, emptyText ends up
        // visible.
        if (!imagePaths.isEmpty()) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

    }
}
