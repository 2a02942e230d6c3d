/*
 * Launches Start through the app and checks what its first screen sets up: the Recommandation
 * database with its Tbl_App table, the registered network-change receiver, a two-page pager on its
 * first page, the visible home buttons and both promo grids filled with four entries each. It ends
 * by saving a screenshot of the home page.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.AppListFragment;
import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.HomeFragment;
import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * Starts the app as its launcher does, with the stand-in servers running; also the README's start
 * command, which leaves a screenshot of the home page in target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Start.appList is static, so it is reset to an empty list to keep entries of an earlier
        // test out of this one.
        Start.appList = new ArrayList<>();
    }

    @Test
    public void launchOpensStartWithBothPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);

        Start start = StandIns.launchStart();

        assertTrue(start.getDatabasePath("Recommandation").exists());
        assertTrue(start.tableExists(Start.database, "Tbl_App"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof Start.NetworkChangeReceiver));
        assertEquals(2, Start.viewPager.getAdapter().getCount());
        assertEquals(0, Start.viewPager.getCurrentItem());
        assertTrue(start.findViewById(R.id.gallery).isShown());
        assertTrue(start.findViewById(R.id.ll_Album).isShown());
        assertTrue(start.findViewById(R.id.rate).isShown());
        assertTrue(start.findViewById(R.id.privacy).isShown());

        // adapterCount gives -1 until a grid and its adapter exist, so the wait holds until both
        // are built and hold four items.
        StandIns.idleUntil("the promo grids", () -> adapterCount(HomeFragment.recyclerView) == 4
                && adapterCount(AppListFragment.recyclerView) == 4);
        StandIns.screenshot(start, "start");
    }

    static int adapterCount(RecyclerView view) {
        return view == null || view.getAdapter() == null ? -1 : view.getAdapter().getItemCount();
    }
}
