/*
 * Runs a home screen with a gallery-pick button, a rate button, an album button, a privacy link,
 * ad slots and a three-column grid of promoted apps. The grid's list comes from Start.appList when
 * it already has entries, otherwise from the SQLite table Tbl_App, and only when that table is
 * empty from a POST to a server. Each of these paths installs an AppListAdapter on the static
 * recyclerView. When the AdMob interstitial in interstitialAd is loaded, opening
 * MyCreationActivity or PhotoUploadActivity waits until the ad closes. Tapping a grid entry opens
 * its link and posts a click event to the same URL that served the list.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lorlevik.artfill.cartoonlab.sketch.mentscam.AppConfig;
import lorlevik.artfill.cartoonlab.sketch.mentscam.MyCreationActivity;
import lorlevik.artfill.cartoonlab.sketch.mentscam.PhotoUploadActivity;
import lorlevik.artfill.cartoonlab.sketch.mentscam.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Static so the Volley callback and loadAppsFromDatabase can reach the grid of the most
     * recently created view; each onCreateView overwrites it.
     */
    public static RecyclerView recyclerView;
    /**
     * Holds the last picked image; a result with no data keeps the earlier value, and the deferred
     * ad callback reads the field only when the ad closes.
     */
    Uri imageUri;
    /**
     * Replaced by loadInterstitialAd in onCreateView, in onResume when not loaded, and after every
     * close, so the listeners attached in the click handlers always belong to the instance being
     * shown.
     */
    InterstitialAd interstitialAd;

    /**
     * Builds a fresh interstitial and starts an asynchronous load; until it finishes isLoaded() is
     * false, so the navigation handlers go straight to their activity instead of showing an ad.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(AppConfig.admobUnitId);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("7C148131BCF3CD5622929C350DC49AFA").build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Request code 101 must match the case in onRequestPermissionsResult; the answer arrives
     * asynchronously, and onCreateView carries on without waiting for it.
     */
    private void requestPermissions() {
        requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        }, 101);
    }

    /**
     * Posts {"Category": <home string>} to the app list URL. The URLs are decrypted again into
     * static AesCipher fields on every call.
     */
    private void loadAppsFromServer() {
        // If the put fails the exception is only printed and the request is still sent, with an
        // empty body.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Category", getResources().getString(R.string.home));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // decrypt the server URLs
        try {
            // A failed decryption is only printed, so the request below uses whatever appListUrl
            // already held.
            AesCipher.appListUrl = AesCipher.decryptString(AesCipher.encryptedAppListUrl, "*****");
            AesCipher.imageBaseUrl = AesCipher.decryptString(AesCipher.encryptedImageBaseUrl, "*****");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                AesCipher.appListUrl,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // A missing key in any entry throws JSONException, which skips
                            // setAdapter and leaves Start.appList as it was.
                            JSONArray jsonArray = response.getJSONArray("result");

                            // Entries collect in a new list so that Start.appList is replaced only
                            // after every entry has parsed.
                            ArrayList<AppInfo> apps = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                AppInfo item = new AppInfo();
                                item.setName(jsonObject.getString("app_name"));
                                item.setLink(jsonObject.getString("app_link"));
                                // The server sends only the path part of the logo and banner, and
                                // the decrypted base is prefixed to it: base "B/" plus "x.png" is
                                // stored as "B/x.png".
                                item.setLogo(AesCipher.imageBaseUrl + jsonObject.getString("app_logo"));
                                item.setBanner(AesCipher.imageBaseUrl + jsonObject.getString("app_banner"));
                                item.setAccount(jsonObject.getString("app_account"));
                                apps.add(item);
                                Log.println(Log.ASSERT, "icon", AesCipher.imageBaseUrl + jsonObject.getString("app_logo"));
                                Log.println(Log.ASSERT, "banner", jsonObject.getString("app_banner"));
                                Log.println(Log.ASSERT, "app_name", jsonObject.getString("app_name"));
                                Log.println(Log.ASSERT, "app_link", jsonObject.getString("app_link"));
                                Log.println(Log.ASSERT, "app_account", jsonObject.getString("app_account"));
                                Log.println(Log.ASSERT, "aaaaaahome", "" + apps.size());
                            }
                            // Start.appList is static, so a later onCreateView finds it non-empty
                            // and reuses it without any database or network work.
                            Start.appList = apps;
                            // here set list to adapter, unless this fragment has left its activity
                            if (getActivity() != null)
                                recyclerView.setAdapter(new AppListAdapter(Start.appList, getActivity()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request is only logged; the grid keeps whatever adapter it had,
                        // or none.
                        Log.i("e==>", " --error-- " + error.getMessage());
                    }
                }
        );

        // Volley's DefaultRetryPolicy takes timeout, retries and backoff multiplier: the first
        // attempt waits 500000 ms, and the one retry waits 500000 + 500000×1 = 1000000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1));
        Start.getRequestQueue(getActivity()).add(jsonObjectRequest);

    }

    /**
     * Wires the gallery, rate and album buttons of the inflated view; the privacy link is wired
     * separately in onCreateView.
     */
    private void setupClickListeners(View v) {
        v.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only while a network is connected or connecting; with no active
                // network just a toast appears.
                if (isNetworkAvailable(getContext())) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The picker starts only when some activity resolves ACTION_PICK, so a device
                    // without one gets no crash and no feedback; request code 1 is matched in
                    // onActivityResult.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null)
                        startActivityForResult(intent, 1);
                } else
                    Toast.makeText(getContext(), "Please Connect to Internet", Toast.LENGTH_SHORT).show();
            }
        });


        v.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.println(Log.ASSERT, "aaa", "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                // Opens the store page for this app's own package through whatever handles
                // ACTION_VIEW for that URL.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        });

        v.findViewById(R.id.ll_Album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When interstitialAd.isLoaded() is true, opening MyCreationActivity waits for the
                // listener's onAdClosed() callback. Otherwise it opens at once. The callback calls
                // loadInterstitialAd, which swaps in a new instance before navigating.
                if (interstitialAd.isLoaded()) {

                    // Setting the listener just before show replaces any listener left on this
                    // instance by an earlier tap.
                    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadInterstitialAd();
                            startActivity(new Intent(getContext(), MyCreationActivity.class));
                        }
                    });
                    interstitialAd.show();
                } else {
                    startActivity(new Intent(getContext(), MyCreationActivity.class));
                }

            }
        });
    }

    /**
     * When the native ad loads it is rendered at the HEIGHT_300 size and appended to
     * native_ad_container in the given view; the other callbacks are empty, so a failed load
     * leaves the container empty.
     */
    private void loadNativeAd(final View view) {
        final NativeAd nativeAd = new NativeAd(getContext(), AppConfig.facebookPlacementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(getContext(), nativeAd, NativeAdView.Type.HEIGHT_300);
                LinearLayout adContainer = view.findViewById(R.id.native_ad_container);
                adContainer.addView(adView);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_activity, container, false);
        // Two interstitials load here: this fragment's own, used by its buttons, and the one
        // AppConfig manages with the same unit id.
        loadInterstitialAd();
        AppConfig.loadInterstitial(getContext(), AppConfig.admobUnitId);
        loadNativeAd(view);
        // Asks for storage, camera and audio unless hasPermissions reports all four as granted.
        if (!hasPermissions())
            requestPermissions();
        setupClickListeners(view);

        TextView privacy = view.findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://privacy.example/"));
                startActivity(intent);
            }
        });
        if (!hasPermissions())
            requestPermissions();

        recyclerView = view.findViewById(R.id.recyclerview);

        // Lays the promoted apps out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // A list already in Start.appList is reused; otherwise loadAppsFromDatabase reads the
        // table and falls through to the server only when the table is empty.
        if (Start.appList.size() > 0) {
            // here set list to adapter
            recyclerView.setAdapter(new AppListAdapter(Start.appList, getActivity()));
        } else {
            loadAppsFromDatabase();
        }


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, from the gallery button, is handled; other codes are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A result without a URI leaves imageUri as it was, so an image from an
                    // earlier pick can still be sent on.
                    if (data != null && data.getData() != null) {
                        imageUri = data.getData();
                    }
                    if (imageUri != null) {

                        // Same deferral as the album button: with interstitialAd.isLoaded() true,
                        // PhotoUploadActivity starts from the listener callback, which reads the
                        // imageUri field at that time.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    loadInterstitialAd();
                                    Intent intent = new Intent(getContext(), PhotoUploadActivity.class);
                                    intent.putExtra("imageUri", imageUri.toString());
                                    startActivity(intent);
                                }
                            });
                            interstitialAd.show();
                        } else {
                            // The URI travels as a string under the extra key "imageUri".
                            Intent intent = new Intent(getContext(), PhotoUploadActivity.class);
                            intent.putExtra("imageUri", imageUri.toString());
                            startActivity(intent);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {

                // allow1 and allow2 track read and write storage, the first two entries of the
                // requested array; the camera and audio results do not affect the toast.
                boolean allow1 = false;
                boolean allow2 = false;

                // An empty grantResults array, as when the request is cancelled, shows no toast.
                if (grantResults.length > 0) {
                    allow1 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    allow2 = grantResults[1] == PackageManager.PERMISSION_GRANTED;


                    if (allow1 && allow2) {
                        Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;

        }
    }

    /**
     * Returns true only when all four permissions from requestPermissions are granted; a single
     * denial makes onCreateView ask again.
     */
    public boolean hasPermissions() {
        int res;
        res = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int res1 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int res2 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int res3 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);


        return res == PackageManager.PERMISSION_GRANTED
                &&
                res1 == PackageManager.PERMISSION_GRANTED&&
                res2 == PackageManager.PERMISSION_GRANTED&&
                res3 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null active network means no connection, giving false; isConnectedOrConnecting also counts
     * a link that is still being set up.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void loadAppsFromDatabase() {
        // Columns used: 1 name, 2 link, 3 account, 4 logo, 5 banner; column 0 is never read.
        Cursor c = Start.database.rawQuery("SELECT * FROM Tbl_App", null);
        Log.println(Log.ASSERT, "curson", c.getCount() + "");
        if (c.getCount() > 0) {
            Start.appList = new ArrayList<>();
            while (c.moveToNext()) {
                // stored values have their quotes doubled; collapse them back
                AppInfo item = new AppInfo();
                // The pattern "'+'" matches two or more consecutive quotes, so "it''s" becomes
                // "it's" and "a'''b" becomes "a'b", while a lone quote stays as it is.
                item.setName(c.getString(1).replaceAll("'+'", "'"));
                item.setLink(c.getString(2).replaceAll("'+'", "'"));
                item.setLogo(c.getString(4).replaceAll("'+'", "'"));
                item.setBanner(c.getString(5).replaceAll("'+'", "'"));
                item.setAccount(c.getString(3).replaceAll("'+'", "'"));
                Start.appList.add(item);
                Log.println(Log.ASSERT, "icon", c.getString(3));
                Log.println(Log.ASSERT, "banner", c.getString(4));
                Log.println(Log.ASSERT, "aaaaaaexithome", "" + Start.appList.size());
            }
            // here set list to adapter
            recyclerView.setAdapter(new AppListAdapter(Start.appList, getActivity()));

        } else {
            Log.println(Log.ASSERT, "aaaaaaexithome", "entry");
            // An empty table falls through to the server, whose callback later fills Start.appList
            // and sets the adapter.
            loadAppsFromServer();
        }
        // Closed only after the adapter is set or the server request is queued; the queued request
        // runs independently of the cursor.
        c.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a new interstitial only when interstitialAd.isLoaded() returns false; an instance for
        // which it is true is kept.
        if (!interstitialAd.isLoaded())
            loadInterstitialAd();
    }

    /**
     * Holds the list it is given by reference, so when Start.appList is passed in, the adapter
     * shows that same list object.
     */
    public static class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<AppInfo> apps;
        Context context;


        public AppListAdapter(ArrayList<AppInfo> arrApp, Activity context1) {
            context = context1;
            this.apps = arrApp;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a recycled holder is
            // reused only for the position it was created for.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppViewHolder viewHolder = (AppViewHolder) holder;
            viewHolder.bind(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public class AppViewHolder extends RecyclerView.ViewHolder {
            /**
             * Records the position at bind time; the click listener uses its own captured copy.
             */
            int position;
            RelativeLayout container;
            ImageView iconView;
            TextView titleView;

            public AppViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.down_lay);
                iconView = itemView.findViewById(R.id.icon1);
                titleView = itemView.findViewById(R.id.title1);
            }

            public void bind(final int position) {
                this.position = position;
                // Glide shows the default icon while the logo loads and again if loading fails.
                Glide.with(context).load(apps.get(position).getLogo()).placeholder(R.drawable.deafult_icon).error(R.drawable.deafult_icon).into(iconView);
                // The typeface is created from assets again on every bind.
                Typeface font = Typeface.createFromAsset(context.getAssets(), "font/BebasNeue-Bold.otf");
                titleView.setTypeface(font);
                // Selection is what lets a TextView whose layout sets marquee ellipsizing scroll
                // its text.
                titleView.setSelected(true);
                titleView.setText("" + apps.get(position).getName());
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openApp(position);
                    }
                });

            }
        }

        /**
         * Starts ACTION_VIEW on the entry's link through the Activity given to the constructor,
         * then reports the click.
         */
        public void openApp(int position) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(apps.get(position).getLink()));
            context.startActivity(intent);
            sendClickEvent(apps.get(position).getLink(), context);
        }

        /**
         * The parameter named packageName receives the app link, and the body is {PackageName:
         * link, AppPackageName: this app's package, Status: "click"}, posted to
         * AesCipher.appListUrl as loadAppsFromServer last set it.
         */
        private void sendClickEvent(final String packageName, Context ctx) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("PackageName", packageName);
                jsonObject.put("AppPackageName", ctx.getPackageName());
                jsonObject.put("Status", "click");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    AesCipher.appListUrl,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("res==>", "send successfully...");

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The click event is fire-and-forget: a failure is logged with no
                            // message and is not queued again beyond the retry policy.
                            Log.i("e==>", " --error-- ");
                        }
                    }
            );

            // Same policy as the list request: one retry, with the timeout growing from 500000 to
            // 1000000 ms.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1));
            Start.getRequestQueue(ctx).add(jsonObjectRequest);
        }
    }
}
