package com.ralroza.lyricmusic.activity.main;

import static com.ralroza.lyricmusic.activity.main.DisplayJobsTest.config;
import static com.ralroza.lyricmusic.activity.main.DisplayJobsTest.drawn;
import static com.ralroza.lyricmusic.activity.main.DisplayJobsTest.idle;
import static com.ralroza.lyricmusic.activity.main.DisplayJobsTest.now;
import static com.ralroza.lyricmusic.activity.main.DisplayJobsTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.testutil.RunningApp;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Lyric styles, backgrounds and clocks on SANSUI, whose lyric styles come in style/font pairs and whose backgrounds and clocks are its own. */
@RunWith(RobolectricTestRunner.class)
public class SansuiDisplayJobsTest {

    /** Style N is a lyric view and font pair; from the settings disc it is echoed (lf:) and the held line comes back in it. */
    @Test
    public void lyricStyleFromThePhoneAndFromTheSettingsDisc() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            // Phone: style 3 is the slide lyric with font 14; nothing is echoed.
            app.send("style:3");
            assertEquals(4, config(app).getInt("LyricIdx", 0));
            assertEquals(14, config(app).getInt("FontIdx", 0));
            app.send("playtime:1");
            app.send("lyric:Hello");
            idle(1500);
            assertEquals("Hello", drawn(app.activity.findViewById(R.id.lyric_slide_view)));
            assertNull(app.await("lf:", 500));

            // Settings disc, lyric style page: RIGHT picks style 4, echoed to the phone as row 3.
            ReflectionHelpers.setStaticField(DialogSettings.class, "mMainSettingIdx", 7);
            app.key(KeyEvent.KEYCODE_ENTER);
            Dialog settings = ShadowDialog.getLatestDialog();
            idle(500);
            settings.findViewById(R.id.setting).performClick();
            idle(1000);
            settings.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertNotNull(app.await("send_app:lf:3", 3000));
            assertEquals(7, config(app).getInt("LyricIdx", 0));
            assertEquals(17, config(app).getInt("FontIdx", 0));
            // Lyrics wait while the settings show; closed, the last line comes back in the new style.
            View square = app.activity.findViewById(R.id.lyric_square_rotation_view);
            assertEquals("", drawn(square)); // its first frame, as the screen draws it
            idle(6000);
            assertFalse(settings.isShowing());
            idle(1500);
            assertEquals("Hello", drawn(square));

            // teststyle: the lyric view alone, the font stays.
            app.send("teststyle:2");
            assertEquals(2, config(app).getInt("LyricIdx", 0));
            assertEquals(17, config(app).getInt("FontIdx", 0));
        }
    }

    /** The CD style and static backgrounds, kept and previewed for 10 s. */
    @Test
    public void backgroundsShowTheSansuiViews() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            app.send("bg:cd3");
            assertEquals(View.VISIBLE, visibility(app, R.id.album_local_s_view));
            assertEquals(View.INVISIBLE, visibility(app, R.id.clock_ll));
            assertEquals("bg:cd3", config(app).getString("bgcurrent", null));
            app.send("bg:static3");
            assertEquals(View.GONE, visibility(app, R.id.album_local_s_view));
            ImageView background = app.activity.findViewById(R.id.background);
            assertEquals(View.VISIBLE, background.getVisibility());
            assertEquals(R.drawable.bg_static3, shadowOf(background.getDrawable()).getCreatedFromResId());
            idle(10_000);
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_ll));
        }
    }

    /** Clocks 4-7 are SANSUI's; any other number shows the flip clock. */
    @Test
    public void clocksAreTheSansuiOnesOnly() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_flip_v));
            String before = now();
            app.send("bg:clock6");
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_view7));
            assertEquals(View.GONE, visibility(app, R.id.clock_flip_v));
            String shown = ((TextView) app.activity.findViewById(R.id.clock_view7).findViewById(R.id.tv_clock_time)).getText().toString();
            assertTrue(shown, shown.equals(before) || shown.equals(now()));
            // A HUAXV clock number falls back to the flip clock.
            app.send("bg:clock2");
            assertEquals(View.VISIBLE, visibility(app, R.id.clock_flip_v));
            assertEquals(View.GONE, visibility(app, R.id.clock_view7));
        }
    }
}
