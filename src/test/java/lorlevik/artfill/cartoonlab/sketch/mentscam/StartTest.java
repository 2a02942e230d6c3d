/*
 * Tests Start, the launcher activity, under Robolectric against the servers that StandIns starts.
 * Start keeps its link list, app list, grids, pager and database in statics, so setUp empties
 * appList and resets Glide, and tests that read linkList clear it first. Online or offline is set
 * through the shadow ConnectivityManager; launches go through StandIns.launchStart, and answers
 * from background requests are awaited with StandIns.idleUntil. Its static helpers for started
 * intents, connectivity and the gallery are shared with other tests such as ShareTest.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.AppListFragment;
import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.HomeFragment;
import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.request.target.SquaringDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the launcher screen: links, promo grids, pick, rate, privacy, album, pager and exit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // appList is static, so each test begins with an empty list instead of one left by an
        // earlier test.
        Start.appList = new ArrayList<>();
        // Glide keeps its loads and its disk cache in statics: the loads of an earlier test lost their
        // answers with its looper, and the cache's folder went with its files. Start Glide anew.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        // tearDown and wrapper are private statics of Glide reached by reflection; invoke and set
        // take null because no instance is involved, and a renamed member makes these lookups
        // throw.
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field diskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        diskCache.setAccessible(true);
        diskCache.set(null, null);
    }

    /**
     * Empties the whole started-activity queue and returns the newest intent, or null when none
     * was started; calling it and dropping the result clears the queue so the next call sees only
     * later starts.
     */
    static Intent lastStarted() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A null active network is how the app and StandIns.launchStart see the device as offline;
     * tests that go back online save the NetworkInfo first.
     */
    static void setOffline() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** Sends the connectivity broadcast and runs Start's delayed fetch of the dashboard. */
    static void broadcastConnectivity(Start start) {
        start.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first idle delivers the broadcast; the second moves the looper clock 4 s ahead so
        // the delayed fetch runs, which holds only while Start's delay is at most 4 s.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    @Test
    public void connectivityLoadsTheDashboardLinks() throws Exception {
        // linkList is static and would still hold links from earlier tests.
        Start.linkList.clear();
        Start start = StandIns.launchStart();
        broadcastConnectivity(start);
        // At least 11 entries, so indices 2, 3 and 10 exist.
        StandIns.idleUntil("the links", () -> Start.linkList.size() >= 11);
        // The dashboard's links carry the style server's base URL; entry 3 adds "session" to it.
        assertEquals(StandIns.style.baseUrl(), Start.linkList.get(2).getPath());
        assertEquals(StandIns.style.baseUrl(), Start.linkList.get(10).getPath());
        assertEquals(StandIns.style.baseUrl() + "session", Start.linkList.get(3).getPath());
    }

    @Test
    public void unreachableDashboardLeavesNoLinks() throws Exception {
        Start.linkList.clear();
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket at once leaves no listener
        // there, so connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppConfig.dashboardUrl = "http://127.0.0.1:" + closedPort + "/dashboard";
        try {
            Start start = StandIns.launchStart();
            broadcastConnectivity(start);
            // Gives the background request time to fail, then idles so anything it posted runs
            // before the checks.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertTrue(Start.linkList.isEmpty());
            assertFalse(start.isFinishing());
        } finally {
            // Puts back the dashboard URL that this test replaced.
            StandIns.start();
        }
    }

    @Test
    public void aClosedStartFetchesNoLinks() throws Exception {
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        // Built offline and taken through pause, stop and destroy; the network comes back only
        // afterwards, so the broadcast below reaches a Start that is already destroyed.
        setOffline();
        Start closed = Robolectric.buildActivity(Start.class).setup().pause().stop().destroy().get();
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        Start.linkList.clear();
        broadcastConnectivity(closed);
        // A full second of idling lets any late fetch finish before linkList is checked.
        long end = System.currentTimeMillis() + 1000;
        StandIns.idleUntil("a second", () -> System.currentTimeMillis() > end);
        assertTrue(Start.linkList.isEmpty());
    }

    @Test
    public void promoAppsFillBothGridsAndTheTable() throws Exception {
        Start start = StandIns.launchStart();
        // Each grid must hold the four apps that PromoServer serves.
        StandIns.idleUntil("the promo grids", () -> LaunchTest.adapterCount(HomeFragment.recyclerView) == 4
                && LaunchTest.adapterCount(AppListFragment.recyclerView) == 4);
        // Every app from the answer is also stored as a row of Tbl_App.
        assertEquals(4, android.database.DatabaseUtils.queryNumEntries(Start.database, "Tbl_App"));
        // The logo is the image base URL followed by the entry's logo file name.
        assertEquals(StandIns.promo.imageBaseUrl() + "sketch.png", Start.appList.get(0).getLogo());
        View cell = HomeFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        TextView title = cell.findViewById(R.id.title1);
        assertEquals("Sketch Master", title.getText().toString());
        // The title is drawn in a typeface other than the default.
        assertTrue(title.getTypeface() != Typeface.DEFAULT);
        // Glide fades the logo in over the placeholder, unless it has it in memory already.
        StandIns.idleUntil("a logo", () -> {
            RecyclerView.ViewHolder first = HomeFragment.recyclerView.findViewHolderForAdapterPosition(0);
            Drawable logo = first == null ? null : ((ImageView) first.itemView.findViewById(R.id.icon1)).getDrawable();
            if (logo instanceof TransitionDrawable) {
                // Layer 1 of the fade is the loaded image that replaces the placeholder.
                logo = ((TransitionDrawable) logo).getDrawable(1);
            }
            return logo instanceof SquaringDrawable;
        });

        // Offline, the next launch reads the table.
        setOffline();
        // With a fresh list and no network, this launch can only take the apps from Tbl_App; the
        // checks follow with no idling, so the rows must be read during setup and in stored order.
        Start.appList = new ArrayList<>();
        StandIns.launchStart();
        assertEquals(4, Start.appList.size());
        assertEquals("Sketch Master", Start.appList.get(0).getName());
        assertEquals("Bob's Paint", Start.appList.get(1).getName());
        assertEquals(4, LaunchTest.adapterCount(HomeFragment.recyclerView));
        TextView stored = HomeFragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title1);
        assertEquals("Bob's Paint", stored.getText().toString());
    }

    @Test
    public void emptyTableAndNoListMakeTheFragmentsAskTheServer() {
        // Offline, Start sends nothing and this test stored no rows, so the fragments request the
        // list from the server themselves.
        setOffline();
        StandIns.launchStart();
        StandIns.idleUntil("the category answers", () -> LaunchTest.adapterCount(HomeFragment.recyclerView) == 4
                && LaunchTest.adapterCount(AppListFragment.recyclerView) == 4);
        // Entry 3 is the fourth app of the served list.
        assertEquals("Cartoon Face", Start.appList.get(3).getName());
    }

    /** A Start closed while its fragments wait for the server, and the one opened next. */
    @Test
    public void answersForAClosedStartLeaveTheNextOnesGrids() {
        setOffline();
        // Pausing holds every answer until both activities exist, so the first one's requests are
        // still open when it is destroyed.
        StandIns.promo.pause();
        try {
            Robolectric.buildActivity(Start.class).setup().pause().stop().destroy();
            Robolectric.buildActivity(Start.class).setup();
        } finally {
            StandIns.promo.resume();
        }
        StandIns.idleUntil("the promo grids", () -> LaunchTest.adapterCount(HomeFragment.recyclerView) == 4
                && LaunchTest.adapterCount(AppListFragment.recyclerView) == 4);
        // Another 500 ms lets the destroyed Start's answers arrive as well, so the check below
        // sees the grid after all of them.
        long end = System.currentTimeMillis() + 500;
        StandIns.idleUntil("every answer", () -> System.currentTimeMillis() > end);
        TextView title = HomeFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title1);
        assertEquals("Sketch Master", title.getText().toString());
    }

    @Test
    public void entryMissingAKeyLeavesTheGridsAsTheyWere() throws Exception {
        // Offline, Start sends nothing and the fragments fill the grids from the server's "result".
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        setOffline();
        StandIns.launchStart();
        StandIns.idleUntil("the promo grids", () -> LaunchTest.adapterCount(HomeFragment.recyclerView) == 4
                && LaunchTest.adapterCount(AppListFragment.recyclerView) == 4);
        // Back online for the launch below, so Start requests the list and receives the bad file.
        shadowOf(connectivity()).setActiveNetworkInfo(online);

        File bad = File.createTempFile("apps", ".json");
        // A one-entry answer with only name, account, logo and banner keys.
        Files.writeString(bad.toPath(), "[{\"app_name\": \"No Link\", \"app_account\": \"x\", \"app_logo\": \"a.png\", \"app_banner\": \"b.png\"}]");
        // PromoServer serves whatever file data points at.
        StandIns.promo.data = bad.toPath();
        try {
            StandIns.launchStart();
            // This launch ends with Start.appList empty after the bad answer.
            StandIns.idleUntil("the bad answer", () -> Start.appList.isEmpty());
        } finally {
            // Restores the usual data file so later tests get the four apps.
            StandIns.promo.data = Paths.get("stubs/apps.json");
        }
        // Both grids still hold the four apps from the first launch.
        assertEquals(4, LaunchTest.adapterCount(HomeFragment.recyclerView));
        assertEquals(4, LaunchTest.adapterCount(AppListFragment.recyclerView));
    }

    @Test
    public void tappingAPromoAppOpensItAndReportsTheClick() throws Exception {
        StandIns.launchStart();
        StandIns.idleUntil("the promo grid", () -> LaunchTest.adapterCount(HomeFragment.recyclerView) == 4);
        // Empties intents from the launch, so lastStarted below returns only the click's.
        lastStarted();
        // Reports are counted from here; the new one is read at index before.
        int before = StandIns.promo.clicks.size();

        HomeFragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.down_lay).performClick();

        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping entry 1 opens its market page with a referrer parameter.
        assertEquals("market://details?id=com.example.colorsplash&referrer=utm_source%3Dartfill", view.getDataString());
        StandIns.idleUntil("the click report", () -> StandIns.promo.clicks.size() > before);
        JSONObject click = StandIns.promo.clicks.get(before);
        // The report's PackageName holds the whole market URI, not just a package id, while
        // AppPackageName is this app's own package.
        assertEquals("market://details?id=com.example.colorsplash&referrer=utm_source%3Dartfill", click.getString("PackageName"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), click.getString("AppPackageName"));
        assertEquals("click", click.getString("Status"));
    }

    /** Registers a gallery that answers ACTION_PICK of image/*. */
    static void installGallery() throws Exception {
        ComponentName picker = new ComponentName("com.example.gallery", "com.example.gallery.PickActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        // CATEGORY_DEFAULT is needed because an implicit intent passed to startActivity matches
        // only filters that list that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** Picks uri in the gallery from Start and returns the intent that the app then sends. */
    static Intent pickPhoto(Start start, Uri uri) throws Exception {
        installGallery();
        start.findViewById(R.id.gallery).performClick();
        // Reads the ACTION_PICK request that the gallery click started for a result.
        ShadowActivity.IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Empties the plain started queue, so the call below returns only what the app starts
        // after the result.
        lastStarted();
        // Delivers RESULT_OK with the picked Uri as data, as a gallery would.
        shadowOf(start).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return lastStarted();
    }

    @Test
    public void pickingAPhotoOpensThePhotoScreen() throws Exception {
        Start start = StandIns.launchStart();
        Uri uri = Uri.parse("file:///sdcard/photo.jpg");
        Intent opened = pickPhoto(start, uri);
        assertEquals(PhotoUploadActivity.class.getName(), opened.getComponent().getClassName());
        // The picked Uri travels as the string extra imageUri.
        assertEquals(uri.toString(), opened.getStringExtra("imageUri"));
    }

    @Test
    public void galleryOfflineToastsAndOpensNothing() throws Exception {
        Start start = StandIns.launchStart();
        // The gallery is installed before going offline, so the missing network, not a missing
        // picker, is what stops the pick.
        installGallery();
        setOffline();
        lastStarted();
        start.findViewById(R.id.gallery).performClick();
        assertEquals("Please Connect to Internet", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the queue was emptied.
        assertNull(lastStarted());
    }

    @Test
    public void rateAndPrivacyOpenTheirPages() {
        Start start = StandIns.launchStart();
        lastStarted();
        start.findViewById(R.id.rate).performClick();
        // Rate opens the Play Store page of the app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=" + start.getPackageName(), lastStarted().getDataString());
        start.findViewById(R.id.privacy).performClick();
        Intent privacy = lastStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/", privacy.getDataString());
    }

    @Test
    public void albumOpensMyCreations() {
        Start start = StandIns.launchStart();
        lastStarted();
        start.findViewById(R.id.ll_Album).performClick();
        assertEquals(MyCreationActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void backMovesThePagerThenAsksBeforeExit() {
        Start start = StandIns.launchStart();
        // From page 0, back moves the pager to page 1 instead of leaving.
        start.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Start.viewPager.getCurrentItem());
        start.findViewById(R.id.back).performClick();
        assertEquals(0, Start.viewPager.getCurrentItem());

        // From page 1, back shows the exit dialog; No only dismisses it.
        Start.viewPager.setCurrentItem(1);
        start.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());

        start.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Empties the queue so the link below comes from the dialog's rate button alone.
        lastStarted();
        dialog.findViewById(R.id.rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + start.getPackageName(), lastStarted().getDataString());
        dialog.findViewById(R.id.yes).performClick();
        // Yes finishes Start.
        assertTrue(start.isFinishing());
    }
}
