/*
 * Runs the start screen. It opens the local Recommandation database and loads recommended apps
 * either from a JSON feed, when a network is connected, or from table Tbl_App. fetchAppList
 * decrypts the feed and image URLs with AesCipher and sends a Volley GET. Its response rewrites
 * Tbl_App and gives a new appList to the recycler views of HomeFragment and AppListFragment, the
 * two pages of the ViewPager. A NetworkChangeReceiver, registered in onCreate and removed in
 * onDestroy, calls fetchLinksDelayed on connectivity broadcasts; four seconds later that may start
 * a LinkFetchTask, which fills linkList from the dashboard URL. viewPager, appList, linkList and
 * database are public static, so other classes share them.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.ads;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import lorlevik.artfill.cartoonlab.sketch.mentscam.AppConfig;
import lorlevik.artfill.cartoonlab.sketch.mentscam.JsonFetcher;
import lorlevik.artfill.cartoonlab.sketch.mentscam.PathHolder;
import lorlevik.artfill.cartoonlab.sketch.mentscam.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Start extends AppCompatActivity {
    /**
     * Assigned in onCreate; onBackPressed and setupPager rely on it having been found in the
     * layout.
     */
    public static ViewPager viewPager;
    /**
     * fetchAppList and loadAppsFromDb replace this list rather than clear it, so an adapter built
     * from an earlier list keeps showing the old one.
     */
    public static ArrayList<AppInfo> appList=new ArrayList<>();
    /**
     * Filled only by LinkFetchTask; fetchLinksDelayed starts a new task only while this list is
     * empty.
     */
    public static ArrayList<PathHolder> linkList=new ArrayList<>();
    RelativeLayout rateLayout,yesLayout,noLayout;
    /**
     * Opened in onCreate, which must run before fetchAppList or loadAppsFromDb touches Tbl_App.
     */
    public static SQLiteDatabase database;
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue, made on first use, so that its dispatcher threads start once.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The application context is passed so that the cached queue does not keep this activity
        // alive.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Page 0 is HomeFragment and page 1 is AppListFragment. onBackPressed depends on this order,
     * and both pages use the same home title.
     */
    private void setupPager(ViewPager viewPager){
        TabPagerAdapter tabPagerAdapter=new TabPagerAdapter(getSupportFragmentManager());
        tabPagerAdapter.addFragment(new HomeFragment(), getString(R.string.home));
        tabPagerAdapter.addFragment(new AppListFragment(), getString(R.string.home));
        viewPager.setAdapter(tabPagerAdapter);

    }
    /**
     * onCreate calls this right after openOrCreateDatabase, so there it reports on a file that has
     * just been opened or created.
     */
    private static boolean databaseExists(Context context, String databaseName) {
        return context.getDatabasePath(databaseName).exists();
    }

    /**
     * Counts only a fully connected active network, whereas isNetworkConnecting below also accepts
     * a network that is still connecting.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }
    /**
     * Runs from onCreate and again from ProgressDemoTask, so one launch can send two requests, and
     * each response rewrites Tbl_App.
     */
    private void fetchAppList(){
        try {
            // If decryption throws, the URL fields keep their earlier values, and the request
            // below is still built with them.
            AesCipher.appListUrl = AesCipher.decryptString(AesCipher.encryptedAppListUrl,"*****");
            AesCipher.imageBaseUrl=AesCipher.decryptString(AesCipher.encryptedImageBaseUrl,"*****");
        }catch (GeneralSecurityException ex){
            ex.printStackTrace();
        }catch (IOException exc){
            exc.printStackTrace();
        }

        // Volley delivers both listeners on the main thread, so onResponse can set adapters
        // directly even when the request was queued from a worker thread.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,AesCipher.appListUrl, null,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The table is emptied before the loop; if a JSONException stops the loop
                    // partway, the table and appList keep only the entries handled up to that
                    // point.
                    database.execSQL("delete from Tbl_App");
                    appList = new ArrayList<AppInfo>();
                    // Expects {"Variable":[{app_name, app_link, app_account, app_logo,
                    // app_banner}, ...]}; any missing key throws JSONException and ends the loop.
                    JSONArray jsonArray = response.getJSONArray("Variable");


                    for (int i=0;i<jsonArray.length();i++){

                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        Log.println(Log.ASSERT,"JSONArray","entry");
                        // Each apostrophe is doubled before storing, and package_name receives
                        // app_link. The in-memory appList below keeps the unmodified strings.
                        database.execSQL("INSERT INTO Tbl_App(s_id,app_name,package_name,app_account,app_logo,app_banner)VALUES(null,?,?,?,?,?)",
                                new Object[]{
                                        jsonObject.getString("app_name").replaceAll("'","''"),
                                        jsonObject.getString("app_link").replaceAll("'","''"),
                                        jsonObject.getString("app_account").replaceAll("'","''"),
                                        AesCipher.imageBaseUrl+jsonObject.getString("app_logo").replaceAll("'","''"),
                                        AesCipher.imageBaseUrl+jsonObject.getString("app_banner").replaceAll("'","''")
                                });
        // Logo and banner again become imageBaseUrl followed by the JSON value, matching the table
        // row except that apostrophes are not doubled.
        AppInfo appInfo = new AppInfo();
        appInfo.setName(jsonObject.getString("app_name"));
        appInfo.setLink(jsonObject.getString("app_link"));
        appInfo.setLogo(AesCipher.imageBaseUrl + jsonObject.getString("app_logo"));
        appInfo.setBanner(AesCipher.imageBaseUrl + jsonObject.getString("app_banner"));
        appInfo.setAccount(jsonObject.getString("app_account"));
                                                        appList.add( appInfo);
                        Log.println(Log.ASSERT,"icon",AesCipher.imageBaseUrl+jsonObject.getString("app_logo"));


                    }
                    // Both fragments must already have set their static recyclerView fields by the
                    // time the response arrives.
                    HomeFragment.recyclerView.setAdapter(new HomeFragment.AppListAdapter(appList, Start.this));
                    AppListFragment.recyclerView.setAdapter(new AppListFragment.AppListAdapter(appList,Start.this));

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a log line is written, and appList and Tbl_App stay as they
                // were.
                Log.i("e==>", " --error-- " + error.getMessage());

            }
        });

        // 500000 ms is a 500 s socket timeout; with one retry and backoff multiplier 1.0, Volley
        // doubles it, so the retry waits up to 1000 s.
        final int MY_SOCKET_TIMEOUT_MS = 500000;
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,1,1.0f));

        getRequestQueue(this).add(jsObjRequest);

    }
    @Override
    public void onBackPressed()
    {
        // On page 0, back moves to page 1 instead of leaving; the exit dialog appears only from
        // page 1 onward.
        if (viewPager.getCurrentItem()==0)
        {
            viewPager.setCurrentItem(1);

        }
        else {
            // A new dialog with new listeners is built on each such back press; exit_dialog must
            // contain the rate, yes and no views.
            final Dialog dialog=new Dialog(Start.this,R.style.CustomDialog);
            dialog.setContentView(R.layout.exit_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            rateLayout=dialog.findViewById(R.id.rate);
            yesLayout=dialog.findViewById(R.id.yes);
            noLayout=dialog.findViewById(R.id.no);

            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent intent= new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
                    startActivity(intent);

                }
            });
            yesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends only this activity; the dialog's window goes with it.
                    finish();
                }
            });
            noLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

    }
    /**
     * Both flags are shared between the receiver and fetchLinksDelayed. linksLoaded becomes true
     * once a LinkFetchTask receives non-null JSON, and each connected broadcast sets it back to
     * false.
     */
    boolean networkChanged=false,linksLoaded=false;
    BroadcastReceiver networkReceiver;
    Context context;
    public boolean isNetworkConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }
    /**
     * The table name is bound as a parameter. sqlite_master also lists indexes and triggers under
     * their table's tbl_name, so DISTINCT folds those rows into one, and any row means true.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        if(cursor!=null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * firstCall is per receiver instance, so only the first broadcast after registration sets
     * networkChanged.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        boolean firstCall=true;
        @Override
        public void onReceive(final Context context, final Intent intent) {

            Log.d("Network Available ", "Flag No 11");
            if(firstCall)
            {
                firstCall=false;
                networkChanged = true;
                Log.d("Network Available ", "Flag No 22");
            }
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo returns null for a network type the device lacks, which is why both
            // values are null-checked before use.
            final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


            // Each broadcast that finds Wi-Fi or mobile available and the active network connected
            // or connecting schedules another delayed check.
            if((wifiInfo != null && wifiInfo.isAvailable()) || (mobileInfo != null && mobileInfo.isAvailable())){
                Log.d("Network Available ", "Flag No 1");
                if(isNetworkConnecting(context))
                {
                    Log.d("Network Available ", "Flag No 2");
                    fetchLinksDelayed(context);
                    networkChanged=false;
                    linksLoaded=false;
                }
            }
        }
    }
    /**
     * The Handler binds to the calling thread's Looper; the receiver runs on the main thread, so
     * the runnable also runs there after 4000 ms.
     */
    public void fetchLinksDelayed(final Context context)
    {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // Conditions are checked again after the delay, because the network may have
                // dropped or a previous task may already have loaded the links.
                if(!linksLoaded && isNetworkConnecting(context))
                {
                    try {
                        if (linkList.size()==0) {
                            LinkFetchTask task = new LinkFetchTask(AppConfig.dashboardUrl,Start.this);
                            task.execute();
                        }
                    }catch (Exception e)
                    {

                    }
                }
            }
        }, 4000);
    }
    /**
     * Downloads the dashboard JSON on a worker thread, then turns each earnmoney entry's url into
     * a PathHolder in linkList on the main thread.
     */
    private class LinkFetchTask
            extends AsyncTask<String, String, JSONObject> {
        JSONArray earnMoneyArray=new JSONArray();
        String linkUrl;
        Context appContext;
        LinkFetchTask(String url,Context context) {
            linkUrl = url;
            appContext=context;
        }

        protected JSONObject doInBackground(String... args) {
            JsonFetcher jParser = new JsonFetcher();
            JSONObject json = jParser.getJsonFromUrl(linkUrl);

            return json;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing happens on the main thread before the download starts.
            linkList.clear();
        }

        protected void onPostExecute(JSONObject json) {
            // A null result leaves linksLoaded false and linkList empty, so a later connected
            // broadcast can try again.
            if (json != null) {

                linksLoaded=true;
                // A second task started by a close second broadcast replaces the links, so they
                // are not added twice.
                linkList.clear();
                try {
                    earnMoneyArray = json.getJSONArray("earnmoney");
                    Log.println(Log.ASSERT,"app_JSONArray1",""+earnMoneyArray);
                    for (int i = 0; i < earnMoneyArray.length(); i++) {

                        PathHolder pathHolder= new PathHolder();
                        JSONObject jsonObject = earnMoneyArray.getJSONObject(i);
                        String link = jsonObject.getString("url");
                        Log.println(Log.ASSERT, "AppLinkAppLink", "" + link);
                        // shareText is overwritten for each entry, so for entries with urls a then
                        // b it ends as b.
                        AppConfig.shareText = link;
                        pathHolder.setPath(AppConfig.shareText);
                        Log.println(Log.ASSERT,"link=====" + i + "======",""+AppConfig.shareText);
                        linkList.add(pathHolder);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        context=this;
        // The database must be open before the table is created and before either loading path
        // runs.
        database=openOrCreateDatabase("Recommandation", MODE_PRIVATE, null);
        networkReceiver = new NetworkChangeReceiver();//Broadcast Receiver for detect Network connectivity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        Log.println(Log.ASSERT,"Recommandation",""+databaseExists(this,"Recommandation"));
        // The table must exist before fetchAppList deletes from it or loadAppsFromDb reads it.
        database.execSQL("CREATE TABLE IF NOT EXISTS Tbl_App(s_id INTEGER PRIMARY KEY AUTOINCREMENT, app_name varchar NOT NULL, package_name varchar NOT NULL, app_account varchar NOT NULL , app_logo varchar NOT NULL , app_banner varchar NOT NULL)");
        Log.println(Log.ASSERT,"tbll",""+tableExists(database,"Tbl_App"));
        // When offline, loadAppsFromDb only refills appList from stored rows; no adapter is set
        // here.
        if (isNetworkConnected())
            fetchAppList();
            else
        loadAppsFromDb();
        // Its doInBackground calls fetchAppList again on a worker thread when a network is
        // connected.
        ProgressDemoTask pdt=new ProgressDemoTask();
        pdt.execute();
        viewPager = findViewById(R.id.viewpager);
    if (viewPager != null) {
        setupPager(viewPager);
        // With only two pages, a limit of 7 keeps both fragments alive.
        viewPager.setOffscreenPageLimit(7);
    }
        try {
            // Replace the ViewPager's scroller so page changes use a fixed duration
            Field mScroller;
            // If the private mScroller field cannot be found or set, the exceptions are ignored
            // and the pager keeps its default scroller.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext(), sInterpolator);
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        }
        catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Columns are read by position in table order: 1 name, 2 package_name, 3 account, 4 logo, 5
     * banner. The regex "'+'" matches two or more apostrophes in a row, so stored it''s becomes
     * it's and a'''b becomes a'b. If the table is empty, appList keeps its previous list.
     */
    public void loadAppsFromDb()
    {
        Log.println(Log.ASSERT,"getHomeData","getHomeData");
        Cursor cursor = database.rawQuery("SELECT * FROM Tbl_App", null);

        if(cursor.getCount()>0)
        {
            appList = new ArrayList<AppInfo>();
            while (cursor.moveToNext())
            {
                AppInfo appInfo = new AppInfo();
                appInfo.setName(cursor.getString(1).replaceAll("'+'", "'"));
                appInfo.setLink(cursor.getString(2).replaceAll("'+'", "'"));
                appInfo.setLogo(cursor.getString(4).replaceAll("'+'", "'"));
                appInfo.setBanner(cursor.getString(5).replaceAll("'+'", "'"));
                appInfo.setAccount(cursor.getString(3).replaceAll("'+'", "'"));
                appList.add(appInfo);
            }
        }
        cursor.close();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
    }

    /**
     * getItem returns the stored instance at each position, so the pager shows exactly the
     * fragments added in setupPager, in that order.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments=new ArrayList<>();
        private final List<String> titles=new ArrayList<>();
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);

        }

    }
    /**
     * Both startScroll overloads ignore any requested duration and use mDuration, so each scroll
     * takes 100 ms.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 100;

        public FixedSpeedScroller(Context context, AccelerateInterpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }


        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
    class ProgressDemoTask extends AsyncTask<Void, Integer, String> {

        String tag=getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(tag+" PreExceute","On pre Exceute......");
        }


        /**
         * Runs on a worker thread, so the URL decryption and request setup inside fetchAppList
         * happen off the main thread.
         */
        protected String doInBackground(Void...arg0) {
            Log.d(tag+" DoINBackGround", "On doInBackground...");
            if(isNetworkConnected())
                fetchAppList();
            // Publishes 0 through 9, each of which onProgressUpdate logs on the main thread.
            for (int i=0 ; i <10; i++){
                publishProgress(i);
            }

            return "You are at PostExecute";
        }


        protected void onProgressUpdate(Integer...a) {
            super.onProgressUpdate(a);
            Log.d(tag+" onProgressUpdate", "You are in progress update ... " + a[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(tag+" onPostExecute", "" + result);
        }

    }

}
