package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RkDisplayOutputManager;
import android.os.SystemProperties;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.constant.DeviceConfig;
import com.ralroza.lyricmusic.receiver.SystemVersionReceiver;
import com.ralroza.lyricmusic.testutil.RunningApp;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;
import com.ralroza.lyricmusic.ui.dialog.update.DialogAppUpdate;
import com.ralroza.lyricmusic.ui.dialog.update.DialogAppUpdate2;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import utils.ColorTempUtil;

/** App and system update, picture values: the running program against loopback servers. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The bytes served as the APK body; the install test compares the downloaded file against them
     * byte for byte, and they are 9 bytes long to match the file_size that update() writes.
     */
    private static final byte[] APK = "PK update".getBytes(StandardCharsets.UTF_8);
    private static final MockWebServer server = new MockWebServer();
    /**
     * Static because the static dispatcher fills it; it gets one entry for each update JSON
     * request answered, holding the body as it was served.
     */
    private static final BlockingQueue<String> updateChecks = new LinkedBlockingQueue<>();
    /**
     * Volatile because the dispatcher reads it on the server's thread while test methods write it
     * on the test thread; it starts empty until a test sets it.
     */
    private static volatile String updateJson = "";
    /**
     * Per instance, so each test starts with an empty queue of daemon commands.
     */
    private final BlockingQueue<String> rootCommands = new LinkedBlockingQueue<>();
    /**
     * Bound in setUp and closed in tearDown; closing it makes accept throw, which ends the reader
     * thread's loop.
     */
    private ServerSocket rootDaemon;

    /** The update server serves the JSON and the APK; the device report is refused, as stubs/Servers.java does. */
    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The path is compared whole, so a request to this file that carries a query
                // string falls through to the refusal below.
                if (request.getPath().equals("/huaxv/update_huaxv.json")) {
                    // Records the body at the moment it is served, so awaitUpdateCheck sees that a
                    // check was answered even if a test changes updateJson afterwards.
                    updateChecks.add(updateJson);
                    return new MockResponse().setBody(updateJson);
                }
                if (request.getPath().equals("/app/update.apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                // Every other path, the device report URL included, gets this refusal body.
                return new MockResponse().setBody("{\"code\":\"500\",\"msg\":\"device not registered\"}");
            }
        });
        // Port 0 lets the system pick a free port; server.url reports that port, so
        // pointAppAtServer has to run after start.
        server.start(InetAddress.getLoopbackAddress(), 0);
        pointAppAtServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    private static void pointAppAtServer() {
        // server.url("/") ends in a slash, and the regex strips only that final one, leaving
        // scheme, host and port in the update property.
        ShadowSystemProperties.override("lyric.url.update", server.url("/").toString().replaceAll("/$", ""));
        ShadowSystemProperties.override("lyric.url.report", server.url("/app/callback/device/report").toString());
    }

    /**
     * Wi-Fi connected to "Home", and the root daemon's end of 127.0.0.1:65002: one length byte, the
     * UTF-8 command, then the answer.
     */
    @Before
    public void setUp() throws Exception {
        // Applied again in each test so the app started by that test reads this class's server
        // URLs.
        pointAppAtServer();
        // A new process (the sandbox keeps statics between tests): no system update check under
        // way, and App's registration of the system update receiver made on this application.
        DialogSettings.setSysIsCheck(false);
        ReflectionHelpers.setField(SystemVersionReceiver.INSTANCE, "isRegistered", false);
        SystemVersionReceiver.INSTANCE.init(RuntimeEnvironment.getApplication());
        // A Wi-Fi info with SSID "Home" in the COMPLETED state becomes the connection info, so the
        // app finds Wi-Fi already connected when it starts.
        WifiInfo home = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(home).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(home);
        // A fixed port with a backlog of 10; binding fails if the previous test's socket is still
        // open, which is why tearDown closes it.
        rootDaemon = new ServerSocket(65002, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!rootDaemon.isClosed()) {
                try (Socket s = rootDaemon.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // One unsigned byte gives the command length, 0 to 255; a 40-byte command
                    // arrives as the byte 40 followed by 40 UTF-8 bytes.
                    byte[] command = new byte[in.readUnsignedByte()];
                    in.readFully(command);
                    rootCommands.add(new String(command, StandardCharsets.UTF_8));
                    // Every command gets the same success reply, whatever it asks for.
                    s.getOutputStream().write("{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8));
                } catch (Exception closed) {
                    // the test is over
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        rootDaemon.close();
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
    }

    /**
     * Builds the update JSON. update("update", 2) gives vercode "2" and version "1.2", and
     * file_path points at this server's APK path, so the download also comes from the loopback
     * server.
     */
    private static String update(String msgType, int vercode) {
        return "{\"msg_type\":\"" + msgType + "\",\"vercode\":\"" + vercode + "\",\"version\":\"1." + vercode
                + "\",\"file_size\":\"9\",\"description\":\"fixes\",\"force_upgrade\":\"false\",\"file_path\":\""
                + server.url("/app/update.apk") + "\"}";
    }

    /** Waits for the next update check to be served, then for the app to act on it. */
    private static void awaitUpdateCheck(RunningApp app) throws Exception {
        // Up to 50 rounds of 100 ms pumps, about 5 s, stopping at the first served check. It does
        // not fail when no check arrives; the 2500 ms pump after it gives the app time to act on
        // the answer.
        for (int i = 0; i < 50 && updateChecks.poll() == null; i++) app.pump(100);
        app.pump(2500);
    }

    @Test
    public void newerVersionShowsDialogAndAcceptingInstallsTheDownloadedApk() throws Exception {
        updateJson = update("update", 2);
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            awaitUpdateCheck(app);
            // The cast throws if the latest dialog is another type, so this line also checks which
            // dialog appeared.
            DialogAppUpdate dialog = (DialogAppUpdate) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            // Pressing OK starts the download and install.
            dialog.findViewById(R.id.dialog_exit_ok).performClick();
            String install = null;
            // Up to 100 rounds of 100 ms. Each round drains every queued command and keeps the
            // last one that contains apk_install.
            for (int i = 0; i < 100 && install == null; i++) {
                app.pump(100);
                for (String c; (c = rootCommands.poll()) != null; ) if (c.contains("apk_install")) install = c;
            }
            File apk = new File(app.activity.getFilesDir(), "update.apk");
            // The daemon must receive "funset:apk_install," followed by the path of update.apk in
            // the activity's files directory.
            assertEquals("funset:apk_install," + apk.getPath(), install);
            assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
            // Gives the app time to replace the update dialog with the upgrading dialog that shows
            // the result.
            app.pump(500);
            DialogAppUpdate2 upgrading = (DialogAppUpdate2) ShadowDialog.getLatestDialog();
            assertEquals(app.activity.getString(R.string.string_install_success),
                    ((TextView) upgrading.findViewById(R.id.upgrading_dialog_title)).getText().toString());
        }
    }

    @Test
    public void otherMessageOrOlderVersionShowsNothingAndSystemUpdateIsAsked() throws Exception {
        // vercode 2 is newer, but msg_type "notice" is not "update", so no dialog should appear.
        updateJson = update("notice", 2);
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            awaitUpdateCheck(app);
            assertNull(ShadowDialog.getLatestDialog());

            // Wi-Fi connects again: the next check finds an older version.
            updateJson = update("update", 0);
            // A COMPLETED supplicant broadcast stands for Wi-Fi connecting again, and that is what
            // triggers the second check.
            app.activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
            awaitUpdateCheck(app);
            assertNull(ShadowDialog.getLatestDialog());

            // The system updater is asked on connect, and its reply is taken.
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The app's request to the system updater: an action string with data_action "update".
            assertTrue(sent.stream().anyMatch(i -> "com.ralroza.api.RalrozaService".equals(i.getAction())
                    && "update".equals(i.getStringExtra("data_action"))));
            // The updater's reply "update_need" has to set the receiver's need-update flag.
            app.activity.sendBroadcast(new Intent("com.ralroza.lyricmusic.ACTION_LYRIC_DATA").putExtra("data_action", "update_need"));
            app.pump(100);
            assertTrue(SystemVersionReceiver.INSTANCE.getMSysNeedUpdate());
        }
    }

    @Test
    public void aboutPageSystemCheckEndsUpToDateWhenTheUpdaterEndsWithNoUpdate() throws Exception {
        updateJson = update("notice", 2);
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
            // Gives the active network the internet capability, so the about page's system check
            // finds the device online.
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
            // ENTER opens the settings dialog; the about entry and then its check item are clicked
            // inside it.
            app.key(KeyEvent.KEYCODE_ENTER);
            Dialog settings = ShadowDialog.getLatestDialog();
            settings.findViewById(R.id.id_huaxv_setting_about).performClick();
            settings.findViewById(R.id.id_huaxv_about_fun3).performClick();
            // The updater's replies are sent in the order begin, no update needed, end.
            for (String reply : new String[] {"update_check_begin", "update_noneed", "update_check_end"}) {
                app.activity.sendBroadcast(new Intent("com.ralroza.lyricmusic.ACTION_LYRIC_DATA").putExtra("data_action", reply));
            }
            app.pump(100);
            // After that sequence, the about page label must show the up-to-date string.
            assertEquals(app.activity.getString(R.string.string_huaxv_check4),
                    ((TextView) settings.findViewById(R.id.id_huaxv_about_app11)).getText().toString());
        }
    }

    @Test
    public void pictureCommandsAndColourTemperatureReachTheDisplay() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // con_v, sat_v and hue_v set contrast, saturation and hue; all three values land in
            // the entry that RkDisplayOutputManager.saved holds under 0.
            app.send("con_v:30");
            app.send("sat_v:40");
            app.send("hue_v:60");
            assertEquals(Map.of("contrast", 30, "saturation", 40, "hue", 60), RkDisplayOutputManager.saved.get(0));
            // reset_screen puts all four values, brightness included, at 50 in that same entry.
            app.send("reset_screen");
            assertEquals(Map.of("brightness", 50, "contrast", 50, "saturation", 50, "hue", 50), RkDisplayOutputManager.saved.get(0));
        }
        // The firmware asks for the colour temperature once; App.onCreate runs DeviceConfig.init.
        ShadowSystemProperties.override("ro.product.color_temp", "true");
        DeviceConfig.init();
        // The default display's gamma must equal the table ColorTempUtil builds from the same two
        // arguments, 1024 and 6000.
        assertArrayEquals(ColorTempUtil.colorTemperatureToRGB(1024, 6000), RkDisplayOutputManager.gamma.get(Display.DEFAULT_DISPLAY));
        // The property is written back as "false", so a later DeviceConfig.init does not apply the
        // colour temperature again.
        assertEquals("false", SystemProperties.get("ro.product.color_temp"));
    }
}
