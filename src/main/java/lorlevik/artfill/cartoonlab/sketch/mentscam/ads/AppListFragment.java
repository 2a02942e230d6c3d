/*
 * Shows a three-column grid of other apps, each cell with a logo and a name, and adds a native ad
 * to a container once that ad loads. The app list lives in Start's shared static list:
 * onCreateView reuses it when it is filled, otherwise loadApps reads it from the local Tbl_App
 * table, and only an empty table makes loadRemoteApps fetch it with a Volley POST. Tapping a cell
 * opens the app's link with a view intent and then posts a click report to the URL that
 * loadRemoteApps decrypts into AesCipher.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

import lorlevik.artfill.cartoonlab.sketch.mentscam.AppConfig;
import lorlevik.artfill.cartoonlab.sketch.mentscam.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListFragment extends Fragment
{
    /**
     * Static, so loadApps and the network callback set the adapter on whichever grid onCreateView
     * stored last; each new view replaces it.
     */
    public static RecyclerView recyclerView;
    ImageView backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        // Starts the ad request with the inflated root, which the load callback later searches for
        // banner_container.
        loadNativeAd(v);

        backButton = v.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Moves the pager held in Start back to its first page rather than closing
                // anything.
                Start.viewPager.setCurrentItem(0);
            }
        });
        recyclerView = v.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // A filled shared list from an earlier load is reused without touching the database or
        // network; an empty one starts loadApps, which may in turn go remote.
        if (Start.appList.size() > 0)
            recyclerView.setAdapter(new AppListAdapter(Start.appList, getActivity()));
        else loadApps();
        return v;
    }

    /**
     * Keeps the very list it is given, so a later replacement of Start.appList is only shown once
     * a new adapter is built, which is why each load path sets one.
     */
    public static class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        ArrayList<AppInfo> apps;
        Context context;

        public AppListAdapter(ArrayList<AppInfo> apps, Activity mContext)
        {
            this.context = mContext;
            this.apps = apps;
        }

        @Override
        public int getItemCount()
        {
            return apps.size();
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Giving each position its own view type means RecyclerView only reuses a holder for the
         * same position; onCreateViewHolder ignores the type and inflates the same layout for all.
         */
        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_item, parent, false);


            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because onCreateViewHolder only returns AppViewHolder.
            AppViewHolder viewHolder = (AppViewHolder) holder;
            viewHolder.bind(position);

        }


        public class AppViewHolder extends RecyclerView.ViewHolder
        {
            TextView title;
            ImageView icon;

            RelativeLayout downLayout;


            /**
             * Position of the entry last bound; the click listener uses the final bind parameter
             * instead.
             */
            int position;

            public AppViewHolder(View convertview)
            {
                super(convertview);
                downLayout = convertview.findViewById(R.id.down_lay);
                icon = convertview.findViewById(R.id.icon1);
                title = convertview.findViewById(R.id.title1);

            }


            public void bind(final int position)
            {
                this.position = position;
                // The default icon shows while the logo loads and stays if loading fails.
                Glide.with(context).load(apps.get(position).getLogo()).placeholder(R.drawable.deafult_icon).error(R.drawable.deafult_icon).into(icon);
                Typeface face = Typeface.createFromAsset(context.getAssets(), "font/BebasNeue-Bold.otf");
                title.setTypeface(face);
                // Selection is what lets a TextView run its marquee scroll, if its layout enables
                // marquee.
                title.setSelected(true);
                // Concatenating with an empty string turns a null name into the text null instead
                // of throwing.
                title.setText("" + apps.get(position).getName());

                //---------open apps -------------
                downLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openApp(position);

                    }
                });


            }
        }
        /**
         * Starts the view intent before reporting; if no activity can handle the link,
         * startActivity throws and no report is sent.
         */
        public void openApp(final int position)
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apps.get(position).getLink()));
            context.startActivity(viewIntent);
            reportClick(apps.get(position).getLink(), context);
        }
        //---------------- Request Report Click -------------------------------
        private void reportClick(final String applicationUrl, final Context context)
        {
            // Sends the entry's link as PackageName with this app's own package name and a click
            // status; a JSONException leaves the object partly filled and it is still posted.
            JSONObject mainObj = new JSONObject();

            try
            {
                mainObj.put("PackageName", applicationUrl);
                mainObj.put("AppPackageName", context.getPackageName());
                mainObj.put("Status", "click");
            }
            catch (JSONException e)
            {
                e.printStackTrace();

            }
            // Uses whatever value the field holds now, which loadRemoteApps sets when it decrypts
            // the stored URL.
            String requestURL = AesCipher.appListUrl;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, requestURL, mainObj, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    Log.i("res==>", "send successfully...");

                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.i("e==>", " --error-- ");
                }
            });
            // Initial timeout of 500000 ms, that is 500 seconds, with Volley's default retry count
            // and backoff multiplier.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            Start.getRequestQueue(context).add(jsObjRequest);

        }


    }

    public void loadApps()
    {
        // Columns are read by index: 1 name, 2 link, 3 account, 4 logo, 5 banner; column 0 is not
        // read.
        Cursor cursor = Start.database.rawQuery("SELECT * FROM Tbl_App", null);

        // Log.ASSERT lines show at every log level.
        Log.println(Log.ASSERT, "curson", "" + cursor.getCount());
        if (cursor.getCount() > 0)
        {
            // A fresh list replaces the shared one, so rows never pile onto an older list.
            Start.appList = new ArrayList<AppInfo>();
            while (cursor.moveToNext())
            {
                AppInfo ci = new AppInfo();
                // The regex matches two or more apostrophes in a row and collapses them to one, so
                // it''s is shown as it's.
                ci.setName(cursor.getString(1).replaceAll("'+'", "'"));
                ci.setLink(cursor.getString(2).replaceAll("'+'", "'"));
                ci.setLogo(cursor.getString(4).replaceAll("'+'", "'"));
                ci.setBanner(cursor.getString(5).replaceAll("'+'", "'"));
                ci.setAccount(cursor.getString(3).replaceAll("'+'", "'"));
                Start.appList.add(ci);

                Log.println(Log.ASSERT, "icon", cursor.getString(3));
                Log.println(Log.ASSERT, "banner", cursor.getString(4));

                Log.println(Log.ASSERT, "aaaaaaexithome", "" + Start.appList.size());


            }

            // Set once, after every row has been read.
            recyclerView.setAdapter(new AppListAdapter(Start.appList, getActivity()));

        }
        else
        {
            Log.println(Log.ASSERT, "aaaaaaexithome", "entry");
            // Only an empty table leads to the network fetch.
            loadRemoteApps();
        }
        // Closed on both branches; loadRemoteApps returns as soon as the request is queued, so the
        // cursor is not held while it runs.
        cursor.close();
    }

    private void loadNativeAd(final View view)
    {
        final NativeAd nativeAd = new NativeAd(getContext(), AppConfig.facebookPlacementId);

        // The ad view is added to banner_container only inside the onAdLoaded callback, so the
        // container stays empty until it runs. The other callbacks do nothing.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Renders the loaded ad with the library's template at its 120 height type.
                View adView = NativeAdView.render(getContext(), nativeAd, NativeAdView.Type.HEIGHT_120);

                // Add the Native Ad View to your ad container.
                LinearLayout adContainer = view.findViewById(R.id.banner_container);
                adContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    private void loadRemoteApps()
    {
        JSONObject mainObj = new JSONObject();

        try
        {
            // The request body carries only the category, taken from the home string resource.
            mainObj.put("Category", getResources().getString(R.string.home));

        }
        catch (JSONException e)
        {
            e.printStackTrace();

        }
        try
        {
            // Both URLs are decrypted into AesCipher's static fields before the request is built;
            // if the first call throws, the second is skipped, and the request below uses whatever
            // values the fields already held.
            AesCipher.appListUrl = AesCipher.decryptString(AesCipher.encryptedAppListUrl, "*****");
            AesCipher.imageBaseUrl = AesCipher.decryptString(AesCipher.encryptedImageBaseUrl, "*****");
        }
        catch (GeneralSecurityException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Volley delivers this listener on the main thread, which is where the adapter is set.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, AesCipher.appListUrl, mainObj, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {


                    JSONArray jsonArray = response.getJSONArray("result");

                    // The shared list is replaced only after every entry has parsed. If a
                    // JSONException occurs partway, it and the adapter stay as they were.
                    ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject imgObj = jsonArray.getJSONObject(i);


                        AppInfo ci = new AppInfo();


                        ci.setName(imgObj.getString("app_name"));
                        ci.setLink(imgObj.getString("app_link"));
                        // Logo and banner values get the decrypted image base URL prefixed; name,
                        // link and account are used as returned.
                        ci.setLogo(AesCipher.imageBaseUrl + imgObj.getString("app_logo"));
                        ci.setBanner(AesCipher.imageBaseUrl + imgObj.getString("app_banner"));
                        ci.setAccount(imgObj.getString("app_account"));


                        //-------------------- add to array list----------------------
                        apps.add(ci);


                        Log.println(Log.ASSERT, "icon", AesCipher.imageBaseUrl + imgObj.getString("app_logo"));
                        Log.println(Log.ASSERT, "banner", imgObj.getString("app_banner"));

                        Log.println(Log.ASSERT, "app_name", imgObj.getString("app_name"));
                        Log.println(Log.ASSERT, "app_link", imgObj.getString("app_link"));
                        Log.println(Log.ASSERT, "app_account", imgObj.getString("app_account"));


                        Log.println(Log.ASSERT, "aaaaaahome", "" + apps.size());



                    }
                    Start.appList = apps;
                    // A fragment that has left its activity sets no adapter.
                    if (getActivity() != null)
                        recyclerView.setAdapter(new AppListAdapter(Start.appList, getActivity()));


                }

                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Failures are only logged; the grid keeps whatever adapter it had, or none.
                Log.i("e==>", " --error-- " + error.getMessage());
            }
        });
        // Same 500-second initial timeout and default retry settings as the click report.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Start.getRequestQueue(getActivity()).add(jsObjRequest);
    }
}
