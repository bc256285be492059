/*
 * Tests the first start of a device that is not yet activated. A MockWebServer answers every
 * device report with a refusal, code "500", and each report body is queued for the tests to
 * inspect. Class setup creates the activation video file if it is missing and starts the server.
 * Before each test the app is pointed at the server again, marked not activated, given a network
 * and a Wi-Fi connection and a video length, and has its video surface created after resume. Tests
 * drive RunningApp with commands, keys and looper time. Reports arrive over a real socket, so
 * report() waits in real time, while advance() moves only the looper clock.
 */
package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RkDisplayOutputManager;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.testutil.RunningApp;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import utils.ApiUtils;

/**
 * First start of a device not yet activated. The activation and device report server refuses,
 * as stubs/Servers.java does (no valid sign can be made).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {
    /**
     * Static, so a single server is started in setUpDevice and shut down in tearDownDevice for all
     * tests.
     */
    private static final MockWebServer server = new MockWebServer();
    /**
     * The server's dispatcher thread fills this queue and test threads poll it, hence a
     * thread-safe blocking queue.
     */
    private static final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private static final File VIDEO = new File(ConstData.ACTIVE_VIDEO_PATH);
    /**
     * The highest file or directory this class created for the video, or null if the video already
     * existed; cleanup deletes from here down.
     */
    private static File createdVideoRoot;

    /** The firmware's activation video, made here (CI runs as root) when this machine has none. */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        if (!VIDEO.exists()) {
            // Climbs while the directory is missing and keeps the last missing one. For a video at
            // /a/b/c/v where only /a exists, this ends with /a/b.
            for (File f = VIDEO.getParentFile(); !f.exists(); f = f.getParentFile()) createdVideoRoot = f;
            VIDEO.getParentFile().mkdirs();
            Files.write(VIDEO.toPath(), new byte[0]);
            // If the video's directory already existed the loop set nothing, so only the video
            // file itself is deleted later.
            if (createdVideoRoot == null) createdVideoRoot = VIDEO;
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the report path is served; any other request gets 404 and is not recorded.
                if (!request.getPath().equals("/app/callback/device/report")) return new MockResponse().setResponseCode(404);
                // Recorded before answering, so every attempt, refused ones included, reaches the
                // test.
                reports.add(request.getBody().readUtf8());
                return new MockResponse().setBody("{\"code\":\"500\",\"msg\":\"device not registered\"}");
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        pointAppAtServer();
    }

    @AfterClass
    public static void tearDownDevice() throws Exception {
        server.shutdown();
        if (createdVideoRoot != null) {
            // Reverse order deletes files before their directories.
            Files.walk(createdVideoRoot.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private static void pointAppAtServer() {
        // server.url("/") ends in "/"; the regex removes that single trailing slash to leave the
        // base URL.
        ShadowSystemProperties.override("lyric.url.update", server.url("/").toString().replaceAll("/$", ""));
        ShadowSystemProperties.override("lyric.url.report", server.url("/app/callback/device/report").toString());
    }

    /**
     * Not activated, on a network; the window system makes the video surface once the activity is
     * resumed. Frames don't move the clock, so it follows the test (the retries and the video are
     * timed by it).
     */
    @Before
    public void setUp() {
        // Applied again before each test, since property overrides do not survive from one test to
        // the next.
        pointAppAtServer();
        // Drops reports left over from retries in an earlier test.
        reports.clear();
        ShadowSystemProperties.override("persist.sys.actived", "false");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability so the app sees itself online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        // An SSID plus the COMPLETED supplicant state make the Wi-Fi connection look established.
        shadowOf(home).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(home);
        // 70000 ms is long enough to cover the 12 s, 29.8 s and 34 s points the tutorial test
        // waits at.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConstData.ACTIVE_VIDEO_PATH), new ShadowMediaPlayer.MediaInfo(70000, 0));
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostResumed(Activity a) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.framelayout_main)).getFakeSurfaceHolder();
                // Calls surfaceCreated on each callback the app registered on the fake holder, as
                // the window system would once the surface exists.
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void tearDown() {
        TestDevice.forget();
    }

    /** Waits up to ms of real time for the next report, letting the main looper run meanwhile when pump. */
    private static String report(RunningApp app, long ms, boolean pump) throws Exception {
        // Without pump the looper does not run; this only blocks for up to ms and returns null if
        // nothing arrives.
        if (!pump) return reports.poll(ms, TimeUnit.MILLISECONDS);
        String r = null;
        // Each round runs the app for 100 ms and then polls without blocking. It stops at the
        // first report or at the real-time deadline, and returns null if none came.
        for (long end = System.currentTimeMillis() + ms; r == null && System.currentTimeMillis() < end; ) {
            app.pump(100);
            r = reports.poll();
        }
        return r;
    }

    /** Moves the main looper's clock on in 50 ms steps, so each frame and poll gets its turn. */
    private static void advance(long seconds) {
        // seconds * 20 steps of 50 ms; for example advance(6) makes 120 idleFor calls, 6 s of
        // looper time.
        for (long i = 0; i < seconds * 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean activating(RunningApp app) {
        // Activation counts only while both the usage flag is set and the activation panel is
        // visible.
        return app.activity.mConstData.getShowUsage() && app.activity.findViewById(R.id.fl_active).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sansuiRegistrationIsRefusedSoItStaysInActivationUntilTheSkipKeys() throws Exception {
        try (RunningApp app = RunningApp.startAs(TestDevice.SANSUI)) {
            JSONObject registration = new JSONObject(report(app, 8000, true));
            assertEquals("active", registration.getString("msgType"));
            // The device's id as the app reads it for its about pages and log uploads.
            assertEquals(ApiUtils.getMac(), registration.getString("mac"));
            // The timestamp must be digits only; sign is checked only for presence, since its
            // value is not checked.
            assertTrue(registration.getString("timestamp").matches("\\d+"));
            assertTrue(registration.has("sign"));
            // Refused: still activating, and it asks again.
            assertNotNull(report(app, 8000, true));
            assertTrue(activating(app));

            // Only the commands activation lets through act.
            app.send("con_v:30");
            assertNull(RkDisplayOutputManager.saved.get(0));
            app.send("ble:1");
            assertTrue(app.activity.isConnectedBle);

            // Ten LEFT presses are the skip sequence; afterwards act:1 goes to the companion and
            // the device is marked activated.
            for (int i = 0; i < 10; i++) app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertNotNull(app.await("act:1", 2000));
            assertFalse(activating(app));
            assertEquals("true", SystemProperties.get("persist.sys.actived"));
        }
    }

    @Test
    public void huaxvTutorialWaitsForEachKeyAndForBle() throws Exception {
        try (RunningApp app = RunningApp.startAs(TestDevice.HUAXV_A1)) {
            View qr = app.activity.findViewById(R.id.huaxv_active);
            // 35 s of looper time, past 29.8 s; the QR code must still be hidden because playback
            // waits for ENTER.
            advance(35);
            // The video stopped at 12 s for ENTER: the QR code of 29.8 s is not reached.
            assertEquals(View.GONE, qr.getVisibility());
            // Each key releases the next pause, with 6 s of video between them.
            app.key(KeyEvent.KEYCODE_ENTER);
            advance(6);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            advance(6);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            advance(10);
            assertEquals(View.VISIBLE, qr.getVisibility());
            // At 34 s it waits for the phone over BLE, asking the companion whether it is there.
            advance(30);
            // The app asks the companion for BLE with ble:1, and stays in activation until the
            // reply below.
            assertNotNull(app.await("ble:1", 2000));
            assertTrue(activating(app));
            app.send("ble:1");
            // After the BLE reply the tutorial runs to its end: the QR code goes away and act:1 is
            // sent.
            advance(30);
            assertEquals(View.GONE, qr.getVisibility());
            assertNotNull(app.await("act:1", 2000));
            assertFalse(activating(app));
        }
    }

    @Test
    public void huaxvDeviceReportIsRetriedWithBackOffUpToItsCount() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            assertNotNull(report(app, 8000, true));
            // Each refusal is followed by a retry after 2 + 2^n s, five times.
            for (int n = 1; n <= 5; n++) {
                // A real pause so the refused reply is handled and the retry timer scheduled
                // before the looper clock moves.
                Thread.sleep(300);
                // For n = 1..5 the wait is 4, 6, 10, 18 and 34 s of looper time.
                advance(2 + (1L << n));
                // No pumping: this only blocks while the retry travels over the socket.
                assertNotNull("retry " + n, report(app, 5000, false));
            }
            Thread.sleep(300);
            // Another 120 s of looper time after the fifth retry must bring no sixth report within
            // 3.5 s of real time.
            advance(120);
            assertNull(report(app, 3500, false));
        }
    }
}
