package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.common.AudioMode;
import com.ralroza.lyricmusic.service.device.DspManager;
import com.ralroza.lyricmusic.testutil.RunningApp;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;
import com.ralroza.lyricmusic.ui.dialog.volume.DialogVolume;
import com.ralroza.lyricmusic.ui.dialog.volume.HxDialogVolume;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Volume and DSP, brightness, mic values, audio mode: commands and keys on the running app. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static int volumeShown(Dialog d) {
        return ReflectionHelpers.getField(d.findViewById(R.id.volume_id), "mValue");
    }

    /** ConstData's saved audio config ("config1"). */
    private static SharedPreferences config1() {
        return ReflectionHelpers.getStaticField(ConstData.class, "spConfigS");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app run until check holds: commands are handled on the app's own threads (fails after 5 s). */

    @Test
    public void huaxvVolumeDialogFollowsDspAndPhoneAndMutes() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            ConstData.setMute(false, true);
            // The DSP reports 0..100, stored on HUAXV's 0..80 scale.
            app.send("dspvolume:50");
            app.waitFor(() -> ConstData.getDspVolume() == 40);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            Dialog dialog = shownDialog();
            assertTrue(dialog instanceof HxDialogVolume);
            assertEquals(40, volumeShown(dialog));

            // The phone's volume goes to the DSP in steps of 5 and shows in the open dialog; past 80 it is refused.
            app.send("volume_p:60");
            assertNotNull(app.await("volume_x:12", 2000));
            app.waitFor(() -> volumeShown(dialog) == 60);
            app.send("volume_p:90");
            assertEquals(60, ConstData.getDspVolume());

            // Closed after 4 s; the mute key opens it again showing 0 and tells the DSP.
            idle(4100);
            assertNull(shownDialog());
            app.key(KeyEvent.KEYCODE_3);
            assertNotNull(app.await("mute:1", 2000));
            assertTrue(ConstData.isDspMute());
            assertTrue(dialog.isShowing());
            assertEquals(0, volumeShown(dialog));

            app.send("dsp_version:DSP-2.1");
            app.waitFor(() -> "DSP-2.1".equals(DspManager.INSTANCE.getVersion()));
        }
    }

    @Test
    public void sansuiVolumeDialogFollowsDspReportsAndMutes() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.SANSUI)) {
            ConstData.setMute(false, true);
            app.send("volume1:35");
            assertNotNull(app.await("volume:35", 2000));
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            Dialog dialog = shownDialog();
            assertTrue(dialog instanceof DialogVolume);
            assertEquals(35, volumeShown(dialog));

            // The DSP reports 0..16: 8 is 50 of 100, shown and passed to the phone.
            app.send("dsp_current_vol:8");
            assertNotNull(app.await("send_app:vol:50", 2000));
            app.waitFor(() -> volumeShown(dialog) == 50);

            idle(3100);
            assertNull(shownDialog());
            app.key(KeyEvent.KEYCODE_3);
            assertNotNull(app.await("mute:1", 2000));
            assertTrue(dialog.isShowing());
            assertEquals(0, volumeShown(dialog));

            // The effect the DSP took is kept and, on SANSUI, told to the phone.
            app.send("current_effect:3");
            assertNotNull(app.await("send_app:eff:3", 2000));
            assertEquals(3, config1().getInt("AudioEffectidx", -1));
        }
    }

    @Test
    public void brightnessFromCompanionIsKeptAndBackKeyTogglesItOnA3() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A3)) {
            app.send("bllight:70");
            app.waitFor(() -> config1().getInt("bllight", -1) == 70);
            assertEquals(70, ConstData.getBrightness());

            app.key(KeyEvent.KEYCODE_BACK);
            assertNotNull(app.await("bllight:0", 2000));
            assertNotNull(app.await("send_app:bri:0", 2000));
            assertEquals(0, config1().getInt("bllight", -1));
            app.key(KeyEvent.KEYCODE_BACK);
            assertNotNull(app.await("bllight:100", 2000));
        }
    }

    @Test
    public void micValuesAreKeptAndPassedOnOnA3() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A3)) {
            // The phone speaks percent, the mic 0..32.
            app.send("mic_vol:50");
            assertNotNull(app.await("huatong_yinliang:16", 2000));
            app.waitFor(() -> config1().getInt("micvolume", -1) == 16);
            app.send("mic_rev:75");
            assertNotNull(app.await("huatong_hunxiang:24", 2000));
            app.send("mic_voc:1");
            assertNotNull(app.await("huatong_vocal:1", 2000));
            app.send("mic_mode:3");
            assertNotNull(app.await("huatong_mode:2", 2000));
            assertEquals(3, ConstData.getMicMode());

            // The mic's own report is taken as is; its "+" button adds 3 and tells the phone in percent.
            app.send("huatong_yinliang:20");
            app.waitFor(() -> ConstData.getMicVolume() == 20);
            app.send("huatong_control:4");
            assertNotNull(app.await("huatong_yinliang:23", 2000));
            assertNotNull(app.await("send_app:mvol:71", 2000));

            app.send("em_s:off");
            assertNotNull(app.await("em_switch:off", 2000));
            assertFalse(ConstData.getRingEnable());
        }
    }

    @Test
    public void storedMicModeIsSentOneLowerAtStartOnA3() throws Exception {
        // Stored 1-based, as mic_mode:3 keeps it; ConstData's cached file from an earlier test is dropped.
        ReflectionHelpers.setStaticField(ConstData.class, "spConfigS", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("config1", Context.MODE_PRIVATE)
                .edit().putInt("micmode", 3).commit();
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A3)) {
            assertEquals("huatong_mode:2", app.await("huatong_mode:", 2000));
        }
    }

    @Test
    public void audioModeFromPhoneAndFromSettingsOnA6() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A6)) {
            View aux = app.activity.findViewById(R.id.iv_aux);
            app.send("audiom:2");
            assertNotNull(app.await("audio_aux", 2000));
            app.waitFor(() -> aux.getVisibility() == View.VISIBLE);
            app.send("audiom:3");
            assertNotNull(app.await("audio_otg", 2000));
            assertEquals(AudioMode.OTG, ConstData.getAudioMode());
            app.waitFor(() -> aux.getVisibility() == View.GONE);
            // From the phone nothing is echoed back to it.
            assertNull(app.await("send_app:audiom:3", 500));

            // The settings audio page: RIGHT picks AUX, told to the DSP and the phone.
            app.key(KeyEvent.KEYCODE_ENTER);
            DialogSettings<?> settings = (DialogSettings<?>) shownDialog();
            settings.findViewById(R.id.id_huaxv_setting_audio).performClick();
            settings.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            app.pump(800);
            assertNotNull(app.await("send_app:audiom:2", 2000));
            assertNotNull(app.await("audio_aux", 2000));
            assertEquals(View.VISIBLE, aux.getVisibility());
        }
    }
}
