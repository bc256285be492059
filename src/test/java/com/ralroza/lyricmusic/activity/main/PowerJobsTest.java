/*
 * Drives the running app through shutdown and factory reset on HUAXV and SANSUI devices, checking
 * the shutdown overlay, the messages the app sends back and which user settings are cleared. Each
 * test starts a RunningApp, sends commands to it, then uses await for an outgoing message or
 * waitFor for a state that arrives later. The SANSUI format test opens a loopback server on port
 * 65002 before starting the app, so it is already listening when the app asks the root daemon to
 * reboot; rootCommand reads that one request and answers it.
 */
package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.manager.ImageManager;
import com.ralroza.lyricmusic.manager.ScreenSleepManager;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.testutil.RunningApp;
import com.ralroza.lyricmusic.ui.dialog.base.DialogCommon;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shutdown and factory reset on the running app. */
@RunWith(RobolectricTestRunner.class)
public class PowerJobsTest {
    /**
     * A blocklist entry in address form: the reset test adds it with roster_b and expects both the
     * in-memory list and the stored list to lose it.
     */
    private static final String BAD = "11:22:33:44:55:66";

    /**
     * The shutdown layout is the overlay with the shutdown animation, so its visibility tells
     * whether a shutdown or reboot began.
     */
    private static boolean shutdownShown(RunningApp app) {
        return app.activity.findViewById(R.id.layout_shutdown).getVisibility() == View.VISIBLE;
    }

