/*
 * Static device-control helpers for an Android board. Most getters read system properties, /proc
 * files or Settings. Privileged actions are encoded as short text commands, and
 * RootCommandWithResult sends each one over a loopback socket on a fresh thread, handing the reply
 * to an onCallBackResult. isHi3751 rescans /proc/cpuinfo on every call and chooses between
 * board-specific properties, file paths and socket ports. The wired-network part keeps the
 * managers, the receiver, the callback and the last IP, mask, gateway and DNS values in static
 * fields, so wiredNetworkInit must run before the other wiredNetwork calls. The display part loads
 * a manager class by name once and drives it through reflection.
 */
package com.ralroza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.InetAddresses;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.StaticIpConfiguration;
import android.os.Build;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Api {

    private static final String TAG = "Sdk";

    //获取android设备型号
    public static String getAndroidModel() {
        String mModel = android.os.Build.MODEL;
        return mModel;
    }

    //获取android版本
    public static String getAndroidVersion() {
        String Version = SystemProperties.get("ro.build.version.release");
        return Version;
    }

    //获取版本API
    public static String getAPIVersion() {
        return "V1-20240813";
    }

    //获取是否为工厂模式
    public static boolean isFactoryMode() {
        // When the property is unset, getBoolean returns the given default, so an absent property
        // reads as not factory mode.
        boolean isFactory = SystemProperties.getBoolean("ro.product.factory", false);    //获取是否为工厂模式
        return isFactory;
    }

    //获取厂商
    public static String getVendorString() {
        String vendorName = SystemProperties.get("ro.product.vendor");
        return vendorName;
    }

    //获取内核版本
    public static String getFormattedKernelVersion() {
        String version;
        version = null;
        // On hi3751 boards a fixed kernel string is returned and no property is read; on other
        // boards the property value is returned as is, and SystemProperties.get gives an empty
        // string when that property is unset.
        if (isHi3751()) {
            version = "5.10.66_s5";
        }else {
            version = SystemProperties.get("ro.kernel.version");
        }
        return version;
    }

    //读取设备序列号
    public static String getSerialNo() {
        String serial;
        serial = null;

        // The two board families keep the serial number in different properties, so the same
        // isHi3751 check as in getFormattedKernelVersion picks the key.
        if (isHi3751()) {
            serial = SystemProperties.get("persist.sys.serialno");
        } else {
            serial = SystemProperties.get("ro.serialno");
        }

        return serial;
    }

    //系统运行内存
    public static String getRunningMemory() {
        //系统运行内存
        String text = "--";
        try {
            // parse line MemTotal in file /proc/meminfo
            //MemTotal:        1925400 kB
            //MemFree:          694832 kB
            //Buffers:           29488 kB
            //Cached:           995272 kB
            //SwapCached:            0 kB
            //Active:           277232 kB
            //Inactive:         940300 kB
            //Active(anon):        188 kB
            //Inactive(anon): 161312 kB
            String line = readLine("/proc/meminfo");
            Log.v(TAG, "text = " + line);
            // readLine returns only the first line of /proc/meminfo, which is the MemTotal line in
            // the sample above, so this split normally yields that one entry and the loop matches
            // on it.
            String[] sub = line.split("\n");
            Log.v(TAG, "sub.length = " + sub.length);
            for (int i = 0; i < sub.length; i++) {
                if (sub[i].contains("MemTotal:")) {
                    // substring(9) drops the nine characters of "MemTotal:", and the trim and
                    // split keep the number before " kB" as s[0].
                    String[] s = sub[i].substring(9).trim().split(" ");
                    // The kB value is divided by 1000 twice, giving decimal gigabytes. For
                    // example, 1925400 kB becomes 1.9254, and the "0.0" pattern turns that into
                    // "1.9GB". A parse failure here is not an IOException, so it is not caught
                    // below.
                    double ram = ((Number) (Long.parseLong(s[0]) / 1000.0 / 1000.0)).doubleValue();
                    DecimalFormat df1 = new DecimalFormat("0.0");
                    text = df1.format(ram) + "GB";
                    break;
                }
            }
        } catch (IOException e) {
            Log.v(TAG, "IOException = " + Log.getStackTraceString(e));
        }
        return text;

    }

    //读取文件的第一行
    public static String readLine(String fileName) throws IOException {
        // The 256-char buffer is enough because only one line is read. The finally block closes
        // the reader even when readLine throws. A missing file makes the FileReader constructor
        // throw before the try, and that IOException goes to the caller.
        BufferedReader reader = new BufferedReader(new FileReader(fileName), 256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    //设备存储内存
    public static String getInternalStorageMemory() {
        //设备存储内存
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        // The long division truncates to whole binary gigabytes before formatting, so the decimal
        // is always ".0". For example, 15,000,000,000 bytes divided by 1024 three times gives
        // 13.97, which is truncated to 13 and shown as "13.0GB".
        long ram = (totalBlocks * blockSize / 1024 / 1024 / 1024);
        DecimalFormat df1 = new DecimalFormat("0.0");
        String totalStorage = df1.format(ram) + "GB";
        return totalStorage;
    }

    //可用存储
    public static String getFreeMemory() {
        //可用存储
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getFreeBlocks();
        // getFreeBlocks counts all free blocks on the data partition, including any reserved ones.
        // As in getInternalStorageMemory, integer division drops the fraction before "0.0"
        // formatting, so 2.9 GiB free is shown as "2.0GB".
        long avail_ram = (availableBlocks * blockSize / 1024 / 1024 / 1024);
        DecimalFormat df1 = new DecimalFormat("0.0");
        String avail = df1.format(avail_ram) + "GB";
        return avail;
    }

    //固件版本
    public static String getFirmwareVersion() {
        return SystemProperties.get("ro.product.version");
    }

    //硬件版本
    public static String getHardwareVersion() {
        String version = "v1.0.0";
        return version;
    }

    //android版本
    public static String getAndroidDisplay() {
        return SystemProperties.get("ro.build.display.id");
    }

    //屏幕尺寸
    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        // getMetrics fills the pixel sizes of the default display into metric, which gives size[0]
        // as the width and size[1] as the height.
        windowManager.getDefaultDisplay().getMetrics(metric);
        //宽度（像素）
        int width = metric.widthPixels;
        size[0] = width;
        context.getResources();
        int status = 0;
        //高度（像素）
        int height = metric.heightPixels + status;
        size[1] = height;
        return size;
    }

    //命令执行结果回调
    public interface onCallBackResult {
        /**
         * The implementation receives the raw socket reply on the worker thread started by
         * RootCommandWithResult, not on the caller's thread. After all retries fail the reply is
         * normally an empty string.
         */
        void exitFinishedBack(String a);
    }

    //设置导航栏是否显示
    public static void setNavgationBarShow(Context activity, boolean bl) {
        // The show or hide broadcast goes out only when the disable property reads false.
        // getNavgationBarIsDisable defaults to true, so while the property is unset this method
        // sends nothing.
        if (!getNavgationBarIsDisable()) {
            String action = "com.systemui.navigationbar.show";
            if (!bl) {
                action = "com.systemui.navigationbar.hide";
            }
            activity.sendBroadcast(new Intent(action));
        }
    }

    //设置状态栏是否显示
    public static void setStatusBarShow(Context activity, boolean bl) {
        // The status bar uses the same gating as the navigation bar, but on its own disable
        // property.
        if (!getStatusBarIsDisable()) {
            String action = "com.systemui.statusbar.show";
            if (!bl) {
                action = "com.systemui.statusbar.hide";
            }
            activity.sendBroadcast(new Intent(action));
        }
    }

    //获取导航栏是否显示
    public static boolean getNavgationBarIsShow() {

        // These "enable" properties differ from the "disable" ones used by the setters.
        // SystemProperties.get returns "" for an unset key, so the result is true only when the
        // stored value is exactly "true".
        return SystemProperties.get("persist.sys.navigationbar.enable").equals("true");
    }

    //获取状态栏是否显示
    public static boolean getStatusBarIsShow() {
        return SystemProperties.get("persist.sys.statusbar.enable").equals("true");
    }

    //设置导航栏开关状态
    public static void setNavgationBarDisable(boolean enable) {
        // Passing true writes "true" to the key that setNavgationBarShow checks, which stops later
        // show and hide broadcasts for the navigation bar.
        SystemProperties.set("persist.sys.navbar.disable", enable ? "true" : "false");
    }

    //设置状态栏开关状态
    public static void setStatusBarDisable(boolean enable) {
        SystemProperties.set("persist.sys.statusbar.disable", enable ? "true" : "false");
    }

    //获取导航栏开关状态
    public static boolean getNavgationBarIsDisable() {
        return SystemProperties.getBoolean("persist.sys.navbar.disable", true);
    }

    //获取状态栏开关状态
    public static boolean getStatusBarIsDisable() {
        return SystemProperties.getBoolean("persist.sys.statusbar.disable", true);
    }

    //判断是否为hi3751
    public static boolean isHi3751() {
        boolean ishi3751 = false;
        String cpuinfo = readFileContent("/proc/cpuinfo");
        // The check needs a line that starts with "Hardware" and also contains "hi3751". When
        // /proc/cpuinfo cannot be read, readFileContent returns an empty string, no line matches,
        // and the result is false.
        for (String ks : cpuinfo.split("\n")) {
            if (ks.startsWith("Hardware") && ks.contains("hi3751")) {
                ishi3751 = true;
                break;
            }
        }
        return ishi3751;
    }

    //关机
    public static void shutDownMachine(int second) {
        // second is a delay in seconds, applied on the worker thread before the command is sent.
        // No callback is passed, so the reply is discarded.
        RootCommandWithResult("poweroff_machine", second, null, 1);
    }

    //重启
    public static void rebootMachine(int second) {
        RootCommandWithResult("reboot_machine", second, null, 1);
    }

    //未知关机
    public static void shutFalseDownMachine() {

        RootCommandWithResult("poweroff_false_machine", 0, null, 1);
    }

    //进入系统恢复模式
    public static void rebootEnterRecovery() {
        // On hi3751 boards nothing happens. Other boards get the enter_recovery command
        // asynchronously.
        if (!isHi3751())
            RootCommandWithResult("enter_recovery", 0, null, 1);
    }

    //启动HDMI设置界面
    public static boolean luncherHdmiSettings(Context context) {
        boolean result = false;
        // On hi3751 this reports success without starting any activity.
        if (isHi3751()) {
            result = true;
        } else {
            Intent intent;
            intent = new Intent();
            intent.setAction("com.android.settings.HDMI_SETTINGS_UI");
            try {
                context.startActivity(intent);
                result = true;
            } catch (Exception e) {
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
        }
        return result;
    }

    //启动WiFi界面
    public static boolean luncherWiFiSettings(Context context) {
        boolean result = false;
        Intent intent;
        intent = new Intent();
        intent.setAction("android.settings.WIFI_SETTINGS");
        // Any failure of startActivity, such as no activity matching the action, is logged and
        // turned into a false return instead of being thrown.
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
        }
        return result;
    }

    //启动WiFi共享页面
    public static boolean luncherWiFiTetherSettings(Context context) {
        boolean result = false;
        Intent intent;
        intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
        }
        return result;
    }

    //启动开发者选项界面
    public static boolean luncherAdbSettings(Context context) {
        boolean result = false;
        Intent intent;
        intent = new Intent();
        intent.setAction("com.android.settings.DEVELOPMENT_SETTINGS_UI");
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
        }
        return result;
    }

    //获取ADB是否开启状态
    private static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) != 0;
    }

    private static boolean isDevelopmentSettingsEnabled(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // If the global setting has never been written, the default is 1 on "eng" builds and 0 on
        // all others.
        boolean settingsEnabled = Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                Build.TYPE.equals("eng") ? 1 : 0) != 0;
        // Developer settings count as enabled only for an admin user with no debugging-features
        // restriction and with the setting on. All three conditions must hold.
        return um.isAdminUser() &&
                !um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES) &&
                settingsEnabled;
    }

    private static void usbModeSet(String a) {
        // Only "otg" and "host" produce a command, sending set_otg_mode with 1 and 0 respectively.
        // null or any other string is ignored.
        if (a != null) {
            if (a.equals("otg")) {
                RootCommandWithResult("set_otg_mode,1", 0, null, 1);
            } else if (a.equals("host")) {
                RootCommandWithResult("set_otg_mode,0", 0, null, 1);
            }
        }
    }

    //获取开发者选项是否开启，并同步ADB开关
    public static boolean adbDebugStatus(Context context) {
        // Besides reporting the state, the ADB setting is forced to follow it: with developer
        // settings off ADB is turned off, and with them on ADB is turned on. Each write happens
        // only when the value differs.
        boolean enabled = isDevelopmentSettingsEnabled(context);

        if (!enabled) {
            if (isAdbEnabled(context))
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0);
        } else {
            if (!isAdbEnabled(context))
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 1);
        }
        return enabled;
    }

    //开启ADB和otg模式
    public static void adbDebugOpen(Context context) {
        // The USB mode switches to otg only when developer settings were off on entry. The ADB
        // flag is then enabled in either case.
        if (!isDevelopmentSettingsEnabled(context)) {
            Settings.Global.putInt(context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            usbModeSet("otg");
        }
        if (!isAdbEnabled(context))
            Settings.Global.putInt(context.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 1);
    }

    //关闭ADB和设置host模式
    public static void adbDebugClose(Context context) {
        // This mirrors adbDebugOpen: host mode is requested only when developer settings were on,
        // and ADB is switched off whenever it is enabled.
        if (isDevelopmentSettingsEnabled(context)) {
            Settings.Global.putInt(context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            usbModeSet("host");
        }
        if (isAdbEnabled(context))
            Settings.Global.putInt(context.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0);
    }

    //设置是否打开usb的权限
    public static void setUsbAdbDebug(boolean open) {

        // The property stores "1" or "0", and the matching USB mode command is queued right after
        // it.
        SystemProperties.set("persist.sys.usbdebug", open ? "1" : "0");
        if (open) {
            usbModeSet("otg");
        } else {
            usbModeSet("host");
        }
    }

    //获取usb权限设置的参数
    public static boolean getUsbAdbDebug(boolean open) {
        // The result is true only when the property holds exactly "1", as written by
        // setUsbAdbDebug(true).
        return SystemProperties.get("persist.sys.usbdebug").equals("1");
    }

    //开启看门狗
    public static void watchDogStart(int second, onCallBackResult result) {
        // Here second goes inside the command text as its argument; the send delay stays 0, so the
        // command is sent at once.
        RootCommandWithResult("watch_dog_start," + second, 0, result, 1);
    }

    //停止看门狗
    public static void watchDogStop(onCallBackResult result) {
        RootCommandWithResult("watch_dog_stop", 0, result, 1);
    }

    //喂狗
    public static void watchDogFeed(onCallBackResult result) {
        RootCommandWithResult("watch_dog_feed", 0, result, 1);
    }

    //看门狗状态
    public static void watchDogStatus(onCallBackResult result) {
        RootCommandWithResult("watch_dog_status", 0, result, 1);
    }

    //关灯
    public static void offLight() {
        RootCommandWithResult("power_led", 0, null, 1);
    }

    //屏幕方向
    public static void setScreenRotation(int rotate) {
        RootCommandWithResult("rotation," + rotate, 0, null, 1);
    }

    //安装APK
    public static void installApk(String value, onCallBackResult result) {

        RootCommandWithResult("apk_install," + value, 0, result, 1);
    }

    //卸载APK
    public static void uninstallApk(String value, onCallBackResult result) {

        RootCommandWithResult("apk_uninstall," + value, 0, result, 1);
    }

    //RootCommand
    public static void systemCmd(String value, onCallBackResult result) {

        // Type 0 makes RootCommandWithResult prefix "shell:" instead of "funset:". The value is
        // passed through without checks.
        RootCommandWithResult(value, 0, result, 0);
    }


    //设置屏幕背光亮度
    public static void blLight(int value, onCallBackResult result) {
        if (value < 0)
            value = 0;
        if (value > 255)
            value = 255;
        // The level is clamped to 0..255 and then inverted before sending. For example, 200
        // becomes 55, -5 is clamped to 0 and sent as 255, and 300 is clamped to 255 and sent as 0.
        int newvalue = 255 - value;
        RootCommandWithResult("bllight," + newvalue, 0, result, 1);
    }

    //Ota升级
    public static void otaUpgrade(String id, String url, onCallBackResult result) {
        if (!isHi3751()) {
            // This runs only on boards that are not hi3751 and sends id and url joined by commas.
            // hi3751 boards use the otaUpgrade overload that takes a Context instead.
            RootCommandWithResult("ota_upgrade," + id + "," + url, 0, result, 1);
        }
    }

    //MAC地址
    public static void macSet(String value, onCallBackResult result) {
        RootCommandWithResult("mac_set," + value, 0, result, 1);
    }

    private static void RootCommandWithResult(String command, final int second, onCallBackResult obj, int type) {

        // 创建线程
        final String msg = command;
        final onCallBackResult yy = obj;
        final int method = type;
        // Each call starts its own thread and returns at once. Calls made one after another
        // therefore have no guaranteed order of delivery, and the callback, if any, runs on this
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                // The delay is second * 1000 ms. If the sleep is interrupted, the exception is
                // logged and the command is still sent.
                if (second > 0) {
                    // 线程睡眠
                    try {
                        Thread.sleep(second * 1000);
                    } catch (Exception e) {
                        Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
                    }
                }
                // Type 1 marks a function command with the "funset:" prefix; any other type is
                // sent as a "shell:" command. In both branches the callback gets the reply string.
                if (method == 1) {
                    result = sendCmdSocketWithResult("funset:" + msg);

                    if (yy != null)
                        yy.exitFinishedBack(result);
                } else {
                    result = sendCmdSocketWithResult("shell:" + msg);

                    if (yy != null)
                        yy.exitFinishedBack(result);
                }
            }
        }).start();
    }

    /**
     * 通过本地端口发送命令，最多重试20次
     */
    private static String sendCmdSocketWithResult(String msg) {
        int n = 0;
        Socket socket = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        String result = null;
        // The reply is collected into this 2048-byte buffer, so a longer reply is cut at 2048
        // bytes.
        byte[] res = new byte[2048];
        for (int i = 0; i < res.length; i++) {
            res[i] = 0x00;
        }

        // There are up to 20 attempts, with a 200 ms pause between them. The loop stops at the
        // first attempt that yields a non-empty reply.
        for (int i = 0; i < 20; i++) {

            try {
                // On hi3751 boards, APK install and uninstall, backlight, reboot and poweroff
                // commands go to local port 65010. Every other command, and every command on other
                // boards, goes to port 65002.
                if (isHi3751() && (msg.startsWith("funset:apk_install,")
                        || msg.startsWith("funset:apk_uninstall,")
                        || msg.startsWith("funset:bllight,")
                        || msg.startsWith("funset:reboot_machine")
                        || msg.startsWith("funset:poweroff_machine"))) {
                    Log.v(TAG, "port 65010 = " + msg);
                    socket = new Socket("127.0.0.1", 65010);
                } else {
                    Log.v(TAG, "port 65002 = " + msg);
                    socket = new Socket("127.0.0.1", 65002);
                }
                // Each blocking read may wait up to 120 seconds. A timeout surfaces as an
                // IOException and is handled like any other failed attempt.
                socket.setSoTimeout(120 * 1000);
                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(socket.getInputStream());
                int size = msg.length();
                // DataOutputStream.write(int) sends only the low 8 bits, so the frame starts with
                // one length byte and then the UTF-8 text. For example, "funset:watch_dog_feed"
                // has 21 characters and is preceded by the byte 0x15.
                out.write(size);
                out.flush();
                out.write(msg.getBytes("UTF8"));
                out.flush();
                // Reading continues until the buffer is full or read returns -1. The reply
                // therefore ends when the peer closes its side or after 2048 bytes.
                while (n < res.length) {
                    size = res.length - n;
                    int k = in.read(res, n, size);
                    Log.v(TAG, "read = " + k);
                    if (k > 0)
                        n += k;
                    else
                        break;
                }
                socket.shutdownOutput();
                socket.shutdownInput();
                out.close();
                in.close();
                socket.close();
            } catch (IOException e) {
                if (n <= 0) {
                    Log.v(TAG, "IOException " + Log.getStackTraceString(e));
                    Log.v(TAG, "IOException [" + i + "]");
                }
            } finally {
                // The finally block turns the first n received bytes into a UTF-8 string. When
                // nothing was received it sets an empty string, which makes the check below retry.
                if (n > 0) {
                    byte[] ret = new byte[n];
                    for (int ii = 0; ii < n; ii++)
                        ret[ii] = res[ii];
                    try {
                        result = new String(ret, "UTF8");
                        if (socket != null)
                            socket.close();
                    } catch (IOException e) {
                        Log.v(TAG, "IOException 77 " + Log.getStackTraceString(e));
                    }
                } else {
                    result = "";
                }
                Log.v(TAG, "msg = " + msg);
                Log.v(TAG, "n = " + n + ",result[2] = [" + result + "]");
            }
            if (result != null && result.length() > 0) {
                Log.v(TAG, "n = " + n + ",result = [" + result + "]");
                break;
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                Log.v(TAG, "IOException 11 " + Log.getStackTraceString(e));
            }
        }
        // Because each attempt's finally block sets result, the method normally returns an empty
        // string, not null, once all 20 attempts fail.
        Log.v(TAG, "[" + msg + "] result = " + result);
        return result;
    }

    //打印日志
    public static void printLine(String head, Throwable ex) {
        // The text between the first '(' and the first ')' of the stack trace is logged, for
        // example "(Api.java:42)". That is usually the source location of the throwable's top
        // frame.
        String line = Log.getStackTraceString(ex);
        int start = line.indexOf('(');
        int stop = line.indexOf(')');
        Log.v(TAG, head + line.substring(start, stop + 1));

    }

    //Ota升级（hi3751）
    public static void otaUpgrade(Context context, String firmware_path) {

        // Only hi3751 boards take this path. RecoverySystem.installPackage runs on a background
        // thread because it writes the recovery command and reboots the device, so it normally
        // does not return.
        if (isHi3751()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v(TAG, "installPackage = [" + firmware_path + "]");
                        RecoverySystem.installPackage(context, new File(firmware_path));

                    } catch (IOException e) {
                        Log.v(TAG, "installPackage IOException = " + Log.getStackTraceString(e));
                    }
                }
            }).start();
        }
    }

    //相对的文件读取
    public static String readFileContent(String filePath) {
        File file = new File(filePath);
        BufferedReader reader = null;
        StringBuffer sbf = new StringBuffer();
        try {
            // Each line is appended with a trailing "\n". On a read error the text gathered so far
            // is returned, and a file that cannot be opened gives an empty string.
            reader = new BufferedReader(new FileReader(file));
            String tempStr;
            while ((tempStr = reader.readLine()) != null) {
                sbf.append(tempStr + "\n");
            }
            reader.close();
            return sbf.toString();
        } catch (IOException e) {
            // 读取失败时返回已读取的内容
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return sbf.toString();
    }

    /**
     * 获取开机时间
     */
    public static String getClockTime() {
        String clockTime = null;
        try {
            String uptime = readLine("/proc/uptime");
            // /proc/uptime begins with seconds since boot and a fractional part. The whole seconds
            // are kept and "000" is appended, so "12345.67 ..." becomes "12345000", a millisecond
            // count without the fraction. The result is null if the file cannot be read.
            clockTime = uptime.substring(0, uptime.indexOf('.')) + "000";
        } catch (IOException e) {
            Log.v(TAG, "IOException = 33 " + Log.getStackTraceString(e));
        }
        return clockTime;
    }

    public static boolean pointLocationStatus(Context context){
        // The setting is read with a default of 0, so a missing value counts as off.
        return Settings.System.getInt(context.getContentResolver(),Settings.System.
                POINTER_LOCATION, 0) != 0;
    }

    public static void pointLocationOpen(Context context){
        // The setting is written only when it differs, so repeated calls do not write again.
        if (!pointLocationStatus(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.
                    POINTER_LOCATION, 1);
        }
    }

    public static void pointLocationClose(Context context){
        if (pointLocationStatus(context))
            Settings.System.putInt(context.getContentResolver(), Settings.System.
                    POINTER_LOCATION, 0);
    }

    public static void takeScreenshot(String path,onCallBackResult result){
        // The path is inserted into the command text unchanged after a comma.
        RootCommandWithResult("takeshotscreen,"+path,0,result,1);
    }

    public static void getNetInfo(onCallBackResult result){
        // Three commands go out on three separate threads. The same callback may therefore fire up
        // to three times, once per interface, in no fixed order.
        RootCommandWithResult("net_device_info,eth0",0,result,1);
        RootCommandWithResult("net_device_info,eth1",0,result,1);
        RootCommandWithResult("net_device_info,wlan0",0,result,1);
    }

    public static String getDeviceId(){
        String deviceId = null;
        // Unlike the callback methods, this sends the command on the calling thread and blocks
        // through all socket retries.
        String netinfo = sendCmdSocketWithResult("funset:net_device_info,eth0");
        if (netinfo != null && netinfo.length() > 0) {
            try {
                JSONObject json = new JSONObject(netinfo);
                // The MAC is returned only when the reply is JSON whose msgType is
                // "net_device_info". A missing key makes getString throw JSONException, which is
                // caught and leaves the result null.
                if (json.has("msgType")) {
                    if (json.getString("msgType").equals("net_device_info")) {
                        String name = json.getString("name");
                        String status = json.getString("status");
                        String ip = json.getString("ip");
                        String mac = json.getString("mac");
                        deviceId = mac;
                    }
                }
            }  catch (Exception e) {
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
        }

        return deviceId;
    }

    public static String getLastRunTime(){
        String lastRunTime=null;
        // This is also a blocking call on the caller's thread. Only a reply with msgType
        // "last_run_time" yields its "value" field; any other reply or a parse error gives null.
        String netinfo = sendCmdSocketWithResult("funset:last_run_time");
        if (netinfo != null && netinfo.length() > 0) {
            try {
                Log.v(TAG,"result = ["+ netinfo + "]");
                JSONObject json = new JSONObject(netinfo);
                if (json.has("msgType")) {
                    if (json.getString("msgType").equals("last_run_time")) {
                        lastRunTime = json.getString("value");
                    }
                }
            }  catch (Exception e) {
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
        }
        return lastRunTime;
    }

    public static String getPidRunTime(){
        String PidRunTime = null;

        // No value is ever assigned, so this always returns null.
        return PidRunTime;
    }

    public static void setMaxMusicVoluem(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取当前音量和最大音量
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (curVolume < maxVolume) {
            // Flag 0 changes the music stream volume without showing any volume UI or playing a
            // sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
    }

    public static void syncSystemStatus(Context context){
        // On boards other than hi3751, the ADB flag and USB mode are realigned with the
        // developer-settings state, the same way adbDebugStatus does it. USB mode is also sent
        // here even when ADB needs no change.
        if(!isHi3751()) {
            if (!isDevelopmentSettingsEnabled(context)) {
                if (isAdbEnabled(context))
                    Settings.Global.putInt(context.getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                usbModeSet("host");
            } else {
                if (!isAdbEnabled(context))
                    Settings.Global.putInt(context.getContentResolver(),
                            Settings.Global.ADB_ENABLED, 1);
                usbModeSet("otg");
            }
        }
            // Pointer location is turned off on every board, whatever the branch above did.
            pointLocationClose(context);

        // A leftover update package is deleted from the board's update location: the sdcard path
        // on hi3751 and the cache backup path on others. The delete result is not checked.
        if (isHi3751()){
            File file = new File("/mnt/sdcard/update.zip");
            if (file.exists()){
                file.delete();
                Log.v(TAG,"delete /mnt/sdcard/update.zip");
            }
        }else {
            File file = new File("/cache/backup/update.zip");
            if (file.exists()){
                file.delete();
                Log.v(TAG,"delete /cache/backup/update.zip");
            }
        }

        Log.v(TAG,"syncSystemStatus");
    }

    public static String conVertTextToMD5(String sourceStr) {

        String resultStr = null;

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // non-ASCII input hashes its UTF-8 bytes.
            md.update(sourceStr.getBytes());

            byte[] b = md.digest();

            StringBuffer buf = new StringBuffer("");

            for (int offset = 0; offset < b.length; offset++) {

                // Each signed byte is shifted into 0..255 and written as two lowercase hex digits.
                // For example, byte -1 becomes 255 and "ff", and byte 10 becomes "0a", giving a
                // 32-character string for the 16-byte digest.
                int i = b[offset];

                if (i < 0)

                    i += 256;

                if (i < 16)

                    buf.append("0");

                buf.append(Integer.toHexString(i));

            }

            resultStr = buf.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }

        return resultStr;

    }

    public static String createSign(Long timestamp){

        String sign = null;
        String deviceId = "YOUR_SIGN_KEY_PREFIX";
        String org = "YOUR_SIGN_KEY_SUFFIX";
        // The signed text is the first fixed string, "&", the decimal timestamp, "&", and the
        // second fixed string, for example "A&123&B". A null timestamp is written as "null". The
        // hex is already lowercase, so toLowerCase changes nothing.
        sign = conVertTextToMD5(deviceId+"&"+timestamp +"&"+ org).toLowerCase();
        return sign;
    }

    public static boolean signCheck(Long timestamp,String sign_desc){
        boolean result = false;
        String sign = createSign(timestamp);
        // The comparison is exact and case-sensitive. A null sign_desc makes equals return false.
        if (sign.equals(sign_desc))
            result = true;

        return result;
    }

    public static String getReportInfo(String msgType,String mac,String sn,String firmware,
                                       String hardware,String language,String vendor,
                                       String model,String networkType,String lastRunningTime,
                                       String screenType,String screenSize,String emmcSize,
                                       String emmcAvail,String openUseTime, Long timestamp){
        String result;
        // The sign is computed from timestamp alone, with the same two fixed strings as in
        // createSign. None of the other report fields enter it.
        String sign = createSign(timestamp);
            msgType = "\"msgType\":\""+msgType+"\",";
            mac = "\"mac\":\""+mac+"\",";
            sn = "\"sn\":\""+sn+"\",";
            firmware = "\"firmware\":\""+firmware+"\",";
            hardware = "\"hardware\":\""+hardware+"\",";
            language = "\"language\":\""+language+"\",";
            vendor = "\"vendor\":\""+vendor+"\",";
            model = "\"model\":\""+model+"\",";
            networkType = "\"networkType\":\""+networkType+"\",";
            lastRunningTime = "\"lastRunningTime\":\""+lastRunningTime+"\",";
            screenType = "\"screenType\":\""+screenType+"\",";
            screenSize = "\"screenSize\":\""+screenSize+"\",";
            emmcSize = "\"emmcSize\":\""+emmcSize+"\",";
            emmcAvail = "\"emmcAvail\":\""+emmcAvail+"\",";
            openUseTime = "\"openUseTime\":\""+openUseTime+"\",";
            String timestamp1 = "\"timestamp\":\""+timestamp+"\",";
            sign = "\"sign\":\""+sign+"\"";

            // The JSON text is joined in a fixed field order, with every value quoted, the
            // timestamp included. Each fragment except sign ends with a comma, so the object
            // closes without a trailing comma.
            result = "{"+msgType+mac+sn+firmware+hardware+
                language+vendor+model+networkType+lastRunningTime+
                screenType+screenSize+emmcSize+emmcAvail+openUseTime+
                timestamp1+sign+"}";

        return result;
    }

    public static String getScreenDisplay(){
        String params="--";
        String tmp;
        tmp = readFileContent("/d/dri/0/summary");
        // "Display mode: " is 14 characters long. The value runs from just after it up to the next
        // tab character (0x9). The guard keeps "--" unless that value is non-empty.
        int start = tmp.indexOf("Display mode: ");
        int stop = tmp.indexOf(0x9,start);

        if (stop >start+14)
            params=tmp.substring(start+14,stop);

        Log.v(TAG,"result = ["+ params + "]");
        return params;
    }

    public static String getScreenType(){
        String params="----";
        String tmp = readFileContent("/d/dri/0/summary");
        // This is the same parse as getScreenDisplay, with the 11-character "Connector: " label.
        // The result stays "----" unless a non-empty value comes before the next tab.
        int start = tmp.indexOf("Connector: ");
        int stop = tmp.indexOf(0x9,start);
        if (stop >start+11)
            params=tmp.substring(start+11,stop);
        return params;
    }

    public static void setScreenOrientation(int degree){
        // On hi3751, the degree is stored as a named orientation in a persistent property. Values
        // other than 0, 90, 180 and 270 are ignored on both branches.
        if(isHi3751()){
            if(degree == 0){
                setProperties("persist.prop.screenorientation","landscape");
            }else if(degree == 90){
                setProperties("persist.prop.screenorientation","portrait");
            }else if(degree == 270){
                setProperties("persist.prop.screenorientation","upsideDown");
            }else if(degree == 180){
                setProperties("persist.prop.screenorientation","seascape");
            }
        }else {
            // On other boards, degrees map to a rotation index sent by socket command: 0 to 0, 90
            // to 1, 270 to 2 and 180 to 3.
            if(degree == 0){
                setScreenRotation(0);
            }else if(degree == 90){
                setScreenRotation(1);
            }else if(degree == 270){
                setScreenRotation(2);
            }else if(degree == 180){
                setScreenRotation(3);
            }
        }
    }

    public static int getScreenOrientation(){
        int degree = 0;
        // This reverses the hi3751 mapping of setScreenOrientation. An empty or unknown value
        // gives 0. On other boards setScreenOrientation does not write this property, so the
        // result comes from whatever the property already holds.
        String ori=getProperties("persist.prop.screenorientation");
        if(ori.equals("landscape")){
            degree = 0;
        }else if(ori.equals("portrait")){
            degree = 90;
        }else if(ori.equals("upsideDown")){
            degree = 270;
        }else if(ori.equals("seascape")){
            degree = 180;
        }else {
            degree = 0;
        }
        return degree;
    }

    public static String getProperties(String property){
        return SystemProperties.get(property);
    }

    public static void setProperties(String property,String value){
        SystemProperties.set(property,value);
    }

    /**************************************有线网络功能************************************************/
    // 有线网络配置对象
    private static EthernetManager mEthManager;
    private static ConnectivityManager mConnectivityManager;
    private static WiredNetworkStatReceiver wiredNetworkStatReceiver;
    private static WiredNetworkOnCallback mWiredNetworkOnCallback;
    /**
     * mIp through mDns2 cache the last wired settings. updateEthernetInfo fills them, and the
     * callbacks and the static-IP path of wiredNetworkSetLinkMode read them.
     */
    private static String mIp;
    private static String mGateway;
    private static String mMask;
    private static String mDns1;
    private static String mDns2;

    /**
     * The receiver is registered without a Handler, so these callbacks come on the main thread of
     * the registering app.
     */
    public interface WiredNetworkOnCallback {
        //有线网络是否有线连接回调
        void wiredEthernetisConnect(boolean type);
        //有线网络信息通知回调
        void wiredEthernetInfo(String ip,String mask,String geteway,String dns1,String dns2);
        //信息回调
        void message(String err);

    }

    /*
     * 有线广播，为了接受有线变化信息
     */
    public static class WiredNetworkStatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity broadcasts are forwarded, matching the filter registered in
            // wiredNetworkInit.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                wiredNetworkStateChange(context);
            }
        }
    }

    public static void wiredNetworkInit(Context context,WiredNetworkOnCallback CallBack){
        // This must run before the other wiredNetwork methods. They check mEthManager or
        // mConnectivityManager, or call the callback stored here.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        mEthManager = (EthernetManager) context.getSystemService(Context.ETHERNET_SERVICE);
        if (mEthManager == null) {
            Log.d(TAG, "mEthManager == null");
        } else {
            Log.d(TAG, "mEthManager != null");
        }
        mWiredNetworkOnCallback = CallBack;
        wiredNetworkStatReceiver = new WiredNetworkStatReceiver();
        // Each call registers a new receiver and overwrites the stored one. wiredNetworkEnd
        // unregisters only the latest, so call init and end in pairs with the same context.
        context.registerReceiver(wiredNetworkStatReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    public static void wiredNetworkEnd(Context context){
        // The callback is cleared. A connectivity broadcast arriving after this point would find
        // mWiredNetworkOnCallback null.
        context.unregisterReceiver(wiredNetworkStatReceiver);
        mWiredNetworkOnCallback = null;
    }

    /**
     * 验证网络
     *
     * @return true 连接 false 断开
     */

    public static boolean wiredNetworkIsConnected() {
        // Before wiredNetworkInit has run, the result is always false.
        if (mConnectivityManager == null) {
            return false;
        }
        // 获取以太网连接信息
        NetworkInfo networkInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * 设置网卡模式
     *
     * @param value true 为DHCP，false 为静态IP
     */
    public static void wiredNetworkSetLinkMode(Boolean value) {
        Log.e(TAG, "lanSetLinkMode:value = " + value);
        if (mEthManager != null) {
            // Disbale Static
            if (value) {
                // DHCP mode drops any static configuration and applies the result through
                // setConfiguration.
                IpConfiguration ipInfo = new IpConfiguration();
                ipInfo.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
                ipInfo.setStaticIpConfiguration(null);
                // Set Configuration
                setConfiguration(ipInfo);
            } else {
                // Static mode reapplies the cached address values. They are read here before
                // setConfiguration zeroes the cache, so the last values seen by updateEthernetInfo
                // are the ones applied.
                wiredNetworkSetStaticIP(mIp,mMask,mGateway,mDns1,mDns2);
            }
        }
    }

    /**
     * 设置静态IP
     *
     * @param ip
     *            ip地址
     * @param mask
     *            掩码地址
     * @param gateway
     *            网关地址
     * @param dns1
     *            dns地址
     * @param dns2
     *            dns地址
     */
    public static void wiredNetworkSetStaticIP(String ip, String mask,
                                        String gateway, String dns1, String dns2) {
        StaticIpConfiguration staticConfig = null;
        if (mEthManager != null) {
            Log.e(TAG, "ip = " + ip);
            Log.e(TAG, "mask = " + mask);
            Log.e(TAG, "ip = " + ip);
            Log.e(TAG, "gateway = " + gateway);
            Log.e(TAG, "dns1 = " + dns1);
            Log.e(TAG, "dns2 = " + dns2);
            int prefixLength = 24;
            if (mask == null) {
                prefixLength = 24;
            } else if (mask.equals("255.255.255.255")) {
                prefixLength = 32;
            } else if (mask.equals("255.255.255.0")) {
                prefixLength = 24;
            } else if (mask.equals("255.255.0.0")) {
                prefixLength = 16;
            } else if (mask.equals("255.0.0.0")) {
                prefixLength = 8;
            }
            // A null return from the check leaves the current configuration untouched and only
            // logs.
            staticConfig = validateIpConfigFields(ip, gateway, dns1, dns2, prefixLength);
            if (staticConfig != null) {
                IpConfiguration ipInfo = new IpConfiguration();
                ipInfo.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
                ipInfo.setStaticIpConfiguration(staticConfig);
                // Set Configuration
                setConfiguration(ipInfo);
                Log.v(TAG, "setStaticIpConfiguration success !");
            } else {
                Log.e(TAG, "staticConfig == null");
            }
        } else {
            Log.e(TAG, "Please call initWiredNetwork first!");
        }

    }

    private static Inet4Address getIPv4Address(String text) {
        if (text == null) {
            return null;
        }
        try {
            // parseNumericAddress accepts only literal addresses and does no DNS lookup. An IPv6
            // literal fails the Inet4Address cast, so it also yields null.
            return (Inet4Address) InetAddresses.parseNumericAddress(text);
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    private static StaticIpConfiguration validateIpConfigFields(String ipAddr,
                                                         String gateway, String dns1, String dns2, int prefixLength) {

        StaticIpConfiguration staticConfig = null;
        try {
            StaticIpConfiguration.Builder builder = new StaticIpConfiguration.Builder();
            Inet4Address inetAddr = getIPv4Address(ipAddr);

            // The address must parse as IPv4 and must not be the wildcard 0.0.0.0.
            if (inetAddr == null || inetAddr.isAnyLocalAddress()) {

                if (inetAddr == null) {
                    return null;
                }

                if (inetAddr.isAnyLocalAddress()) {
                    return null;
                }

            }

            Inet4Address gatewayAddr = getIPv4Address(gateway);
            // A parseable gateway is required, and multicast addresses are rejected.
            if (gatewayAddr == null || gatewayAddr.isMulticastAddress()) {
                return null;
            }

            List<InetAddress> dnsAddrs = new ArrayList<>();

            // Both DNS entries are required. If either is missing or not IPv4, the whole
            // configuration is rejected.
            Inet4Address dnsAddr = getIPv4Address(dns1);
            if (dnsAddr != null) {
                dnsAddrs.add(dnsAddr);
            } else {

                return null;
            }

            dnsAddr = getIPv4Address(dns2);
            if (dnsAddr != null) {
                dnsAddrs.add(dnsAddr);
            } else {
                return null;
            }

            // The prefix length comes from the caller's mask mapping. Errors raised while building
            // are caught below as IllegalArgumentException, which leaves staticConfig null.
            builder.setIpAddress(new LinkAddress(inetAddr, prefixLength));
            builder.setGateway(gatewayAddr);
            builder.setDnsServers(dnsAddrs);
            staticConfig = builder.build();
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException");
        }

        return staticConfig;
    }

    public static void wiredNetworkGetEthernetInfo() {
        // This requires a non-null callback from wiredNetworkInit. The cache is filled or zeroed
        // first, so the callback sees the current values.
        if (wiredNetworkIsConnected()) {
            Log.w(TAG, "Ethernet connected");
            updateEthernetInfo(true);
            mWiredNetworkOnCallback.wiredEthernetisConnect(true);
            mWiredNetworkOnCallback.wiredEthernetInfo(mIp,mMask,mGateway,mDns1,mDns2);
        }
        if (!wiredNetworkIsConnected()) {
            Log.w(TAG, "Ethernet disconnected");
            updateEthernetInfo(false);
            mWiredNetworkOnCallback.wiredEthernetisConnect(false);
            mWiredNetworkOnCallback.wiredEthernetInfo(mIp,mMask,mGateway,mDns1,mDns2);
        }
    }

    /**
     * 获取网卡模式
     */
    public static String wiredNetworkLinkMode() {
        String mLinkMode = null;
        if (mEthManager != null) {
            // The mode is read from the eth0 configuration: STATIC gives "Static", and every other
            // assignment gives "Dhcp".
            if (mEthManager.getConfiguration("eth0").getIpAssignment()==IpConfiguration.IpAssignment.STATIC){
                mLinkMode = "Static";
            }else {
                mLinkMode = "Dhcp";
            }
        }else {
            Log.e(TAG, "Please call initWiredNetwork first!");
        }
        return mLinkMode;
    }


    /**
     * 此方法用于更新网络服务器信息
     */
    private static void updateEthernetInfo(boolean enable) {
        if(enable){
            Network mNetwork = null;
            mNetwork = mConnectivityManager.getActiveNetwork();
            LinkProperties linkProperties = mConnectivityManager.getLinkProperties(mNetwork);
            if (linkProperties != null) {
                // Get IpAddresses
                List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                for (LinkAddress addr : linkAddresses) {
                    if (addr.getAddress() instanceof  Inet4Address){
                        mIp = addr.getAddress().getHostAddress();
                        if (addr.getPrefixLength() == 32) {
                            mMask = "255.255.255.255";
                        } else if (addr.getPrefixLength() == 24) {
                            mMask = "255.255.255.0";
                        } else if (addr.getPrefixLength() == 16) {
                            mMask = "255.255.0.0";
                        } else if (addr.getPrefixLength() == 8) {
                            mMask = "255.0.0.0";
                        } else {
                            mMask = "255.255.255.0";
                        }
                        break;
                    }

                }

                // Get Dns Address
                List<InetAddress> dnsServers = linkProperties.getDnsServers();
                int dnsAddrss = 0;
                for (InetAddress inetAddress : dnsServers) {
                    String ipAddr = inetAddress.getHostAddress().toString();
                    if (ipAddr.length() > 0 && !ipAddr.equals("0.0.0.0")) {
                        if (dnsAddrss == 0) {
                            mDns1 = ipAddr;
                            Log.w(TAG, "mDns1 = " + mDns1);
                        } else if (dnsAddrss == 1) {
                            mDns2 = ipAddr;
                            Log.w(TAG, "mDns2 = " + mDns2);
                        }
                        dnsAddrss++;
                    }
                }

                // Get Route Address
                String route = null;
                List<RouteInfo> routeInfos = linkProperties.getRoutes();
                for (RouteInfo r : routeInfos) {
                    if (r.isDefaultRoute()) {
                        InetAddress mNetAddress = r.getGateway();
                        route = mNetAddress.toString();
                        break;
                    }
                }
                // Set Gateway
                if (route != null) {
                    mGateway = route.split("/")[1];
                    Log.w(TAG, "mGateway = " + mGateway);
                } else {
                    mGateway = "0.0.0.0";
                    Log.w(TAG, "mGateway = " + mGateway);
                }
            } else {
                mIp = "0.0.0.0";
                mGateway = "0.0.0.0";
                mMask = "0.0.0.0";
                mDns1 = "0.0.0.0";
                mDns2 = "0.0.0.0";
            }
        }else{
            mIp = "0.0.0.0";
            mGateway = "0.0.0.0";
            mMask = "0.0.0.0";
            mDns1 = "0.0.0.0";
            mDns2 = "0.0.0.0";
        }
    }

    /**
     * 监听以太网状态
     */
    private void handleEvent(Context context, Intent intent) {
        // For connectivity broadcasts, a connected link refreshes the cache and reports the
        // values. A disconnected link zeroes the cache and first sends a static or DHCP failure
        // message, chosen by the eth0 assignment mode.
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (wiredNetworkIsConnected()) {
                Log.w(TAG, "handleEvent Ethernet connected");
                updateEthernetInfo(true);
                if (mEthManager != null
                        && mEthManager.getConfiguration("eth0").getIpAssignment().equals(IpConfiguration.IpAssignment.STATIC)) {
                    String value = "LAN_Receive:LAN_Static_Success-" + mIp + "," + mMask + "," + mGateway + "," + mDns1 + "," + mDns2;
                    mWiredNetworkOnCallback.wiredEthernetInfo(mIp,mMask,mGateway,mDns1,mDns2);

                }else {
                    String value ="LAN_Receive:LAN_Dhcp_Success-" + mIp + "," + mMask + "," + mGateway + "," + mDns1 + "," + mDns2;
                    mWiredNetworkOnCallback.wiredEthernetInfo(mIp,mMask,mGateway,mDns1,mDns2);
                }
            }
            if (!wiredNetworkIsConnected()) {
                Log.w(TAG, "ethernet disconnected");
                updateEthernetInfo(false);
                if (mEthManager != null
                        && mEthManager.getConfiguration("eth0").getIpAssignment().equals(IpConfiguration.IpAssignment.STATIC)) {
                    mWiredNetworkOnCallback.message("LAN_Static_Failue");
                    mWiredNetworkOnCallback.wiredEthernetInfo(mIp, mMask, mGateway, mDns1, mDns2);
                } else {
                    mWiredNetworkOnCallback.message("LAN_Dhcp_Failue");
                    mWiredNetworkOnCallback.wiredEthernetInfo(mIp, mMask, mGateway, mDns1, mDns2);
                }
            }
        }
    }

    private static void wiredNetworkStateChange(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo reflects any active network. The connected callback therefore
        // follows overall connectivity, while the cache refresh below depends on the
        // Ethernet-specific check.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            mWiredNetworkOnCallback.wiredEthernetisConnect(true);
            Log.i(TAG, "StateChange Ethernet Availabel");
        } else {
            mWiredNetworkOnCallback.wiredEthernetisConnect(false);
            Log.i(TAG, "StateChange Ethernet Disconnect");
        }
        if (wiredNetworkIsConnected()) {
            updateEthernetInfo(true);
        } else {
            updateEthernetInfo(false);
        }
        // The values are reported in both branches. The branch only picks which summary string is
        // logged, based on whether eth0 is set to static.
        if (mEthManager != null
                && mEthManager.getConfiguration("eth0").getIpAssignment().equals(IpConfiguration.IpAssignment.STATIC)) {
            String message = "LAN_Receive:LAN_Static_Success-" + mIp + "," + mMask + "," + mGateway + "," + mDns1 + "," + mDns2;
            mWiredNetworkOnCallback.wiredEthernetInfo(mIp,mMask,mGateway,mDns1,mDns2);
            Log.i(TAG,"Ethernet info = " + message);
        }else {
            String message = "LAN_Receive:LAN_Dhcp_Success-" + mIp + "," + mMask + "," + mGateway + "," + mDns1 + "," + mDns2;
            mWiredNetworkOnCallback.wiredEthernetInfo(mIp,mMask,mGateway,mDns1,mDns2);
            Log.i(TAG,"Ethernet info = " + message);
        }
    }

    /**
     * This instance receiver forwards every broadcast it gets to handleEvent.
     */
    private BroadcastReceiver mEthSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEvent(context, intent);
        }
    };

    /*
     * config 静态ip配置
     */
    private static void setConfiguration(IpConfiguration config) {

        // The cache is zeroed before the new configuration is applied. The apply runs on its own
        // thread so the caller is not blocked, and it always targets "eth0".
        updateEthernetInfo(false);
        // 当下就要设置网络，所以开启一个线程防止阻塞锁
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 配置网络信息
                mEthManager.setConfiguration("eth0", config);
            }
        }).start();
    }
    /**************************************有线网络功能************************************************/

    /**************************************屏参设置功能************************************************/
    private static Object mRkDisplayManager;

    /**
     * The display manager is created once by class name and reused. If creation fails, the field
     * stays null; each later invokeMethod call then fails inside its try block and is only logged.
     */
    private static void initMrkDMer() {
        if (mRkDisplayManager == null ) {
            try {
                mRkDisplayManager = Class.forName("android.os.RkDisplayOutputManager").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mDisplayId is passed as the first argument of every display call and starts at 0.
     */
    private static int mDisplayId;

    public static void setBrightness(int param) {
        initMrkDMer();

        int _value = param;
        // Only negative values are clamped, to 0. There is no upper bound, so the display manager
        // receives larger values as given.
        if (_value < 0) {
            _value = 0;
        }
        invokeMethod(mRkDisplayManager, "setBrightness", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value });
        // saveConfig is invoked after each change so the new value is persisted.
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }

    public static void setContrast(int param) {
        initMrkDMer();

        int _value = param;
        if (_value < 0) {
            _value = 0;
        }
        invokeMethod(mRkDisplayManager, "setContrast", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value });
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }

    public static void setSaturation(int param) {
        initMrkDMer();

        int _value = param;
        if (_value < 0) {
            _value = 0;
        }
        invokeMethod(mRkDisplayManager, "setSaturation", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value });
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }

    public static void setHue(int param) {
        initMrkDMer();

        int _value = param;
        if (_value < 0) {
            _value = 0;
        }
        invokeMethod(mRkDisplayManager, "setHue", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value });
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }

    //冷屏
    public static void setColdScreen() {
        initMrkDMer();

        // The cold preset uses brightness 50, contrast 50, saturation 30 and hue 31, then saves.
        // setResetScreen sets all four to 50.
        int _value = 50;
        invokeMethod(mRkDisplayManager, "setBrightness", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value });
        invokeMethod(mRkDisplayManager, "setContrast", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value });
        invokeMethod(mRkDisplayManager, "setSaturation", new Class[] { int.class, int.class },new Object[] { mDisplayId, 30});
        invokeMethod(mRkDisplayManager, "setHue", new Class[] { int.class, int.class }, new Object[] { mDisplayId, 31});
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }
    // 暖屏
    public static void setWarmScreen() {
        Log.d(TAG, "执行暖屏");
        initMrkDMer();

        invokeMethod(mRkDisplayManager, "setBrightness", new Class[] { int.class, int.class }, new Object[] { mDisplayId, 67 });
        invokeMethod(mRkDisplayManager, "setContrast", new Class[] { int.class, int.class }, new Object[] { mDisplayId, 53 });
        invokeMethod(mRkDisplayManager, "setSaturation", new Class[] { int.class, int.class }, new Object[] { mDisplayId, 80 });
        invokeMethod(mRkDisplayManager, "setHue", new Class[] { int.class, int.class }, new Object[] { mDisplayId, 74 });
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }
    // 锐利
    public static void setSharpScreen() {
        initMrkDMer();

        invokeMethod(mRkDisplayManager, "setBrightness", new Class[] { int.class, int.class }, new Object[] { mDisplayId,  60 });
        invokeMethod(mRkDisplayManager, "setContrast", new Class[] { int.class, int.class }, new Object[] { mDisplayId,  77 });
        invokeMethod(mRkDisplayManager, "setSaturation", new Class[] { int.class, int.class },new Object[] { mDisplayId, 43 });
        invokeMethod(mRkDisplayManager, "setHue", new Class[] { int.class, int.class }, new Object[] { mDisplayId, 46});
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }
    // 恢复默认
    public static void setResetScreen() {
        initMrkDMer();

        int _value = 50;
        invokeMethod(mRkDisplayManager, "setBrightness", new Class[] { int.class, int.class }, new Object[] { mDisplayId,  _value });
        invokeMethod(mRkDisplayManager, "setContrast", new Class[] { int.class, int.class }, new Object[] { mDisplayId,  _value });
        invokeMethod(mRkDisplayManager, "setSaturation", new Class[] { int.class, int.class },new Object[] { mDisplayId, _value });
        invokeMethod(mRkDisplayManager, "setHue", new Class[] { int.class, int.class }, new Object[] { mDisplayId, _value});
        invokeMethod(mRkDisplayManager, "saveConfig", new Class[] { }, new Object[] { });
    }

    private static Object invokeMethod(Object object, String methodName, Class[] cls,
                                       Object[] param) {
        Method method = null;
        try {
            // getDeclaredMethod looks only at methods declared by the object's own class, with
            // exactly these parameter types. Any failure, including a null object, is logged, and
            // null is returned.
            method = object.getClass().getDeclaredMethod(methodName, (Class[]) cls);
            method.setAccessible(true);

            return method.invoke(object, param);
        } catch (Exception e) {
            Log.e(TAG, "invokeMethod->methodName:" + methodName);
            Log.e(TAG, "invokeMethod->exception:" + e);
            e.printStackTrace();
        }
        return null;
    }
    /**************************************屏参设置功能************************************************/
}
