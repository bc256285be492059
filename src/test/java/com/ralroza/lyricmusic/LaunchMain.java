package com.ralroza.lyricmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.ralroza.lyricmusic.activity.main.MainActivity;
import com.ralroza.lyricmusic.common.DeviceScreen;
import com.ralroza.lyricmusic.common.DevModel;
import com.ralroza.lyricmusic.service.network.RetrofitManager;
import com.ralroza.qplay.sdk.QPlayService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the program in its host, Robolectric, and keeps it running (README, "Start"): not a test,
 * and its name keeps it out of the test command. It does the host's part: the device's mounted
 * storage and media, the screen's surfaces, the remote's keys, the access points, the system's
 * update service, and the activities the system and the app start.
 * -Dlaunch.seconds=N sets how long it runs; -Dlaunch.activity=class with -Dlaunch.extra.name=value
 * starts another activity as the system does; -Dlaunch.keys=file (default target/keys) takes key
 * codes, one a line, while it runs; -Dlaunch.wifi=SSID,SSID names the access points, whose
 * join gives the network;
 * -Dlaunch.sysupdate=need makes the system updater find an update;
 * -Ddevice.&lt;property&gt;=value sets a device property (ro.product.version, lyric.url.update, ...);
 * the servers and QPlay's lyric server default to the stand-in stubs/Servers.java on
 * 127.0.0.1:9000. At the end it prints the views that show and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class LaunchMain {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<String> accessPoints = new ArrayList<>();
    private WifiManager wifi;
    private Pair<Integer, Boolean> lastEnabled;
    private ViewRootImpl focused;
    private int keysRead;

    @Test
    public void run() throws Exception {
        // The device's storage is mounted before App plants its file log.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSystemProperties.override("lyric.url.update", "http://127.0.0.1:9000/app/lyricmusic");
        ShadowSystemProperties.override("lyric.url.report", "http://127.0.0.1:9000/app/callback/device/report");
        ShadowSystemProperties.override(RetrofitManager.BASE_URL_PROPERTY, "http://127.0.0.1:9000/");
        if (System.getProperty(QPlayService.LYRIC_URL_PROPERTY) == null) {
            System.setProperty(QPlayService.LYRIC_URL_PROPERTY, "http://127.0.0.1:9000/qplay/lyric/{songId}.json");
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("device.")) ShadowSystemProperties.override(name.substring(7), System.getProperty(name));
        }
        DeviceScreen screen = DevModel.Companion.getDevScreen();
        RuntimeEnvironment.setQualifiers("w" + screen.getWidth() + "dp-h" + screen.getHeight() + "dp-mdpi");
        // The device's media files play, whatever their path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        Application app = RuntimeEnvironment.getApplication();
        playAccessPoints(app);
        playSystemUpdater(app);
        // Frames come at their times on the main looper's clock, which follows real time below.
        ShadowChoreographer.setPaused(true);
        // The device has no touch screen, only the remote: its windows open out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);

        Intent intent = new Intent().setClassName(app, System.getProperty("launch.activity", MainActivity.class.getName()));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("launch.extra.")) intent.putExtra(name.substring(13), System.getProperty(name));
        }
        start(intent);
        File keys = new File(System.getProperty("launch.keys", "target/keys"));
        Files.write(keys.toPath(), new byte[0]);
        System.out.println("LaunchMain: running " + screen + "; send commands with java stubs/Companion.java,"
                + " press keys with echo CODE >> " + keys);

        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        for (long last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end && !activities.isEmpty(); last = now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            host(keys);
            Thread.sleep(20);
        }

        if (activities.isEmpty()) {
            System.out.println("LaunchMain: no activity left");
            return;
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (View window : windows(activities.peek().get())) {
            print(window, window.getResources(), "");
            window.draw(new Canvas(shot));
        }
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LaunchMain: screenshot " + png.getAbsolutePath());
    }

    /** One turn of the host: activities started and finished, surfaces, window focus, keys, Wi-Fi. */
    private void host(File keys) throws Exception {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && RuntimeEnvironment.getApplication().getPackageName().equals(next.getComponent().getPackageName())) {
                start(next);
            } else {
                System.out.println("LaunchMain: no such activity on this device: " + next);
            }
        }
        if (activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (activities.isEmpty()) return;
            activities.peek().restart().resume();
        }
        createSurfaces(activities.peek().get().getWindow().getDecorView());
        // What is due (a dialog closing) happens before the window in front is picked.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = focus() ? Files.readAllLines(keys.toPath()) : List.of();
        // One key a turn: the activity or dialog that a key opens or closes is in place before the next.
        if (keysRead < lines.size()) {
            String code = lines.get(keysRead++).trim();
            if (code.matches("\\d+")) press(Integer.parseInt(code));
        }
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        // Each enableNetwork call leaves a new pair.
        if (enabled != null && enabled != lastEnabled) {
            lastEnabled = enabled;
            connect(enabled.first);
        }
    }

    /** Starts an activity as the system does: the one in front pauses, the new one shows, the other stops. */
    private void start(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) below.pause();
        activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        if (below != null) below.stop();
        System.out.println("LaunchMain: started " + intent.getComponent().getClassName());
    }

    /** The window system makes the surface of each SurfaceView that is laid out and shows, once. */
    private void createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && view.isLaidOut() && surfaces.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The window in front gets the focus once it is attached (laid out the first time): the last of
     * the front activity's windows. Returns whether it has it; until then keys wait.
     */
    private boolean focus() {
        List<View> windows = windows(activities.peek().get());
        ViewRootImpl front = windows.get(windows.size() - 1).getViewRootImpl();
        if (front != null && front != focused) {
            if (focused != null) focused.windowFocusChanged(false);
            front.windowFocusChanged(true);
            focused = front;
        }
        return front != null;
    }

    /** The activity's windows, bottom to top: its own, then the dialogs that show over it, the last shown on top. */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.token == activity.getActivityToken() && params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && view.getVisibility() == View.VISIBLE) windows.add(view);
        }
        return windows;
    }

    /**
     * A key of the remote, down then up, into the window in front as the device's input does,
     * handled at once, before anything due later (a dialog closing). A window that its down removes
     * gets no up.
     */
    private void press(int code) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long now = SystemClock.uptimeMillis();
        focused.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        main.idle();
        if (focused.getView() != null) focused.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        main.idle();
        System.out.println("LaunchMain: key " + code + " to " + focused.getTitle());
    }

    /** The access points of -Dlaunch.wifi are in the scan; each takes any password. */
    private void playAccessPoints(Context app) {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : System.getProperty("launch.wifi", "").split(",")) {
            if (ssid.isEmpty()) continue;
            accessPoints.add(ssid);
            scan.add(ShadowScanResult.newInstance(ssid, String.format("02:00:00:00:00:%02x", scan.size()), "[WPA2-PSK-CCMP][ESS]", -50 - 5 * scan.size(), 2412));
        }
        shadowOf(wifi).setScanResults(scan);
    }

    /** The app asked to join a network: when it is one of the access points, the supplicant completes and it gives the network. */
    private void connect(int networkId) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            String ssid = config.SSID.replace("\"", "");
            if (config.networkId != networkId || !accessPoints.contains(ssid)) continue;
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setNetworkId(networkId);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wifi).setConnectionInfo(info);
            // The connectivity service makes the joined Wi-Fi the active network, with internet.
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
            System.out.println("LaunchMain: connected to " + ssid);
        }
    }

    /**
     * The system's update service: answers the app's query (data_action "update") as the firmware
     * does, a check begun, an update needed or not (-Dlaunch.sysupdate=need), the check ended.
     */
    private static void playSystemUpdater(Context app) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String asked = intent.getStringExtra("data_action");
                System.out.println("LaunchMain: system service asked " + asked);
                if (!"update".equals(asked)) return;
                String need = "need".equals(System.getProperty("launch.sysupdate")) ? "update_need" : "update_noneed";
                List<String> answers = Arrays.asList("update_check_begin", need, "update_check_end");
                for (int i = 0; i < answers.size(); i++) {
                    Intent answer = new Intent("com.ralroza.lyricmusic.ACTION_LYRIC_DATA").putExtra("data_action", answers.get(i));
                    new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(answer), 1000L * i);
                }
            }
        }, new IntentFilter("com.ralroza.api.RalrozaService"));
    }

    /** Each shown view with an id: its id's resource name (none for a generated id), class, and the text of a text view. */
    private static void print(View view, Resources res, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            // Resource ids have a package byte; View.generateViewId gives ids below it.
            String name = view.getId() >>> 24 != 0 ? res.getResourceEntryName(view.getId()) + " " : "";
            System.out.println(indent + name + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), res, indent + "  ");
        }
    }
}
