package com.ralroza.lyricmusic.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.activity.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The program as its host starts it, for job tests: MainActivity created by Robolectric from the
 * manifest, with the companion's UDP end on this side. Time on the main looper follows real time
 * while the test waits, so background threads and delayed messages both get their turn.
 */
public class RunningApp implements AutoCloseable {
    public final MainActivity activity;
    private final Companion companion;
    private final List<String> received = new ArrayList<>();

    private RunningApp(MainActivity activity, Companion companion) {
        this.activity = activity;
        this.companion = companion;
    }

    /** An activated device of the given product version (TestDevice constants). */
    public static RunningApp start(String productVersion) throws Exception {
        ShadowSystemProperties.override("persist.sys.actived", "true");
        return startAs(productVersion);
    }

    /**
     * Starts with the properties as the test set them (activation included). Servers a test names
     * no other for are pointed at a closed loopback port, so nothing leaves the machine.
     */
    public static RunningApp startAs(String productVersion) throws Exception {
        for (String server : new String[] {"lyric.url.update", "lyric.url.report", "lyric.url.api"}) {
            if (com.ralroza.sdk.Api.getProperties(server).isEmpty()) ShadowSystemProperties.override(server, "http://127.0.0.1:9/");
        }
        TestDevice.use(productVersion);
        // Frames come at their times on the main looper's clock, rather than each moving it on.
        ShadowChoreographer.setPaused(true);
        Companion companion = new Companion();
        RunningApp app = new RunningApp(Robolectric.buildActivity(MainActivity.class).setup().get(), companion);
        app.pump(300);
        // Settled: views filled and the background shown.
        for (int t = 0; t < 1000; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return app;
    }

    private long lastTick = System.currentTimeMillis();

    /** Moves the main looper's clock on by the real time since the last tick, running what is due. */
    private void tick() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastTick)));
        lastTick = now;
    }

    /** Lets the main looper run for ms of real time. */
    public void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            tick();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Sends a command as the companion does and lets the app handle it. */
    public void send(String command) throws Exception {
        companion.send(command);
        pump(400);
    }

    /** Lets the app run until the condition holds, which the app sets on its own threads; fails after 10 s. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("not within 10 s", System.currentTimeMillis() < end);
            pump(20);
        }
    }

    public void key(int keyCode) throws InterruptedException {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        pump(50);
    }

    /**
     * Waits up to ms for a message from the app that contains text. Messages for the phone
     * ("send_app:" + content, long ones in head/mid/tail fragments) come back whole, prefix
     * included.
     */
    public String await(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            for (String m : received) {
                if (m.contains(text)) {
                    received.remove(m);
                    return m;
                }
            }
            collect(companion.receive(20));
            tick();
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static final byte[] PHONE = "send_app:".getBytes(StandardCharsets.UTF_8);
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

    /** Phone messages come in fragments flagged 0 (head), 1 (middle), 2 (tail) after the prefix. */
    private void collect(byte[] data) {
        if (data == null) return;
        boolean phone = data.length > PHONE.length && Arrays.equals(Arrays.copyOf(data, PHONE.length), PHONE);
        int flag = phone ? data[PHONE.length] : -1;
        if (flag < 0 || flag > 2) {
            received.add(new String(data, StandardCharsets.UTF_8));
            return;
        }
        if (flag == 0) fragments.reset();
        fragments.write(data, PHONE.length + 1, data.length - PHONE.length - 1);
        if (flag == 2) received.add("send_app:" + new String(fragments.toByteArray(), StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        companion.close();
    }
}
