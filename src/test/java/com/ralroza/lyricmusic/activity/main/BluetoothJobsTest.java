/*
 * Tests Bluetooth handling driven by companion commands. The link state shows on the status icon
 * and in settings, and the reported MAC appears on the about page. A white/black roster is kept in
 * SharedPreferences, read through BluetoothConnectManager's static prefs field. Commands are
 * handled on the app's own threads, so each check waits with waitFor or await instead of asserting
 * at once. One test runs on the A6 model and the other on the A1.
 */
package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.testutil.RunningApp;

import java.time.Duration;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth state, name and MAC from the companion; the white/black roster from the phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * BAD is put on the blacklist; GOOD is let in when it links and ends up whitelisted.
     */
    private static final String BAD = "11:22:33:44:55:66";
    private static final String GOOD = "AA:BB:CC:DD:EE:01";

    /**
     * Returns the resource id the view's background was created from, so the icon can be compared
     * with ic_bt_on_w and ic_bt_off_w.
     */
    private static int iconRes(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The roster's saved lists ("BluetoothManager"). */
    private static SharedPreferences roster() {
        return ReflectionHelpers.getStaticField(BluetoothConnectManager.class, "prefs");
    }

    @Test
    public void linkShowsTheIconAndTheNameInSettings() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A6)) {
            // The MAC is stored before settings open, because the about page reads it later.
            app.send("mac_x:" + GOOD);
            app.waitFor(() -> GOOD.equals(ConstData.getBtMac()));
            // ENTER on the main screen opens the settings dialog used below.
            app.key(KeyEvent.KEYCODE_ENTER);
            Dialog settings = ShadowDialog.getLatestDialog();
            settings.findViewById(R.id.id_huaxv_setting_bt).performClick();
            // The text shown while nothing is linked.
            String notConnected = app.activity.getString(R.string.string_blue_status);
            assertEquals(notConnected, text(settings, R.id.id_huaxv_setting_bt_linked));

            View icon = app.activity.findViewById(R.id.v_bt_state);
            // bt_linked, then bt_info with "mac,name"; only the name is shown in settings.
            app.send("bt_linked");
            app.send("bt_info:" + GOOD + ",Pixel");
            app.waitFor(() -> "Pixel".equals(text(settings, R.id.id_huaxv_setting_bt_linked)));
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(R.drawable.ic_bt_on_w, iconRes(icon));

            app.send("bt_unlinked");
            app.waitFor(() -> notConnected.equals(text(settings, R.id.id_huaxv_setting_bt_linked)));
            // On unlink the icon first switches to the off drawable.
            app.waitFor(() -> iconRes(icon) == R.drawable.ic_bt_off_w);
            // After a further 3.1 s of looper time the icon is hidden as INVISIBLE, keeping its
            // space.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals(View.INVISIBLE, icon.getVisibility());

            // The MAC the companion reported shows on the about page (A6).
            settings.findViewById(R.id.id_huaxv_exit).performClick();
            settings.findViewById(R.id.id_huaxv_setting_about).performClick();
            // On A6 the about page shows the MAC row (fun6) with the companion's MAC.
            assertEquals(View.VISIBLE, settings.findViewById(R.id.id_huaxv_about_fun6).getVisibility());
            assertEquals(GOOD, text(settings, R.id.id_huaxv_bt_mac));
        }
    }

    @Test
    public void rosterKeepsListsDisconnectsBlacklistedAndAnswersWithTheLists() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // roster_on:1 turns the roster on, saved as roster_enabled; roster_b adds a "mac,name"
            // pair to the blacklist.
            app.send("roster_on:1");
            app.send("roster_b:" + BAD + ",Bad");
            app.waitFor(() -> roster().getString("bt_black_list", "").contains(BAD));
            assertTrue(roster().getBoolean("roster_enabled", false));

            app.send("bt_linked");
            app.send("bt_info:" + BAD + ",Bad");
            // Linking a blacklisted device makes the app send btdisconnect to the companion.
            assertNotNull(app.await("btdisconnect", 2000));
            app.send("bt_unlinked");
            // A device on neither list is let in and whitelisted.
            app.send("bt_linked");
            app.send("bt_info:" + GOOD + ",Good");
            app.waitFor(() -> roster().getString("bt_white_list", "").contains(GOOD));

            app.send("roster_g:");
            // roster_g answers the phone through send_app with both lists as JSON, each entry
            // holding address and name.
            assertNotNull(app.await("send_app:roster_g:{\"white\":[{\"address\":\"" + GOOD + "\",\"name\":\"Good\"}],"
                    + "\"black\":[{\"address\":\"" + BAD + "\",\"name\":\"Bad\"}]}", 3000));

            // roster_w moves BAD from the blacklist to the whitelist, so it is no longer
            // blacklisted.
            app.send("roster_w:" + BAD + ",Bad");
            app.waitFor(() -> roster().getString("bt_white_list", "").contains(BAD));
            assertFalse(roster().getString("bt_black_list", "").contains(BAD));
            // roster_m takes only a MAC and removes that entry from the whitelist.
            app.send("roster_m:" + GOOD);
            app.waitFor(() -> !roster().getString("bt_white_list", "").contains(GOOD));
            // roster_c leaves the whitelist stored as the empty JSON array "[]".
            app.send("roster_c:");
            app.waitFor(() -> "[]".equals(roster().getString("bt_white_list", null)));
            // Unlinks so the test does not end with a device still linked.
            app.send("bt_unlinked");
        }
    }
}
