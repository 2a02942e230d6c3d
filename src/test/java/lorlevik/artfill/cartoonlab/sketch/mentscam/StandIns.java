/*
 * Starts StyleServer, PromoServer and DashboardServer once per run, and on every start() call
 * writes their addresses into the app's statics: AppConfig.dashboardUrl as is and the two promo
 * URLs encrypted as AesCipher.decryptString reads them. Tests call start() in setUp and again
 * after overwriting a setting, which restores it. launchStart holds PromoServer's answers while
 * Start is built and, online, waits for its two app-list requests; idleUntil is the polling loop
 * the tests share.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.AesCipher;
import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.DashboardServer;
import standin.PromoServer;
import standin.StyleServer;

/**
 * Starts the stand-in servers of stubs/ once per run and points the app's settings at them.
 */
public final class StandIns {
    /** The passphrase that the app's callers hand to AesCipher.decryptString. */
    static final String PASSPHRASE = "*****";

    /**
     * style doubles as the started flag: start() builds all three servers only while it is null,
     * and they stay up for the rest of the run.
     */
    public static StyleServer style;
    public static PromoServer promo;
    public static DashboardServer dashboard;

    public static synchronized void start() throws Exception {
        if (style == null) {
            style = new StyleServer();
            // The dashboard gets the style server's base URL, so the links it serves point there.
            String styleBase = style.start();
            promo = new PromoServer();
            promo.start();
            dashboard = new DashboardServer(styleBase);
            dashboard.start();
        }
        // Runs on every call, not only the first, so a test that overwrote one of these statics
        // gets it back by calling start() again.
        AppConfig.dashboardUrl = dashboard.dashboardUrl();
        AesCipher.encryptedAppListUrl = encrypt(promo.appListUrl(), PASSPHRASE);
        AesCipher.encryptedImageBaseUrl = encrypt(promo.imageBaseUrl(), PASSPHRASE);
    }

    /** Encrypts the way AesCipher.decryptString reads: AES/CBC, key and iv the padded passphrase, Base64. */
    static String encrypt(String plain, String passphrase) throws Exception {
        // Arrays.copyOf cuts the passphrase's UTF-8 bytes to 16 or pads them with zero bytes,
        // giving an AES-128 key; the same bytes serve as the IV.
        byte[] key = Arrays.copyOf(passphrase.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Opens Start as the launcher does. The app-list answers wait until its pages are drawn, as
     * they do on a real network (Start sets both grids from the answer). Online, Start asks twice
     * (onCreate and its ProgressDemoTask): both answers are in before this returns, so that none
     * reaches a later test.
     */
    static Start launchStart() {
        // Requests are counted from here, so ones from earlier launches don't end the wait.
        int sent = promo.listsSent.get();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean online = connectivity.getActiveNetworkInfo() != null;
        Start start;
        // finally resumes even if setup throws, so a failed launch doesn't leave PromoServer
        // paused for later tests.
        promo.pause();
        try {
            start = Robolectric.buildActivity(Start.class).setup().get();
        } finally {
            promo.resume();
        }
        if (online) {
            idleUntil("Start's two app lists", () -> promo.listsSent.get() >= sent + 2);
            // After the second request is counted, 300 ms more of idling lets both answers reach
            // the looper.
            long delivered = System.currentTimeMillis() + 300;
            idleUntil("their delivery", () -> System.currentTimeMillis() > delivered);
        }
        return start;
    }

    /** Runs the main looper until done holds, for 20 s at the most. */
    static void idleUntil(String what, BooleanSupplier done) {
        // Each pass idles the main looper before testing done, so work posted by other threads
        // runs first; 20 ms sleeps make the 20 s limit roughly 1000 passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has width or height 0, which Bitmap.createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
