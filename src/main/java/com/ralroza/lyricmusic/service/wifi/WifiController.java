/*
 * Keeps one shared controller over the system WifiManager and turns system Wi-Fi broadcasts into
 * WifiListener callbacks. init must run first because it sets the context and manager that every
 * other method uses, and it registers the receiver. Scan results are deduplicated by SSID with the
 * strongest signal kept, and the connected network is moved to the front. connectToWifi finds the
 * SSID in the latest scan, drops any saved configuration for it and asks LinkWifi to create and
 * join the network. A true result means only that joining has started; completion or failure
 * arrives later through supplicant broadcasts.
 */
package com.ralroza.lyricmusic.service.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class WifiController {
    private static final String TAG = "WifiController";
    /**
     * startWifiScan ignores requests made within this many milliseconds of the last accepted scan;
     * for example, a scan accepted at 10000 blocks a request at 13000 because 3000 < 5000.
     */
    private static final int WIFI_SCAN_THROTTLE_MS = 5000;

    /**
     * Set when startScan is accepted and cleared when results arrive or the start fails, so two
     * scans never overlap.
     */
    private final AtomicBoolean mIsScanning = new AtomicBoolean(false);
    /**
     * Starts at 0, so the first request always passes the throttle, and it changes only when
     * startScan returns true, so a refused start does not delay a retry.
     */
    private long mLastScanTime = 0;
    private WifiManager mWifiManager;
    private Context mContext;
    private LinkWifi mLinkWifi;

    /**
     * Because an ArraySet rejects duplicates, re-adding a listener returns false and does not
     * repeat the initial state callback.
     */
    private ArraySet<WifiListener> mWifiListeners = new ArraySet<>();

    // 单例模式
    private WifiController() {
    }

    /**
     * The holder class is initialised on first access, so the instance is created lazily and
     * thread-safely by the JVM.
     */
    public static WifiController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final WifiController INSTANCE = new WifiController();
    }

    /**
     * Must be called before any other public method, since mWifiManager and mContext stay null
     * until here; it returns this so calls can be chained.
     */
    public WifiController init(Context context) {
        this.mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mLinkWifi = new LinkWifi(mContext);
        registerReceivers();
        return this;
    }

    /**
     * A newly added listener is told the current connection state at once, so it does not wait for
     * the next broadcast.
     */
    public void addWiFiListener(WifiListener listener) {
        if (mWifiListeners.add(listener)) {
            notifyAddWifiListener(listener);
        }
    }

    public void removeWiFiListener(WifiListener listener) {
        mWifiListeners.remove(listener);
    }

    /**
     * Reports a connection only when the supplicant state is COMPLETED and otherwise reports a
     * disconnect; an exception from the listener or from getSSID is logged, not rethrown.
     */
    private void notifyAddWifiListener(WifiListener listener) {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        try {
            if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                listener.onConnectCompleted(wifiInfo.getSSID().replace("\"", ""));
            } else {
                listener.onDisconnect();
            }
        } catch (Exception e) {
            Timber.e(e, "刷新连接状态出错了");
        }
    }

    // region ========== Wifi状态广播管理 ==========
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored; WIFI_STATE_CHANGED and RSSI_CHANGED are
            // registered but match no case in the switch below, so they do nothing.
            if (action == null) return;

            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    handleScanResults();
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    handleSupplicantState(intent);
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:  // WiFi连接状态变化
                    Timber.v("RSSI_CHANGED_ACTION");
                    break;
            }
        }

        private void handleScanResults() {
            // The flag is cleared before the results are processed, so startWifiScan can start a
            // new scan (subject to the throttle) even if a listener is slow.
            mIsScanning.set(false);
            List<HandlerWifiInfo> scanList = processScanResults(
                    mWifiManager.getScanResults());
            notifyScanResults(scanList);
        }

        // Sorting first means that deduplication by SSID keeps the strongest access point; for
        // example, "Home" seen at -50 and at -70 yields one entry at -50. Null results and empty
        // SSIDs are skipped.
        private List<HandlerWifiInfo> processScanResults(List<ScanResult> rawResults) {
            if (rawResults == null) return Collections.emptyList();

            Set<String> ssidSet = new HashSet<>();
            List<HandlerWifiInfo> filteredList = new ArrayList<>();
            // Comparing r2 to r1 gives descending order, so -40 comes before -60; the list
            // returned by getScanResults is sorted in place.
            Collections.sort(rawResults, (r1, r2) -> Integer.compare(r2.level, r1.level));
            String connectedSSID = null;
            WifiInfo connectInfo = mWifiManager.getConnectionInfo();
            if (connectInfo != null) {
                // WifiInfo.getSSID wraps UTF-8 names in double quotes, while ScanResult.SSID does
                // not, so the quotes are stripped before comparing.
                connectedSSID = connectInfo.getSSID().replace("\"", "");
            }

            for (ScanResult result : rawResults) {
                if (result != null && !ssidSet.contains(result.SSID) && !TextUtils.isEmpty(result.SSID)) {
                    WifiState state = WifiState.NOT_CONNECTED;
                    ssidSet.add(result.SSID);
                    // 将当前连接的wifi排到队列第一位
                    if (connectedSSID != null && connectedSSID.equals(result.SSID)) {
                        state = WifiState.CONNECT;
                        // Since each SSID is added only once, at most one entry matches the
                        // connected SSID, and it alone is inserted at index 0.
                        filteredList.add(0, new HandlerWifiInfo(result, state));
                        continue;
                    }
                    filteredList.add(new HandlerWifiInfo(result, state));
                }
            }
            Timber.v("scanList : " + filteredList);
            return filteredList;
        }

        private void handleSupplicantState(Intent intent) {
            Timber.v("wifi状态改变了");
            // A missing error extra yields -1, which is treated as no error.
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            // An authentication error takes precedence; in that case the new-state extra is not
            // read.
            if (error == WifiManager.ERROR_AUTHENTICATING) {
                handleAuthError();
            } else {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (state != null) {
                    switch (state) {
                        // -------------扫描、连接、关联-----------------
                        case DISCONNECTED:
                            Timber.v("断开连接");
                            notifyDisconnect();
                            break;
                        case SCANNING:
                            Timber.v("正在扫描");
                            break;
                        case ASSOCIATING:
                            Timber.v("正在关联");
                            break;
                        case ASSOCIATED:
                            Timber.v("已经关联");
                            break;
                        case INACTIVE:
                            Timber.v("INACTIVE");
                            break;
                        case AUTHENTICATING:
                            Timber.v("正在验证");
                            break;
                        case COMPLETED:
                            // The SSID comes from the current connection info rather than from the
                            // intent.
                            notifyConnectCompleted();
                            break;
                        case INTERFACE_DISABLED:
                            Timber.v("接口禁用");
                            //无线网卡关的哦
                            break;
                        case FOUR_WAY_HANDSHAKE:
                            Timber.v("4次握手");
                            break;
                        case GROUP_HANDSHAKE:
                            Timber.v("组握手");
                            break;
                        case DORMANT:
                            Timber.v("休眠");
                            break;
                        case UNINITIALIZED:
                            Timber.v("未初始化");
                            break;
                        case INVALID:
                            Timber.v("无效的");
                            break;
                        default:
                            Timber.v("wifi 变动");
                            break;
                    }
                } else {
                    Timber.v("状态为  null");
                }
            }
        }

        // The failure is reported against the network the supplicant is currently on; if there is
        // no connection info, listeners hear nothing.
        private void handleAuthError() {
            WifiInfo connectInfo = mWifiManager.getConnectionInfo();
            if (connectInfo != null) {
                String SSID = connectInfo.getSSID().replace("\"", "");
                notifyConnectError(SSID, WifiError.AUTHENTICATION_FAILED);
            }
        }
    };


    /**
     * Called by init; the filter covers five actions, and only scan results and supplicant changes
     * lead to callbacks.
     */
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mContext.registerReceiver(mWifiReceiver, filter);
    }

    public void unregisterReceivers() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged here, so calling this twice is harmless.
            mContext.unregisterReceiver(mWifiReceiver);
        } catch (IllegalArgumentException e) {
            Timber.w("Receiver not registered");
        }
    }

    // 触发扫描WIFI
    public synchronized void startWifiScan() {
        // The throttle is checked before the in-flight flag, so a throttled call neither changes
        // state nor notifies listeners.
        if (System.currentTimeMillis() - mLastScanTime < WIFI_SCAN_THROTTLE_MS) {
            Timber.d("Scan request throttled");
            return;
        }

        // If a scan is already in flight, the call returns silently without notifying anyone.
        if (mIsScanning.compareAndSet(false, true)) {
            if (mWifiManager.startScan()) {
                mLastScanTime = System.currentTimeMillis();
                notifyScanStart();
            } else {
                // A refused start resets the flag and leaves mLastScanTime alone, so the next call
                // can retry at once.
                mIsScanning.set(false);
                Timber.e("Failed to start WiFi scan");
            }
        }
    }

    /**
     * Returns true once LinkWifi accepts the connect request, not once the link is up. Each
     * failure after validation notifies listeners with a WifiError; an empty SSID only logs and
     * returns false.
     */
    public boolean connectToWifi(String SSID, String password) {
        if (!validateInput(SSID)) return false;

        // Searches the manager's cached results from the last scan, so an SSID not seen since then
        // fails with SCAN_RESULT_MISSING.
        ScanResult scanResult = findScanResult(SSID);
        if (scanResult == null) {
            notifyConnectError(SSID, WifiError.SCAN_RESULT_MISSING);
            return false;
        }

        // 清理旧配置
        removeExistingConfig(SSID);

        // The code treats a network id of -1 as failure to create the configuration.
        int netId = mLinkWifi.createOrUpdateNetwork(scanResult, password);
        if (netId == -1) {
            notifyConnectError(SSID, WifiError.CONFIG_CREATION_FAILED);
            return false;
        }

        boolean connected = mLinkWifi.connectToNetwork(netId);
        if (connected) {
            notifyConnecting(SSID);
        } else {
            notifyConnectError(SSID, WifiError.CONNECTION_FAILED);
        }

        return connected;
    }

    private boolean validateInput(String SSID) {
        if (TextUtils.isEmpty(SSID)) {
            Timber.w("Invalid SSID");
            return false;
        }
        return true;
    }


    /**
     * Match is exact and case-sensitive against the unquoted scan SSID; the first match in list
     * order is returned.
     */
    private ScanResult findScanResult(String SSID) {
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results == null) return null;

        for (ScanResult result : results) {
            if (SSID.equals(result.SSID)) {
                return result;
            }
        }
        return null;
    }


    /**
     * The removal is persisted with saveConfiguration so that connectToWifi starts from a fresh
     * configuration.
     */
    public void removeExistingConfig(String SSID) {
        WifiConfiguration existingConfig = mLinkWifi.getExistingConfig(SSID);
        if (existingConfig != null) {
            mWifiManager.removeNetwork(existingConfig.networkId);
            mWifiManager.saveConfiguration();
        }
    }

    /**
     * Removes whichever network the device is currently using and persists the change, logging
     * whether removal succeeded.
     */
    public void removeLinkConfig() {
        WifiInfo connInfo = mWifiManager.getConnectionInfo();
        if (connInfo != null) {
            boolean removed = mWifiManager.removeNetwork(connInfo.getNetworkId());
            mWifiManager.saveConfiguration();
            Timber.i("已获取当前连接的WiFi配置: %s 删除--> %s", connInfo.getSSID(), removed);
        } else {
            Timber.i("没有找到可移除的当前连接WiFi配置");
        }
    }
    // endregion

    // region ========== 通知分发 ==========
    private void notifyScanStart() {
        for (WifiListener listener : mWifiListeners) {
            listener.onScanStarted();
        }
    }

    /**
     * Every listener receives the same list instance.
     */
    private void notifyScanResults(List<HandlerWifiInfo> results) {
        Timber.v("notifyScanResults ---- %s", results.toString());
        for (WifiListener listener : mWifiListeners) {
            Timber.v("notifyScanResults ---- 111");
            listener.onScanCompleted(results);
        }
    }

    private void notifyConnecting(String SSID) {
        for (WifiListener listener : mWifiListeners) {
            listener.onConnecting(SSID);
        }
    }

    //错误信息通知
    private void notifyConnectError(String SSID, WifiError error) {
        for (WifiListener listener : mWifiListeners) {
            listener.onConnectionFailed(SSID, error);
        }
    }

    //连接成功通知
    private void notifyConnectCompleted() {
        // The try block wraps the whole loop, so an exception from one listener stops the
        // callbacks to the listeners after it.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            try {
                String SSID = wifiInfo.getSSID().replace("\"", "");
                for (WifiListener listener : mWifiListeners) {
                    listener.onConnectCompleted(SSID);
                }
            } catch (Exception e) {
                Timber.e(e, "刷新连接状态出错了");
            }
        }
    }

    //断开连接通知
    private void notifyDisconnect() {
        for (WifiListener listener : mWifiListeners) {
            listener.onDisconnect();
        }
    }
    // endregion

    public void removeWifiConfig() {
        // Removes each network returned by getConfiguredNetworks; a null list means there is
        // nothing to do.
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) return;
        for (WifiConfiguration wifiConfig : configs) {
            mWifiManager.removeNetwork(wifiConfig.networkId);
        }
    }

    public void closeWifi() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Returns true if Wi-Fi was already on; otherwise returns the result of setWifiEnabled(true).
     */
    public boolean openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            return mWifiManager.setWifiEnabled(true);
        }
        return true;
    }

    // region ========== 数据模型定义 ==========
    public interface WifiListener {
        // 触发连接
        void onConnecting(String ssid);

        // 连接完成
        void onConnectCompleted(String ssid);

        // 断开连接
        void onDisconnect();

        // 开启扫描WiFi
        void onScanStarted();

        // 可用WiFi扫描完毕
        void onScanCompleted(List<HandlerWifiInfo> networks);

        /**
         * Fired by connectToWifi failures and by supplicant authentication errors.
         */
        void onConnectionFailed(String SSID, WifiError error);
    }

    public enum WifiVol {
        EXCELLENT,
        GOOD,
        MODERATE,
        WEAK,
        VERY_WEAK;

        /**
         * Thresholds are tested from highest to lowest, so the first one met wins; for example,
         * -60 fails -55 but meets -66 and gives GOOD, -55 itself gives EXCELLENT, and -90 gives
         * VERY_WEAK.
         */
        public static WifiVol getWifiVol(int level) {
            if (level >= EXCELLENT_SIGNAL_THRESHOLD) {  // 优秀
                return EXCELLENT;
            } else if (level >= GOOD_SIGNAL_THRESHOLD) { // 好
                return GOOD;
            } else if (level >= MODERATE_SIGNAL_THRESHOLD) {  // 一般
                return MODERATE;
            } else if (level >= WEAK_SIGNAL_THRESHOLD) {  // 差
                return WEAK;
            } else {   // 极差
                return VERY_WEAK;
            }
        }

        /**
         * Levels are in dBm, and each bucket's lower bound is inclusive.
         */
        private static final int EXCELLENT_SIGNAL_THRESHOLD = -55;
        private static final int GOOD_SIGNAL_THRESHOLD = -66;
        private static final int MODERATE_SIGNAL_THRESHOLD = -77;
        private static final int WEAK_SIGNAL_THRESHOLD = -88;
    }

    /**
     * The constants use REEOR_SYSTEM and REEOR_IMPORT, which are compile-time constants and so are
     * legal here; SCAN_RESULT_MISSING.getPhoneMsg() returns "err:2".
     */
    public enum WifiError {
        SCAN_RESULT_MISSING(
                "网络未发现",
                "请检查：\n" +
                        "1. WiFi名称是否正确\n" +
                        "2. 路由器是否已开启\n" +
                        "3. 请靠近路由器后重试扫描",
                "err:" + REEOR_SYSTEM
        ),

        CONFIG_CREATION_FAILED(
                "网络配置失败",
                "可能原因：\n" +
                        "1. 密码格式不符合要求\n" +
                        "2. 特殊字符需验证\n" +
                        "3. 设备存储空间不足",
                "err:" + REEOR_IMPORT
        ),

        CONNECTION_FAILED(
                "连接建立失败",
                "建议操作：\n" +
                        "1. 重启路由器\n" +
                        "2. 关闭VPN后重试\n" +
                        "3. 等待2分钟后重新连接",
                "err:" + REEOR_SYSTEM
        ),

        AUTHENTICATION_FAILED(
                "密码验证失败",
                "请检查：\n" +
                        "1. 是否开启大小写\n" +
                        "2. 是否混淆0/O等字符\n" +
                        "3. 联系管理员确认密码",
                "err:" + REEOR_IMPORT
        );

        private final String title;       // 错误类型
        private final String detail;      // 详细信息
        private final String phoneMsg;

        WifiError(String title, String detail, String phoneMsg) {
            this.title = title;
            this.detail = detail;
            this.phoneMsg = phoneMsg;
        }

        /**
         * 获取用户友好型错误信息
         */
        public String getAlertMessage() {
            // Builds the title in 【】 brackets, then a newline, then the multi-line detail text.
            return "【" + title + "】\n" + detail;
        }

        public String getPhoneMsg() {
            return phoneMsg;
        }

        /**
         * Gives a shorter one-line hint than getAlertMessage; the default branch covers any
         * constant without its own case.
         */
        public String getToastHint() {
            switch (this) {
                case SCAN_RESULT_MISSING:
                    return "找不到该WiFi网络";
                case CONFIG_CREATION_FAILED:
                    return "网络配置异常，请检查密码格式";
                case CONNECTION_FAILED:
                    return "连接失败，请检查网络状态";
                case AUTHENTICATION_FAILED:
                    return "密码错误，请重新输入";
                default:
                    return "网络连接异常";
            }
        }
    }

    // WiFi连接状态枚举
    public enum WifiState {
        CONNECTED,         // 已连接
        NOT_CONNECTED,    // 未连接
        /**
         * processScanResults gives this state to the network the device is currently connected to;
         * every other entry gets NOT_CONNECTED.
         */
        CONNECT
    }

    // WiFi信息容器
    public class HandlerWifiInfo {
        /**
         * False only when LinkWifi.WifiSecurityType.fromCapabilities classifies the network as
         * OPEN.
         */
        public final boolean haveLock; // 密码锁
        public final WifiState state;
        public final String SSID;      //WIIF名称
        public final WifiVol wifiVol;  //信号强度
        /**
         * The raw scan level, from which wifiVol is derived, kept so callers can sort or display
         * exact values.
         */
        public final int level;        //信号强度数字

        public boolean isHaveLock() {
            return haveLock;
        }

        public WifiState getState() {
            return state;
        }

        public String getSSID() {
            return SSID;
        }

        HandlerWifiInfo(ScanResult result, WifiState state) {
            this.haveLock = LinkWifi.WifiSecurityType.fromCapabilities(result.capabilities) == LinkWifi.WifiSecurityType.OPEN ? false : true;
            this.SSID = result.SSID;
            this.state = state;
            this.wifiVol = WifiVol.getWifiVol(result.level);
            this.level = result.level;
        }

        @Override
        public String toString() {
            // level is not included in this string.
            return "HandlerWifiInfo{" +
                    "haveLock=" + haveLock +
                    ", state=" + state +
                    ", SSID='" + SSID + '\'' +
                    ", wifiVol=" + wifiVol +
                    '}';
        }
    }

    /**
     * Used only to build the phoneMsg codes of the WifiError constants.
     */
    private static final int REEOR_SYSTEM = 2;
    private static final int REEOR_IMPORT = 1;

}
