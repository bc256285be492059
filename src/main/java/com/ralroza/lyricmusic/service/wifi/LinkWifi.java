package com.ralroza.lyricmusic.service.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import timber.log.Timber;

/**
 * Saves and joins one network through WifiManager's configuration API, for WifiController. SSIDs
 * are passed unquoted; the quotes WifiConfiguration wants are added here.
 */
public class LinkWifi {
    private final WifiManager mWifiManager;

    public LinkWifi(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Security of a scan result, read from its capabilities string such as "[WPA2-PSK-CCMP][ESS]".
     */
    public enum WifiSecurityType {
        OPEN,
        WEP,
        PSK,
        SAE,
        EAP;

        /**
         * A network offering PSK counts as PSK even when it also offers SAE (transition mode);
         * anything without WEP, PSK, SAE or EAP, null included, is OPEN.
         */
        public static WifiSecurityType fromCapabilities(String capabilities) {
            if (capabilities == null) {
                return OPEN;
            }
            if (capabilities.contains("WEP")) {
                return WEP;
            } else if (capabilities.contains("PSK")) {
                return PSK;
            } else if (capabilities.contains("SAE")) {
                return SAE;
            } else if (capabilities.contains("EAP")) {
                return EAP;
            }
            return OPEN;
        }
    }

    /**
     * Saved configuration whose SSID matches, or null.
     */
    public WifiConfiguration getExistingConfig(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        String quoted = quote(ssid);
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Adds the network of the scan result with the password, or updates the saved one of the same
     * SSID. Returns its network id, or -1 when it can't be saved (an enterprise network needs more
     * than a password).
     */
    public int createOrUpdateNetwork(ScanResult scanResult, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(scanResult.SSID);
        switch (WifiSecurityType.fromCapabilities(scanResult.capabilities)) {
            case OPEN:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.wepKeys[0] = quote(password);
                config.wepTxKeyIndex = 0;
                break;
            case PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = quote(password);
                break;
            case SAE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
                config.preSharedKey = quote(password);
                break;
            default:
                Timber.w("LinkWifi: %s needs an enterprise login", scanResult.SSID);
                return -1;
        }
        WifiConfiguration existing = getExistingConfig(scanResult.SSID);
        int netId;
        if (existing != null) {
            config.networkId = existing.networkId;
            netId = mWifiManager.updateNetwork(config);
        } else {
            netId = mWifiManager.addNetwork(config);
        }
        Timber.v("LinkWifi: %s saved as %d", scanResult.SSID, netId);
        return netId;
    }

    /**
     * Enables the saved network, dropping the others, and asks to reconnect. True when the request
     * was taken.
     */
    public boolean connectToNetwork(int netId) {
        boolean enabled = mWifiManager.enableNetwork(netId, true);
        if (enabled) {
            mWifiManager.reconnect();
        }
        return enabled;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }
}
