package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.constant.Constants;
import com.ralroza.lyricmusic.testutil.RunningApp;
import com.ralroza.lyricmusic.view.album.art_disc.ArtDiscLayout;
import com.ralroza.lyricmusic.view.spectrum.SpectrumLayout;
import com.ralroza.lyricmusic.view.spectrum.SpectrumTypeEnum;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** On a HUAXV device: what the lyric, album, background, clock and spectrum commands show. */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {


    /** Sends commands back to back, as the companion does when they come in a burst. */
    static void sendAtOnce(String... commands) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String c : commands) {
                byte[] data = c.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 65001));
            }
        }
    }

    /** What the view draws now, as the screen's next frame would. */
    static ShadowCanvas frame(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The text of the view's next frame, all drawText calls joined. */
    static String drawn(View view) {
        ShadowCanvas canvas = frame(view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) text.append(canvas.getDrawnTextEvent(i).text);
        return text.toString();
    }

    /** Main looper time frame by frame, without waiting in real time. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }


    static SharedPreferences config(RunningApp app) {
        return app.activity.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    static int visibility(RunningApp app, int id) {
        return app.activity.findViewById(id).getVisibility();
    }

    static String now() {
        return DateFormat.format("HH:mm", Calendar.getInstance()).toString();
    }

    /** The time the clock shows is the time before the command or now (a minute may turn meanwhile). */
    static void assertShowsTime(String before, CharSequence hour, CharSequence minute) {
        String shown = hour + ":" + minute;
        assertTrue(shown, shown.equals(before) || shown.equals(now()));
    }

    /** Lines go to the view of the current style (2, typed), one every 800 ms; placeholders are dropped. */
    @Test
    public void lyricLinesShowInTheStyleViewOneEvery800Ms() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            View type = app.activity.findViewById(R.id.lyric_type_view);
            sendAtOnce("lyric:unknow", "lyric:Not Provided", "lyric:First line", "lyric:Second line");
            app.waitFor(() -> !drawn(type).isEmpty());
            assertEquals(View.INVISIBLE, visibility(app, R.id.clock_ll));
            // The first line is being typed out; the second waits its turn in the queue.
            idle(300);
            String first = drawn(type);
            assertTrue(first, !first.isEmpty() && "First line".startsWith(first));
            idle(1600);
            assertEquals("Second line", drawn(type));
        }
    }

    /** Style, colour and font reach the lyric view and are kept; lyric_s:off keeps lines off the screen. */
    @Test
    public void styleFontAndColourReachTheLyricViewAndAreKept() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            View type = app.activity.findViewById(R.id.lyric_type_view);
            View slide = app.activity.findViewById(R.id.lyric_slide_view);
            app.send("lyric:One");
            app.send("style:4");
            app.send("lyric:Two");
            idle(2000);
            // The old style's view is cleared; the slide view (style 4) has the line.
            assertEquals("", drawn(type));
            assertEquals("Two", drawn(slide));
            assertEquals(4, config(app).getInt("LyricIdx", 0));

            // Colour 1 is black, applied to the line on screen; the font goes to the view.
            app.send("color:1");
            app.send("font:7");
            ShadowCanvas canvas = frame(slide);
            assertEquals(0, canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1).paint.getColor() & 0xFFFFFF);
            assertEquals(7, (int) ReflectionHelpers.getField(slide, "fontIdx"));
            assertEquals(1, config(app).getInt("ColorIdx", 0));
            assertEquals(7, config(app).getInt("FontIdx", 0));

            app.send("lyric_s:off");
            app.send("lyric:Three");
            idle(2000);
            assertEquals("Two", drawn(slide));
        }
    }

    /** The rotation styles take a line that comes before their view's first frame; drawn, the square shows the next. */
    @Test
    public void rotationStylesTakeALineBeforeTheirFirstFrame() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // Styles 6, 10 and 7 (rotation beat, cube, square), none of their views drawn yet.
            for (String style : new String[] {"6", "10", "7"}) {
                app.send("style:" + style);
                app.send("lyric:Early line");
                idle(1500);
            }
            View square = app.activity.findViewById(R.id.lyric_square_rotation_view);
            assertEquals("", drawn(square)); // its first frame, as the screen draws it
            app.send("lyric:Next line");
            idle(1500);
            assertEquals("Next line", drawn(square));
        }
    }

    /** A screen made again, as after a configuration change, draws the rotation beat and cube lines as the first one did. */
    @Test
    public void rotationBeatAndCubeDrawTheirLinesOnAScreenMadeAgain() throws Exception {
        for (String screen : new String[] {"First", "Second"}) {
            try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
                for (int[] style : new int[][] {{6, R.id.lyric_rotation_beat_view}, {10, R.id.lyric_cube_rotation_view}}) {
                    app.send("style:" + style[0]);
                    app.send("lyric:Opening line");
                    idle(1500);
                    View view = app.activity.findViewById(style[1]);
                    frame(view);
                    app.send("lyric:" + screen + " screen");
                    idle(1500);
                    assertTrue(drawn(view), drawn(view).contains(screen));
                }
            }
        }
    }

    /** Each background style shows its view, is kept, and the clock comes back after a 10 s preview. */
    @Test
    public void backgroundCommandsAndKeysShowTheirViewForTenSeconds() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            app.send("bg:album2");
            assertEquals(View.VISIBLE, visibility(app, R.id.album_b_view));
            assertEquals(View.INVISIBLE, visibility(app, R.id.big_record_view));
            assertEquals(View.INVISIBLE, visibility(app, R.id.clock_ll));
            assertEquals("bg:album2", config(app).getString("bgcurrent", null));
            // F8 while the background shows: the next album style.
            app.key(138);
            assertEquals(View.VISIBLE, visibility(app, R.id.v_vinyl_record));
            assertEquals(View.INVISIBLE, visibility(app, R.id.album_b_view));
            assertEquals("bg:album7", config(app).getString("bgcurrent", null));

            app.send("bg:salbum5");
            assertEquals(View.VISIBLE, visibility(app, R.id.local_album_view));
            app.send("bg:ani8");
            assertEquals(View.VISIBLE, visibility(app, R.id.content_view));
            assertEquals(View.GONE, visibility(app, R.id.local_album_view));
            app.send("bg:dynamic3");
            assertEquals(View.INVISIBLE, visibility(app, R.id.background));
            app.send("bg:static2");
            ImageView background = app.activity.findViewById(R.id.background);
            assertEquals(View.VISIBLE, background.getVisibility());
            assertEquals(R.drawable.bg_static2, shadowOf(background.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, visibility(app, R.id.content_view));
            assertEquals("bg:static2", config(app).getString("bgcurrent", null));

            idle(10_000);
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_ll));
            // F5 from the clock: the lyric background, shown for ten seconds.
            app.key(135);
            assertEquals(View.INVISIBLE, visibility(app, R.id.clock_ll));
            idle(10_000);
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_ll));
        }
    }

    /** On an R1: with the art disc's video surface gone (its player released), hiding the disc again does not crash. */
    @Test
    public void artDiscHidesAgainAfterItsVideoSurfaceIsGone() throws Exception {
        File video = new File("/system/media/res/" + Constants.ART_DISC_VIDEO_PATH);
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[0]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.getAssembleDeviceH264File(Constants.ART_DISC_VIDEO_PATH)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_R1)) {
            ArtDiscLayout disc = app.activity.findViewById(R.id.v_art_disc);
            app.send("bg:album9");
            assertEquals(View.VISIBLE, disc.getVisibility());
            // The window system makes the video's surface, and takes it when the disc is hidden.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) disc.findViewById(R.id.v_surface)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            // As on the device, a call on a released player throws.
            shadowOf(disc.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            app.waitFor(disc.mMediaPlayer::isPlaying);
            app.send("bg:album2");
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
            app.send("bg:static2");
            assertEquals(View.INVISIBLE, disc.getVisibility());
            assertEquals("bg:static2", config(app).getString("bgcurrent", null));
        } finally {
            video.delete();
        }
    }

    /** Keys and clock commands show the chosen clock with the time; the carousel shows the image clock. */
    @Test
    public void clockCommandsAndKeysShowTheClockWithTheTime() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // F7 on clock 1: the one before it in the key order (7, 1, 2, 3, 5).
            String before = now();
            app.key(137);
            assertEquals(View.VISIBLE, visibility(app, R.id.v_quantum_clock));
            assertEquals(View.GONE, visibility(app, R.id.clock_view3));
            TextView hour = app.activity.findViewById(R.id.tv_hour);
            TextView minute = app.activity.findViewById(R.id.tv_min);
            assertShowsTime(before, hour.getText(), minute.getText());
            assertNotNull(app.await("send_app:clk:7", 3000));
            assertEquals(7, config(app).getInt("ClockIdx", 0));

            app.send("bg:cct5");
            assertEquals(View.VISIBLE, visibility(app, R.id.v_image_clock));
            assertEquals(5000, config(app).getInt("ClockCarouselTime", 0));

            // A clock stops the carousel.
            before = now();
            app.send("bg:clock1");
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_view3));
            assertEquals(View.GONE, visibility(app, R.id.v_image_clock));
            TextView h = app.activity.findViewById(R.id.tv_clock_time_h);
            TextView m = app.activity.findViewById(R.id.tv_clock_time_m);
            assertShowsTime(before, h.getText(), m.getText());
            assertEquals(0, config(app).getInt("ClockCarouselTime", -1));
        }
    }

    /** The song's cover from the catalogue (the 64 px 2014 one) in the visible album view (style 1), else a bundled one. */
    @Test
    public void albumArtIsLookedUpAndShownInTheAlbumView() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            View album = app.activity.findViewById(R.id.big_record_view);
            assertEquals(View.VISIBLE, album.getVisibility());
            app.send("album:Harbor Lights - Silver Morning");
            app.send("songpic:Tidewater");
            app.waitFor(() -> {
                Bitmap shown = ReflectionHelpers.getField(album, "mImgBitmap");
                return shown != null && shown.getWidth() == 64;
            });
            // A song the catalogue lacks falls back to a bundled cover.
            app.send("album:Nobody - No Such Song");
            app.send("songpic:Nowhere");
            app.waitFor(() -> {
                Bitmap shown = ReflectionHelpers.getField(album, "mImgBitmap");
                return shown != null && shown.getWidth() != 64;
            });
        }
    }

    /** bg:spec and the spectrum lines: on an A3 the spectrum style shows, and the phone types or hides its lines. */
    @Test
    public void spectrumLinesFollowThePhone() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A3)) {
            SpectrumLayout spectrum = app.activity.findViewById(R.id.album_spectrum_view);
            app.send("bg:spec1");
            assertEquals(View.VISIBLE, spectrum.getVisibility());
            assertEquals(View.VISIBLE, spectrum.imgSpecAlbumW.getVisibility());
            assertEquals(View.GONE, spectrum.imgBg.getVisibility());
            assertEquals("bg:spec1", config(app).getString("bgcurrent", null));
            // Line type 4 is the curve.
            app.send("spects:1:4");
            assertEquals(View.VISIBLE, spectrum.spectrumView.getVisibility());
            assertEquals(SpectrumTypeEnum.CURVE, spectrum.spectrumView.getMSpectrumType());
            app.send("spects:0");
            assertEquals(View.GONE, spectrum.spectrumView.getVisibility());
        }
    }
}
