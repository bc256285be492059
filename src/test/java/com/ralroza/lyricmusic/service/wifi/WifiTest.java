/*
 * Shadows WifiManager with "Home" connected and five scan results: "Cafe" twice with different
 * security and strength, a blank SSID, and an EAP network "Office". The tests cover parsing of
 * capabilities strings into WifiSecurityType and the scan list's path into DialogWifi. They also
 * cover the password keyboard's message, the results and saved configurations of connectToWifi,
 * and what a newly added listener is told. setUp registers the listener on the singleton
 * controller. tearDown removes it and unregisters the receivers, so the singleton keeps neither
 * into the next test.
 */
package com.ralroza.lyricmusic.service.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.service.wifi.LinkWifi.WifiSecurityType;
import com.ralroza.lyricmusic.ui.dialog.network.DialogWifi;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi scan list into the Wi-Fi dialog, and connecting through WifiController/LinkWifi. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Records connecting and failure callbacks in order, for
     * connectSavesQuotedNetworkOnceAndReportsFailures.
     */
    private final List<String> events = new ArrayList<>();
    private WifiManager wifiManager;
    private WifiController controller;
    /**
     * Set only by the scan list test. While it is null, the scan callbacks do nothing.
     */
    private DialogWifi dialogWifi;

    /** Forwards to the dialog as MainActivity's Wi-Fi listener does, and records the rest. */
    private final WifiController.WifiListener listener = new WifiController.WifiListener() {
        @Override public void onConnecting(String ssid) { events.add("connecting " + ssid); }
        @Override public void onConnectCompleted(String ssid) { }
        @Override public void onDisconnect() { }
        @Override public void onScanStarted() { if (dialogWifi != null) dialogWifi.showWifiLoading(); }
        @Override public void onScanCompleted(List<WifiController.HandlerWifiInfo> networks) {
            if (dialogWifi != null) dialogWifi.updateWifiList(networks);
        }
        @Override public void onConnectionFailed(String ssid, WifiController.WifiError error) {
            events.add(error + " " + ssid);
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // SupplicantState.COMPLETED together with the SSID makes "Home" the connected network.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Home");
        shadowOf(connected).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(connected);
        // "Cafe" appears as a WPA2 entry at -70 dBm and an open entry at -50 dBm. The blank SSID
        // is the strongest at -40, and "Office" uses EAP. All five are on 2412 MHz.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2412),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:03", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("", "00:00:00:00:00:04", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:05", "[WPA2-EAP-CCMP][ESS]", -80, 2412)));
        // init returns the controller itself, so the call chains.
        controller = WifiController.getInstance().init(app);
        controller.addWiFiListener(listener);
    }

    @After
    public void tearDown() {
        controller.removeWiFiListener(listener);
        controller.unregisterReceivers();
    }

    @Test
    public void securityTypeFromCapabilities() {
        assertEquals(WifiSecurityType.PSK, WifiSecurityType.fromCapabilities("[WPA2-PSK-CCMP][ESS]"));
        // A mixed PSK+SAE network counts as PSK.
        assertEquals(WifiSecurityType.PSK, WifiSecurityType.fromCapabilities("[WPA2-PSK-CCMP][RSN-PSK+SAE-CCMP][ESS]"));
        assertEquals(WifiSecurityType.SAE, WifiSecurityType.fromCapabilities("[RSN-SAE-CCMP][ESS]"));
        assertEquals(WifiSecurityType.WEP, WifiSecurityType.fromCapabilities("[WEP][ESS]"));
        assertEquals(WifiSecurityType.EAP, WifiSecurityType.fromCapabilities("[WPA2-EAP-CCMP][ESS]"));
        assertEquals(WifiSecurityType.OPEN, WifiSecurityType.fromCapabilities("[ESS]"));
        // null capabilities count as OPEN.
        assertEquals(WifiSecurityType.OPEN, WifiSecurityType.fromCapabilities(null));
    }

    @Test
    public void scanListReachesDialogConnectedFirstStrongestOnceNoBlankNames() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> messages = new ArrayList<>();
        // A dynamic proxy stands in for the dialog callback. scanWifi starts a real controller
        // scan, Message records its first argument, boolean methods answer false and all others
        // answer null.
        DialogSettings.OnCallBack callBack = (DialogSettings.OnCallBack) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DialogSettings.OnCallBack.class}, (p, m, a) -> {
                    if (m.getName().equals("scanWifi")) controller.startWifiScan();
                    if (m.getName().equals("Message")) messages.add((String) a[0]);
                    return m.getReturnType() == boolean.class ? false : null;
                });
        dialogWifi = new DialogWifi(activity, callBack);
        dialogWifi.show();
        // Idling the main looper lets the scan callbacks run, which fill the list and hide the
        // loading image.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = dialogWifi.findViewById(R.id.id_sansui_wifi_recycler);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, dialogWifi.findViewById(R.id.img_wifi_loading).getVisibility());
        List<String> shown = new ArrayList<>();
        for (WifiController.HandlerWifiInfo info : dialogWifi.getMWifiList()) {
            shown.add(info.SSID + (info.haveLock ? " locked" : "") + " " + info.state);
        }
        // "Home" comes first because it is connected, and each SSID appears once. "Cafe" is shown
        // unlocked, which matches its stronger open entry at -50. The blank SSID is dropped.
        assertEquals(Arrays.asList("Home locked CONNECT", "Cafe NOT_CONNECTED", "Office locked NOT_CONNECTED"), shown);
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring and laying out the RecyclerView creates its row views, so getChildAt can reach
        // them.
        list.measure(800, 600);
        list.layout(0, 0, 800, 600);
        TextView first = list.getChildAt(0).findViewById(R.id.sansui_tv_wifi_name);
        assertEquals("Home", first.getText().toString());
        // Only the connected row shows the selection marker.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.sansui_v_wifi_selected).getVisibility());

        // A network picked from the list asks for its password on the keyboard and sends it.
        Thread.sleep(600);
        // Row 1 is "Cafe". A password dialog opens even though the row shows no lock.
        list.getChildAt(1).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        assertEquals("Cafe", ((TextView) password.findViewById(R.id.wifi_ssid_tv)).getText().toString());
        // Traced keys: capital 1 types "1", capital z types "Z", delete removes it, then small z
        // types "z", space types " " and the symbol key types "~". The result is "1z ~".
        for (int key : new int[]{R.id.button_capital_1, R.id.button_capital_z, R.id.button_delete,
                R.id.button_small_z, R.id.button_space, R.id.button_symbol_tail}) {
            password.findViewById(key).performClick();
        }
        password.findViewById(R.id.positive_button).performClick();
        // The message is "wifi:", the SSID and a newline, followed by the password typed.
        assertEquals(Arrays.asList("wifi:Cafe\n1z ~"), messages);
        assertFalse(password.isShowing());
    }

    @Test
    public void connectSavesQuotedNetworkOnceAndReportsFailures() {
        // "Cafe" and both "Home" calls succeed. "Office" (EAP) fails as CONFIG_CREATION_FAILED,
        // and "Nowhere", absent from the scan, fails as SCAN_RESULT_MISSING.
        assertTrue(controller.connectToWifi("Cafe", "ignored"));
        assertTrue(controller.connectToWifi("Home", "secret123"));
        assertTrue(controller.connectToWifi("Home", "secret456"));
        assertFalse(controller.connectToWifi("Office", "secret"));
        assertFalse(controller.connectToWifi("Nowhere", "secret"));

        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        // Two configurations are saved, one for "Cafe" and one for "Home". The second "Home" call
        // replaced the first rather than adding a third.
        assertEquals(2, saved.size());
        WifiConfiguration home = new LinkWifi(RuntimeEnvironment.getApplication()).getExistingConfig("Home");
        // The passphrase is stored in double quotes, as WifiConfiguration expects for an ASCII
        // key, and holds the last password given.
        assertEquals("\"secret456\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(Arrays.asList("connecting Cafe", "connecting Home", "connecting Home",
                "CONFIG_CREATION_FAILED Office", "SCAN_RESULT_MISSING Nowhere"), events);
    }

    @Test
    public void listenerAddedBeforeTheJoinCompletesIsToldDisconnected() {
        // Wi-Fi is on and joining a network but not connected yet: a listener added now is not told it is connected.
        WifiInfo joining = ShadowWifiInfo.newInstance();
        // ASSOCIATING means the join has not completed.
        shadowOf(joining).setSupplicantState(SupplicantState.ASSOCIATING);
        shadowOf(wifiManager).setConnectionInfo(joining);
        List<String> told = new ArrayList<>();
        WifiController.WifiListener late = new WifiController.WifiListener() {
            @Override public void onConnecting(String ssid) { }
            @Override public void onConnectCompleted(String ssid) { told.add("connected " + ssid); }
            @Override public void onDisconnect() { told.add("disconnected"); }
            @Override public void onScanStarted() { }
            @Override public void onScanCompleted(List<WifiController.HandlerWifiInfo> networks) { }
            @Override public void onConnectionFailed(String ssid, WifiController.WifiError error) { }
        };
        // Adding a listener reports the current state to it at once. Removing it right away keeps
        // it out of later events, so the only report is "disconnected".
        controller.addWiFiListener(late);
        controller.removeWiFiListener(late);
        assertEquals(Arrays.asList("disconnected"), told);
    }
}
