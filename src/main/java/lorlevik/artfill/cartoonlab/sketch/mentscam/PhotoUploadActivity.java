/*
 * Runs the screen where a picked photo is turned into styled art by a server. It decodes the photo
 * passed in the intent, shows a blurred copy as the backdrop, opens a session, and then fills a
 * horizontal list with styles fetched from the server. Tapping a style with no stored result
 * uploads the photo and starts a ResultPollTask, which asks for the result every 2500 ms until a
 * result or an error ends it; the result's URLs are then kept in processedResults under the style
 * id. Tapping a style already in that map reloads its image without uploading, and the intensity
 * panel blends that image with the source through applyIntensity. The uploading flag blocks style
 * taps while a submission is in flight, and the save button watermarks the shown result, writes it
 * to storage and opens the share screen.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;
import lorlevik.artfill.cartoonlab.sketch.mentscam.model.CachedImage;
import lorlevik.artfill.cartoonlab.sketch.mentscam.model.PhotoSubmission;
import lorlevik.artfill.cartoonlab.sketch.mentscam.model.StyleItem;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.ApiClient;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.BitmapLoader;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.ImageUtils;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.SessionManager;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.SettingsStore;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.medialablk.easygifview.EasyGifView;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadActivity extends AppCompatActivity {

    /**
     * Both base URLs are read once, when the class is initialized, so Start.linkList must already
     * hold entries at positions 2 and 10 by then; otherwise initialization of this class fails
     * before any screen opens.
     */
    private static final String imageBaseUrl = Start.linkList.get(2).getPath();
    private static final String styleBaseUrl = Start.linkList.get(10).getPath();
    private static final String TAG = PhotoUploadActivity.class.getSimpleName();
     LinearLayout mainLayout, nativeAdContainer;
    ImageView blurImage, cropButton, backButton;
    /**
     * Static and reassigned in every onCreate, so it refers to the view of the most recently
     * created instance of this screen.
     */
    public static EasyGifView progressGif;
    TextView simpleButton, highButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private ImageView previewImage , saveButton ;
    private Activity activity;
    private TextView statusText, applyEffectLabel;
    private ProgressBar loadingProgress;
    private RecyclerView sampleList;
    private DownloadManager downloadManager;
    private SettingsStore planManager;
    private List<StyleItem> styles;
    private StyleAdapter styleAdapter;
    // Written on the poll's Timer thread and read on the UI thread.
    private Map<Long, CachedImage> processedResults;
    private Timer pollingTimer;
    /**
     * The style last tapped; applyIntensity looks up its stored result under this id.
     */
    private Long selectedStyleId;
    private String deviceId;
    private String authToken;
    private SeekBar intensitySeekBar;
    private Uri imageUri;
    /**
     * sourceBitmap is the decoded input photo, resultBitmap is the result currently shown
     * (possibly blended), and cachedBitmap is the result that blends start from.
     */
    private Bitmap resultBitmap, sourceBitmap, cachedBitmap;
    /**
     * The two panels take turns: the intensity panel is shown only while the style chooser is
     * hidden, and every close path shows the chooser again.
     */
    private View filterIntensityLayout, chooseStyleView;
    private NativeAd nativeAd;
    private View nativeAdView;
    /**
     * True from the start of an upload until onResultReady or an upload failure; while it is true,
     * StyleViewHolder.onClick ignores taps.
     */
    private boolean uploading = false;

    /**
     * Shrinks the image to 8% per side before blurring, so a radius of 15 covers a large part of
     * the picture once the view stretches it back up; for example a 1920x1080 image becomes
     * round(153.6) by round(86.4), that is 154x86. The returned bitmap keeps that small size. U8_4
     * matches the four 8-bit channels of ARGB bitmaps.
     */
    public static Bitmap blurBitmap(Context context, Bitmap image) {
        float BLUR_RADIUS = 15f;
        float scaleFactor = 0.08f;

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image,
                Math.round(image.getWidth() * scaleFactor), Math.round(image.getHeight() * scaleFactor), false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        // A RenderScript context is created for each call and destroyed before returning, so no
        // RenderScript state outlives the method.
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(
                rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blurred pixels must be copied back into outputBitmap before rs.destroy(), because
        // the allocations belong to that context.
        tmpOut.copyTo(outputBitmap);
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Writes bitmap under a folder named after the app on external storage, publishes the path,
     * URI and bitmap through AppConfig, asks the media scanner to index the file, then opens
     * Share_Activity. Returns false, and opens nothing, when the file cannot be written.
     */
    private boolean saveAndShare(Bitmap bitmap){

        String root = Environment.getExternalStorageDirectory().toString();
        String folderName = "/"+getResources().getString(R.string.app_name);
        File myDir = new File(root + folderName);
        myDir.mkdirs();
        // The name includes the current time in milliseconds, so each save normally gets its own
        // file; the delete below only matters when two saves fall in the same millisecond.
        String fname = "artfilter_"+ System.currentTimeMillis () +".png";
        File file = new File (myDir, fname);
        AppConfig.imagePath = file.getPath();
        AppConfig.sharedUri = Uri.parse(AppConfig.imagePath);
        AppConfig.bitmap = bitmap;
        if (file.exists ()) file.delete ();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 80 is ignored by Bitmap.compress for this
            // format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(AppConfig.imagePath);
        // Replaces the plain parsed path stored above with a file: URI; that URI is what the media
        // scanner receives here and what AppConfig holds afterwards.
        AppConfig.sharedUri = Uri.fromFile(f);
        mediaScanIntent.setData(AppConfig.sharedUri);
        this.sendBroadcast(mediaScanIntent);
        Intent shareIntent = new Intent(PhotoUploadActivity.this,Share_Activity.class);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shareIntent);
        return true;
    }

    /**
     * Switches to the processing view, sets uploading, decodes the photo and sends it with the
     * session's deviceId and the token from the intent. A PRINT submission is always decoded with
     * 1920, while other types use getUploadResolution: 1920 for premium plans and 1080 otherwise.
     * A successful reply starts polling; a failed one restores the preview.
     */
    private void uploadPhoto(final Long styleId, final PhotoSubmission.Type submissionType) {
        applyEffectLabel.setVisibility(View.VISIBLE);
        nativeAdContainer.setVisibility(View.VISIBLE);

        progressGif.setVisibility(View.VISIBLE);

        mainLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        statusText.setText(getText(R.string.processing_hint));
        previewImage.setVisibility(View.GONE);
        uploading = true;
        // Rebuilds the options menu now that uploading has changed.
        invalidateOptionsMenu();

        Bitmap uploadBitmap;
        if (submissionType.equals(PhotoSubmission.Type.PRINT)) {
            uploadBitmap = BitmapLoader.decodeScaled(imageUri, getContentResolver(), 1920);
        } else {
            uploadBitmap = BitmapLoader.decodeScaled(imageUri, getContentResolver(), getUploadResolution());
        }

        ApiClient.uploadImage(activity, uploadBitmap, deviceId, imageUri, null, 16L, authToken, styleId, submissionType, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "upload statusCode: " + statusCode);
                try {
                    JSONObject responseJson = new JSONObject(new String(responseBody));
                    // The id in the response's "data" field identifies the submission to poll. The
                    // first check runs 2500 ms after scheduling, then every 2500 ms, until the
                    // result is ready and the timer is cancelled.
                    ResultPollTask pollTask = new ResultPollTask(responseJson.getLong("data"), styleId, submissionType);
                    pollingTimer = new Timer();
                    pollingTimer.scheduleAtFixedRate(pollTask, 2500, 2500);

                } catch (JSONException e) {
                    // An answer without a submission id fails like a refused upload.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            // Clears uploading and brings the preview back so another style can be tapped;
            // onSuccess also calls this when the reply has no readable submission id.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "upload statusCode: " + statusCode);
                uploading = false;
                progressGif.setVisibility(View.GONE);
                applyEffectLabel.setVisibility(View.GONE);
                nativeAdContainer.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
                Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
            }

            // Resets the same views as onFailure, except that it leaves statusText alone and shows
            // no toast.
            @Override
            public void onUserException(Throwable error) {
                Log.e(TAG, "error uploading image");
                uploading = false;

                progressGif.setVisibility(View.GONE);
                applyEffectLabel.setVisibility(View.GONE);
                nativeAdContainer.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);

            }

        });

    }


    /**
     * Does nothing unless the selected style has a stored result and a result is already shown.
     * Otherwise ImageUtils.blendWithAlpha mixes sourceBitmap with cachedBitmap at the given
     * intensity, and the mix replaces both resultBitmap and the preview. Because the mix always
     * starts from cachedBitmap, repeated calls do not stack. Cancel and back pass 100 to restore
     * the value they reset the seek bar to.
     */
    private void applyIntensity(int intensity) {
        CachedImage cachedImage = processedResults.get(selectedStyleId);
        if (cachedImage != null) {

            if (this.resultBitmap != null) {
                resultBitmap = ImageUtils.blendWithAlpha(sourceBitmap, cachedBitmap, intensity);
                previewImage.setImageBitmap(resultBitmap);
            }

        }
    }


    /**
     * Requests a new native ad for the processing screen. Its view is only created and added
     * inside the onAdLoaded callback.
     */
    private void loadNativeAd() {
        // Each call creates a new ad object; onResultReady destroys the previous one just before
        // calling this.
        nativeAd = new NativeAd(this, AppConfig.facebookPlacementId);

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }


            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAdView = NativeAdView.render(PhotoUploadActivity.this, nativeAd, NativeAdView.Type.HEIGHT_120);
                nativeAdContainer.addView(nativeAdView);
            }
        });
        nativeAd.loadAd();
    }

    /**
     * One task is created per successful upload, and each tick of its timer asks the server for
     * that submission. It keeps the submission id, style id and type that were current at upload
     * time, so later taps on other styles do not change what it stores or how it downloads.
     */
    private class ResultPollTask extends TimerTask {

        private Long submissionId;
        private Long styleId;
        private PhotoSubmission.Type submissionType;

        public ResultPollTask(Long submissionId, Long styleId, PhotoSubmission.Type submissionType) {
            this.submissionId = submissionId;
            this.styleId = styleId;
            this.submissionType = submissionType;

        }

        /**
         * Must run on the UI thread; every shown caller posts it there. It hides the processing
         * screen, cancels this task and its timer so no further polls are scheduled, and replaces
         * the native ad for the next run.
         */
        private void onResultReady() {
            uploading = false;

            saveButton.setVisibility(View.VISIBLE);
           statusText.setVisibility(View.GONE);
            progressGif.setVisibility(View.GONE);
            applyEffectLabel.setVisibility(View.GONE);
            nativeAdContainer.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            // cancel() stops this task, and pollingTimer.cancel() also ends the timer's thread, so
            // no tick fires after this.
            cancel();
            pollingTimer.cancel();

            if (nativeAd != null) {
                nativeAd.destroy();
            }
            try {
                // Detaches the old ad view before a new ad is loaded. A NullPointerException is
                // caught when no ad has been loaded yet or the view has no parent.
                ViewGroup parent = (ViewGroup) nativeAdView.getParent();
                parent.removeView(nativeAdView);
            } catch (NullPointerException ex) {
            }
            loadNativeAd();

        }

        /**
         * Each tick only starts an asynchronous request, so ticks keep coming every 2500 ms while
         * earlier requests are still pending. Only a reply that carries an imageId, a parsing
         * error, or a failed image fetch ends the polling.
         */
        @Override
        public void run() {
            Log.d(TAG, "checkForResultTask");


            ApiClient.getSubmissionResult(deviceId, submissionId, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "getSubmissionResult statusCode: " + statusCode);

                    try {
                        // first show progress as download in progress
                        statusText.post(new Runnable() {
                            public void run() {
                                // The status text names the kind of download that follows:
                                // premium, print, or normal.
                                if (submissionType.equals(PhotoSubmission.Type.PREMIUM)) {
                                    statusText.setText(getText(R.string.processing_download_premium));
                                } else if (submissionType.equals(PhotoSubmission.Type.PRINT)) {
                                    statusText.setText(getText(R.string.processing_download_print));
                                } else {
                                    statusText.setText(getText(R.string.processing_download));
                                }
                            }
                        });

                        // A reply with no "data" object throws here and goes to the catch below,
                        // which shows an error and stops polling.
                        JSONObject responseJson = new JSONObject(new String(responseBody));

                        JSONObject dataJson = responseJson.getJSONObject("data");
                        // A null imageId means the server has not finished yet; nothing else
                        // happens, and the next tick asks again.
                        if (!dataJson.isNull("imageId")) {
                            // download processed image
                            String previewImagePath = dataJson.getString("filePathWaterMark");
                            String imageUrl = imageBaseUrl + dataJson.getString("filepath");
                            String shareUrl = imageBaseUrl + previewImagePath;
                            Log.println(Log.ASSERT, "imageUrl", imageUrl);
                            Log.println(Log.ASSERT, "shareUrl", shareUrl);

                            // Print results are handed to the system DownloadManager and written
                            // to a file from ImageUtils.createOutputFile. They are not stored in
                            // processedResults, and the preview is left unchanged.
                            if (submissionType.equals(PhotoSubmission.Type.PRINT)) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl));
                                request.setVisibleInDownloadsUi(false);
                                request.allowScanningByMediaScanner();
                                request.setTitle("Art Effects");
                                request.setDescription("Artwork - Print Quality Download");
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDestinationUri(Uri.fromFile(ImageUtils.createOutputFile()));
                                downloadManager.enqueue(request);

                                // inform the user the download has started & end progress
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, getText(R.string.download_hint), Toast.LENGTH_SHORT).show();
                                        onResultReady();
                                    }
                                });

                            } else {
                                CachedImage cachedImage = new CachedImage();
                                cachedImage.imageUrl = imageUrl;
                                cachedImage.shareUrl = shareUrl;

                                // The entry is stored before the image is fetched, and removed
                                // again when the fetch below throws.
                                processedResults.put(styleId, cachedImage);

                                                              try {
                                    // get() blocks until the bitmap is loaded, so the view update
                                    // below only runs after the image is in memory.
                                    resultBitmap = Picasso.with(activity).load(imageUrl).get();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Ends as an error below, with no result cached.
                                    processedResults.remove(styleId);
                                    throw e;
                                }


                                // setup the view components
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        previewImage.setImageBitmap(resultBitmap);

                                        // Rebinding the list makes the bound style show its
                                        // processed image as the thumbnail and mark itself
                                        // downloaded.
                                        styleAdapter.notifyDataSetChanged();
                                        onResultReady();

                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // display error message & end progress
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "An error occurred while processing your image. Try again later.", Toast.LENGTH_SHORT).show();
                                onResultReady();
                            }
                        });
                    }
                }

                // A failed poll request leaves the timer running, so the next tick simply asks
                // again.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // server returned failure
                }
            });
        }
    }

    /**
     * Handles the result of the crop screen started by the crop button. When the crop is
     * confirmed, imageUri and sourceBitmap switch to the cropped image, so later uploads and
     * blends use it. A cancelled crop keeps the previous image.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // result of the crop screen
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                imageUri = result.getUri();
                sourceBitmap = BitmapLoader.decodeScaled(imageUri, getContentResolver(), 1920);
                previewImage.setImageURI(imageUri);
            }
        }
    }

    /**
     * While the intensity panel is open, back acts like its Cancel button: the blend resets to 100
     * and the style list returns. Otherwise the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (filterIntensityLayout.getVisibility() == View.VISIBLE) {
            applyIntensity(100);
            intensitySeekBar.setProgress(100);
            filterIntensityLayout.setVisibility(View.GONE);
            chooseStyleView.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        mainLayout = findViewById(R.id.linmain);
        applyEffectLabel = findViewById(R.id.applyeffect);

        progressGif = findViewById(R.id.upload_progress);
        blurImage = findViewById(R.id.blurimg);
        cropButton = findViewById(R.id.crop);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop starts from the current imageUri, so cropping twice crops the already
                // cropped image; the result arrives in onActivityResult.
                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(PhotoUploadActivity.this);

            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        backButton = findViewById(R.id.back);
        simpleButton = findViewById(R.id.simple);
        highButton = findViewById(R.id.high);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both quality buttons only swap their backgrounds (and the high one may show an
        // interstitial); getUploadResolution does not read this choice.
        simpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleButton.setBackgroundResource(R.drawable.sd_sel);
                highButton.setBackgroundResource(R.drawable.hd);
            }
        });


        highButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleButton.setBackgroundResource(R.drawable.sd);
                highButton.setBackgroundResource(R.drawable.hd_sel);

                if (AppConfig.interstitialAd.isLoaded()) {
                    AppConfig.interstitialAd.show();
                }

            }
        });

        Log.println(Log.ASSERT, "GENERATED", imageBaseUrl);
        Log.println(Log.ASSERT, "STYLES", styleBaseUrl);

        // The interstitial is requested early; every handler below shows it only if it has
        // finished loading.
        AppConfig.loadInterstitial(this, AppConfig.admobUnitId);

        nativeAdContainer = findViewById(R.id.native_ad_fb);


        // Repeats the setup of loadNativeAd for the first ad, which is shown during the first
        // upload.
        nativeAd = new NativeAd(this, AppConfig.facebookPlacementId);

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }


            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAdView = NativeAdView.render(PhotoUploadActivity.this, nativeAd, NativeAdView.Type.HEIGHT_120);
                nativeAdContainer.addView(nativeAdView);
            }
        });
        nativeAd.loadAd();

        final RelativeLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);


        planManager = new SettingsStore(this);
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        // Created before the session request starts, so any later binding or poll finds a map.
        processedResults = Collections.synchronizedMap(new HashMap<Long, CachedImage>());

        // The intent must carry "imageUri" as a string extra, since Uri.parse throws on null.
        // "token" is passed on to uploads as it is.
        imageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
        authToken = getIntent().getStringExtra("token");

        // Decoded with the same 1920 argument used for print uploads and crop results; this bitmap
        // is the base of every blend.
        sourceBitmap = BitmapLoader.decodeScaled(imageUri, getContentResolver(), 1920);
        // Only the backdrop shows the blur. resultBitmap stays null until a style result is
        // fetched, which is what the save button checks.
        final Bitmap blurredBitmap = sourceBitmap != null ? blurBitmap(this, sourceBitmap) : null;

        blurImage.setImageBitmap(blurredBitmap);

        // finish() only schedules the close, so the setup below still runs for this instance.
        if (sourceBitmap == null) {
            Toast.makeText(this, getText(R.string.error_general), Toast.LENGTH_SHORT).show();
            finish();
        }

        chooseStyleView = findViewById(R.id.chooseStyleLayout);
        filterIntensityLayout = findViewById(R.id.filter_intensity_layout);
        filterIntensityLayout.setVisibility(View.GONE);

        statusText = findViewById(R.id.status_text);
        statusText.setVisibility(View.GONE);

        intensitySeekBar = findViewById(R.id.filter_intensity_seek_bar);
        // The last progress value is kept in the listener and applied only when the thumb is
        // released, so a drag causes one blend instead of one per step.
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                this.progress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyIntensity(progress);
            }
        });

        // Apply keeps the blend now shown and returns to the style list.
        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterIntensityLayout.setVisibility(View.GONE);
                chooseStyleView.setVisibility(View.VISIBLE);

                if (AppConfig.interstitialAd.isLoaded()) {
                    AppConfig.interstitialAd.show();
                }
            }
        });

        // Cancel restores the full-strength result (intensity 100) and moves the seek bar to match
        // before returning to the style list.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyIntensity(100);
                intensitySeekBar.setProgress(100);
                filterIntensityLayout.setVisibility(View.GONE);
                chooseStyleView.setVisibility(View.VISIBLE);
            }
        });

        // Set before the session request below is made, so every network callback that uses
        // activity finds it assigned.
        activity = this;

        previewImage = findViewById(R.id.preview);
        previewImage.setImageURI(imageUri);

        loadingProgress = findViewById(R.id.load_style_progress);

        progressGif.setGifFromResource(R.drawable.progress123);
        sampleList = findViewById(R.id.recycler_view);
        sampleList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        saveButton = findViewById(R.id.btnSave);
        saveButton.setVisibility(View.GONE);
        // Saving runs only once a result is shown. Watermarking and the file write run on a new
        // thread, while the interstitial check runs on every tap.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (resultBitmap != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            if (saveAndShare(renderFinalBitmap()))
                                Snackbar.make(coordinatorLayout, getString(R.string.save_hint), Snackbar.LENGTH_LONG).show();
                        }
                    }).start();
                }

                if (AppConfig.interstitialAd.isLoaded()) {
                    AppConfig.interstitialAd.show();
                }
            }
        });

        // start loading the styles
        loadingProgress.setVisibility(View.VISIBLE);
        // Styles load only after a session is granted, because its id becomes deviceId, which
        // every upload and poll sends. If the session is refused, no styles are loaded, so no
        // upload can start.
        final SessionManager sessionManager = new SessionManager(this);
        sessionManager.requestSession(new SessionManager.SessionCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    deviceId = sessionManager.getSessionId();
                    loadStyles();
                } else {
                    Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Passes resultBitmap, the version currently shown including any blend, to the watermarking
     * step.
     */
    private Bitmap renderFinalBitmap() {
        return ImageUtils.addWatermark(activity, resultBitmap);
    }

    /**
     * For example, a premium plan gives 1920 and any other plan 1080.
     */
    private int getUploadResolution() {
        return planManager.isPremium() ? 1920 : 1080;
    }

    /**
     * Starts from a new empty list, asks for styles with the plan-dependent parameter, and builds
     * each entry with StyleItem.fromJson. The adapter is attached only after the whole array has
     * been parsed, so one bad entry leaves the list without an adapter and shows a network error.
     * The spinner is hidden on both success and failure.
     */
    private void loadStyles() {
        this.styles = new ArrayList<>();

        ApiClient.getStyles(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "getStyles statusCode: " + statusCode);

                try {
                    JSONObject response = new JSONObject(new String(responseBody));
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        styles.add(StyleItem.fromJson(data.getJSONObject(i)));
                    }
                    styleAdapter = new StyleAdapter();
                    sampleList.setAdapter(styleAdapter);
                } catch (Exception ex) {
                    Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                } finally {
                    loadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                loadingProgress.setVisibility(View.GONE);
            }

        }, planManager.getStylesParameter());
    }

    /**
     * Reads the outer styles list directly, so its item count follows whatever loadStyles put
     * there.
     */
    private class StyleAdapter extends RecyclerView.Adapter<StyleViewHolder> {

        @Override
        public StyleViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_style, parent, false);
            return new StyleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StyleViewHolder holder, int position) {
            StyleItem style = styles.get(position);
            holder.bind(style);
        }

        @Override
        public int getItemCount() {
            return styles.size();
        }

    }

    /**
     * Shows one style's thumbnail and selection marker, and turns a tap into either an upload or
     * the display of the stored result.
     */
    private class StyleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView styleImage, selectionIndicator;
        private StyleItem style;
        private Long previousStyleId;

        public StyleViewHolder(View view) {
            super(view);

            this.styleImage = view.findViewById(R.id.style);
            this.selectionIndicator = view.findViewById(R.id.selector);

            view.setOnClickListener(this);
        }

        /**
         * Clears every selected flag before setting the tapped one, so at most one style is
         * marked, and then rebinds the whole list to redraw the markers.
         */
        private void selectStyle(int position) {
            for (StyleItem s : styles) {
                s.selected = false;
            }
            styles.get(position).selected = true;
            styleAdapter.notifyDataSetChanged();
        }

        /**
         * Uses the processed image as the thumbnail once the style has a stored result, and the
         * server's preview image otherwise. The downloaded flag is only ever set to true here,
         * never cleared. A selected style shows the fader icon once it has a result and a check
         * mark before that.
         */
        public void bind(StyleItem style) {
            this.style = style;

            // check if result already processed
            CachedImage cachedImage = processedResults.get(style.styleId);
            if (cachedImage != null) {
                Picasso.with(activity).load(cachedImage.imageUrl).into(styleImage);
            } else {
                Log.println(Log.ASSERT, "style.filePath", style.filePath);
                Picasso.with(activity).load(styleBaseUrl + style.filePath).into(styleImage);
            }

            if (processedResults.containsKey(this.style.styleId)) {
                this.style.downloaded = true;
            }

            if (this.style.selected) {
                selectionIndicator.setVisibility(View.VISIBLE);
                if (this.style.downloaded) {
                    selectionIndicator.setImageResource(R.drawable.ic_art_fader);
                } else {
                    selectionIndicator.setImageResource(R.drawable.ic_check_circle);
                }
            } else {
                selectionIndicator.setVisibility(View.GONE);
            }
        }

        /**
         * Ignored until a style is bound and while an upload is running. A style with a stored
         * result is loaded again from its image URL on a new thread and shown when ready, without
         * uploading. Any other style is uploaded as PREMIUM or NORMAL, depending on the plan.
         */
        @Override
        public void onClick(final View view) {
            Log.d(TAG, "onClick");
            if (style != null && !uploading) {
                previousStyleId = selectedStyleId;
                selectedStyleId = style.styleId;
                final Long styleId = style.styleId;

                selectStyle(getAdapterPosition());

                // check if style already processed
                final CachedImage cachedImage = processedResults.get(style.styleId);
                if (cachedImage != null) {

                    // The seek bar is reset to 100 because the reloaded result is shown unblended.
                    intensitySeekBar.setProgress(100);
                    progressGif.setVisibility(View.VISIBLE);
                    applyEffectLabel.setVisibility(View.VISIBLE);
                    nativeAdContainer.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE);
                    new Thread(new Runnable() {


                        @Override
                        public void run() {
                            try {
                                resultBitmap = Picasso.with(activity).load(cachedImage.imageUrl).get();

                                // cachedBitmap keeps the unblended result. applyIntensity
                                // overwrites resultBitmap with each blend, but always blends from
                                // this copy.
                                cachedBitmap = resultBitmap;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    previewImage.setImageBitmap(resultBitmap);
                                    progressGif.setVisibility(View.GONE);
                                    applyEffectLabel.setVisibility(View.GONE);
                                    nativeAdContainer.setVisibility(View.GONE);
                                    mainLayout.setVisibility(View.GONE);
                                    previewImage.setVisibility(View.VISIBLE);

                                }
                            });
                        }
                    }).start();
                    if (previousStyleId == selectedStyleId) {
                        filterIntensityLayout.setVisibility(View.VISIBLE);
                        chooseStyleView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (planManager.isPremium()) {
                        uploadPhoto(styleId, PhotoSubmission.Type.PREMIUM);
                    } else {
                        uploadPhoto(styleId, PhotoSubmission.Type.NORMAL);
                    }
                }
            }
        }

    };

}
