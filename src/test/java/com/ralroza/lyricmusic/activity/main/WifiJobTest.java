/*
 * Sends Wi-Fi commands from the phone to the running app and plays the supplicant's answers back
 * as broadcasts. It checks the configured networks, the replies sent to the phone and the Wi-Fi
 * state view. A scan result for "Cafe" is set before the app starts so that network can be found.
 * supplicant() sets the connection info's SSID first, then broadcasts
 * SUPPLICANT_STATE_CHANGED_ACTION carrying the caller's extras.
 */
package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.testutil.RunningApp;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi from the phone: wifi:SSID\nPWD, the connection's replies, wifi_c_all. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobTest {

    private static void supplicant(Intent intent, String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // The caller's intent is changed in place: setAction adds the supplicant action to it.
        app.sendBroadcast(intent.setAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    }

    @Test
    public void phoneWifiConnectsRepliesAndForgets() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // wifi:SSID, a newline, then the password; this adds exactly one configured network.
            app.send("wifi:Cafe\nwrong-pass");
            assertEquals(1, wifi.getConfiguredNetworks().size());
            // An authentication error must reach the phone as err:.
            supplicant(new Intent().putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING), "Cafe");
            assertNotNull(app.await("send_app:err:", 3000));

            app.send("wifi:Cafe\nright-pass");
            // The COMPLETED state must bring suc:1, a visible Wi-Fi state view and then
            // network:Cafe.
            supplicant(new Intent().putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED), "Cafe");
            assertNotNull(app.await("send_app:suc:1", 3000));
            app.pump(200);
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.v_wifi_state).getVisibility());
            assertNotNull(app.await("network:Cafe", 5000));

            // wifi_c_all removes every configured network.
            app.send("wifi_c_all");
            assertEquals(0, wifi.getConfiguredNetworks().size());
        }
    }
}