    @Test
    public void shutdownPlaysTheAnimationAndDropsBluetooth() throws Exception {
        // bt_linked comes first so there is a link to drop; shutdown must then request
        // btdisconnect within 2000 ms before the overlay is checked.
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            app.send("bt_linked");
            assertFalse(shutdownShown(app));
            app.send("shutdown");
            assertNotNull(app.await("btdisconnect", 2000));
            // The overlay appears after the disconnect request, so it is waited for rather than
            // asserted at once.
            app.waitFor(() -> shutdownShown(app));
            ImageView frames = app.activity.findViewById(R.id.v_shutdown);
            assertTrue(((AnimationDrawable) frames.getDrawable()).isRunning());
            app.send("bt_unlinked");
        }
    }

    /**
     * On SANSUI, ask_shutdown opens a confirm dialog held by DialogCommon; negate closes it with
     * no shutdown, define sends shut_down and shows the overlay.
     */
    @Test
    public void askShutdownWaitsForTheUserThenSendsShutDown() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            app.send("ask_shutdown");
            app.waitFor(() -> DialogCommon.Companion.getDialog() != null);
            Dialog ask = DialogCommon.Companion.getDialog();
            assertEquals(app.activity.getString(R.string.shut_down_hint),
                    ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
            ask.findViewById(R.id.btn_negate).performClick();
            assertFalse(ask.isShowing());
            assertFalse(shutdownShown(app));

            app.send("ask_shutdown");
            app.waitFor(() -> DialogCommon.Companion.getDialog() != null);
            DialogCommon.Companion.getDialog().findViewById(R.id.btn_define).performClick();
            // await gives null if no matching message comes within the timeout, so assertNotNull
            // fails the test when shut_down is never sent.
            assertNotNull(app.await("shut_down", 2000));
            assertTrue(shutdownShown(app));
        }
    }

    @Test
    public void askShutdownClosedWithBackIsShownWhenAskedAgain() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            app.send("ask_shutdown");
            app.waitFor(() -> DialogCommon.Companion.getDialog() != null);
            Dialog ask = DialogCommon.Companion.getDialog();
            ask.onBackPressed();
            // Lets the looper run the back-press dismissal before isShowing is checked.
            app.pump(100);
            assertFalse(ask.isShowing());

            app.send("ask_shutdown");
            // After back, getDialog can still hold the closed dialog, so the wait also requires a
            // new instance; the same instance would pass while nothing is showing.
            app.waitFor(() -> DialogCommon.Companion.getDialog() != null && DialogCommon.Companion.getDialog() != ask);
            Dialog again = DialogCommon.Companion.getDialog();
            assertTrue(again.isShowing());
            again.findViewById(R.id.btn_negate).performClick();
            assertFalse(shutdownShown(app));
        }
    }

    @Test
    public void huaxvResetFromAboutClearsWhatTheUserSet() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // What a user set: font, brightness, a blocked phone, a sleep schedule, a network, an image group.
            app.send("font:3");
            app.send("bllight:70");
            app.send("roster_b:" + BAD + ",Bad");
            app.send("sleep_a:1");
            WifiManager wifi = (WifiManager) app.activity.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"Home\"";
            wifi.addNetwork(home);
            ImageManager.INSTANCE.addImageGroup("Trip");
            // All four settings are waited for before the reset starts, so the checks below see
            // values the reset changed rather than ones never applied.
            app.waitFor(() -> app.activity.mConstData.getFontIdx() == 3 && ConstData.getBrightness() == 70
                    && BluetoothConnectManager.INSTANCE.isInBlacklist(BAD) && ScreenSleepManager.INSTANCE.getAutoSleepEnabled());

            // Eleven quick clicks on the about page's first row.
            app.key(KeyEvent.KEYCODE_ENTER);
            Dialog settings = ShadowDialog.getLatestDialog();
            settings.findViewById(R.id.id_huaxv_setting_about).performClick();
            // Eleven clicks in a row on the about page's first row, with no looper time between
            // them, trigger the hidden reset.
            for (int i = 0; i < 11; i++) settings.findViewById(R.id.id_huaxv_about_fun1).performClick();

            assertNotNull(app.await("reset_data", 2000));
            assertNotNull(app.await("clear_private_backgroud_img", 2000));
            // The reset writes 5 and 40 back in place of the 3 and 70 set above, so equality
            // proves it ran.
            assertEquals(5, app.activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("FontIdx", -1));
            assertEquals(40, ConstData.getBrightness());
            assertTrue(wifi.getConfiguredNetworks().isEmpty());
            assertFalse(ScreenSleepManager.INSTANCE.getAutoSleepEnabled());
            assertTrue(ImageManager.INSTANCE.getImageGroupList().stream().noneMatch(g -> "Trip".equals(g.getName())));
            // The blocklist is waited for because it may clear later than the other settings
            // checked above.
            app.waitFor(() -> !BluetoothConnectManager.INSTANCE.isInBlacklist(BAD));
            // Reads the manager's private preferences to check that the stored list is removed
            // too, not just the in-memory one.
            SharedPreferences roster = ReflectionHelpers.getStaticField(BluetoothConnectManager.class, "prefs");
            assertNull(roster.getString("bt_black_list", null));
            // HUAXV A1 does not reboot: no shutdown animation.
            assertFalse(shutdownShown(app));
        }
    }

    @Test
    public void sansuiFormatResetsAndAsksTheRootDaemonToReboot() throws Exception {
        try (ServerSocket daemon = new ServerSocket(65002, 5, InetAddress.getLoopbackAddress());
             RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            // The disc's version page (5): format, then confirm.
            ReflectionHelpers.setStaticField(DialogSettings.class, "mMainSettingIdx", 5);
            // mMainSettingIdx set just before makes the settings disc open on the version page.
            app.key(KeyEvent.KEYCODE_ENTER);
            app.pump(1000); // the disc turns in first; clicks during it do nothing
            Dialog settings = ShadowDialog.getLatestDialog();
            settings.findViewById(R.id.setting).performClick();
            app.pump(300);
            settings.findViewById(R.id.app_format_id).performClick();
            // Confirms the format in the common dialog that the format click opens.
            DialogCommon.Companion.getDialog().findViewById(R.id.btn_define).performClick();

            assertNotNull(app.await("reset_data", 2000));
            assertTrue(shutdownShown(app));
            // The reboot reaches the daemon later, after reset_data, so up to 10 s is allowed.
            assertEquals("funset:reboot_machine", rootCommand(daemon, 10_000));
        }
    }

    /** One command as the root daemon gets it (a length byte, then the text), answered with success. */
    private static String rootCommand(ServerSocket daemon, int timeoutMs) throws Exception {
        // accept throws SocketTimeoutException after timeoutMs, so a missing request fails the
        // test instead of hanging it.
        daemon.setSoTimeout(timeoutMs);
        try (Socket s = daemon.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The length is one unsigned byte (0 to 255); readFully blocks until that many bytes
            // arrive or throws EOFException if the stream ends first.
            byte[] cmd = new byte[in.readUnsignedByte()];
            in.readFully(cmd);
            OutputStream out = s.getOutputStream();
            // The success reply is written before the socket closes, so the app reads it as the
            // daemon's answer.
            out.write("{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(cmd, StandardCharsets.UTF_8);
        }
    }
}
