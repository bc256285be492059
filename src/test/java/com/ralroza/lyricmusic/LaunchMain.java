package com.ralroza.lyricmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralroza.lyricmusic.activity.main.MainActivity;
import com.ralroza.lyricmusic.common.DeviceScreen;
import com.ralroza.lyricmusic.common.DevModel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Starts the program in its host, Robolectric, and keeps it running (README, "Start"): not a test,
 * and its name keeps it out of the test command. -Dlaunch.seconds=N sets how long it runs;
 * -Ddevice.&lt;property&gt;=value sets a device property (ro.product.version, persist.sys.actived,
 * lyric.url.update, ...); the servers default to the stand-in stubs/Servers.java on
 * 127.0.0.1:9000. At the end it prints the views that show and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {

    @Test
    public void run() throws Exception {
        ShadowSystemProperties.override("lyric.url.update", "http://127.0.0.1:9000/app/lyricmusic");
        ShadowSystemProperties.override("lyric.url.report", "http://127.0.0.1:9000/app/callback/device/report");
        ShadowSystemProperties.override("lyric.url.api", "http://127.0.0.1:9000/");
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("device.")) ShadowSystemProperties.override(name.substring(7), System.getProperty(name));
        }
        DeviceScreen screen = DevModel.Companion.getDevScreen();
        RuntimeEnvironment.setQualifiers("w" + screen.getWidth() + "dp-h" + screen.getHeight() + "dp-mdpi");
        // Frames come at their times on the main looper's clock, which follows real time below.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("LaunchMain: running " + screen + "; send commands with java stubs/Companion.java");

        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        for (long last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end; last = now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        print(root, activity.getResources(), "");
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LaunchMain: screenshot " + png.getAbsolutePath());
    }

    /** Each shown view with an id: its id, class, and the text of a text view. */
    private static void print(View view, Resources res, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + res.getResourceEntryName(view.getId()) + " " + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), res, indent + "  ");
        }
    }
}
