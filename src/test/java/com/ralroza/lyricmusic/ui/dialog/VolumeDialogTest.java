/*
 * Shows each vendor's volume dialog on a plain Activity, sends number keys straight to onKeyDown,
 * and reads the level on screen from the VolumeView's private mValue field. The main looper clock
 * moves only through idle, so each timeout is checked by idling to just before and just after it,
 * counted from the last key.
 */
package com.ralroza.lyricmusic.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.ui.dialog.volume.DialogVolume;
import com.ralroza.lyricmusic.ui.dialog.volume.HxDialogVolume;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The volume dialogs show the level in VolumeView and hide after their timeout. */
@RunWith(RobolectricTestRunner.class)
public class VolumeDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ConstData(activity);
        // Every test starts unmuted.
        ConstData.setMute(false, false);
    }

    @After
    public void tearDown() {
        TestDevice.forget();
    }

    private static int shown(android.app.Dialog dialog) {
        return ReflectionHelpers.getField(dialog.findViewById(R.id.volume_id), "mValue");
    }

    private static void key(android.app.Dialog dialog, int code) {
        dialog.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sansuiShowsStepOf5On100ScaleAndHides3sAfterLastKey() {
        TestDevice.use(TestDevice.SANSUI);
        ConstData.setDeviceDspVolume(37);
        DialogVolume dialog = new DialogVolume(activity);
        dialog.show();

        // The stored 37 is shown at the step below it, 35.
        assertEquals(35, shown(dialog));
        assertEquals(1, (int) ReflectionHelpers.getField(dialog.findViewById(R.id.volume_id), "mFlag"));
        // With 2000 ms gone, the key restarts the timer: 2500 ms later, 4500 ms after showing, the
        // dialog is still up.
        idle(2000);
        key(dialog, KeyEvent.KEYCODE_2);
        // KEYCODE_2 raises one step of 5, from 35 to 40, on screen and in ConstData.
        assertEquals(40, shown(dialog));
        assertEquals(40, ConstData.getDspVolume());
        idle(2500);
        assertTrue(dialog.isShowing());

        key(dialog, KeyEvent.KEYCODE_3);
        // KEYCODE_3 shows 0 with the lowest volume icon.
        assertEquals(0, shown(dialog));
        assertEquals(R.drawable.sansui_vol1,
                shadowOf(((ImageView) dialog.findViewById(R.id.volume_ico)).getDrawable()).getCreatedFromResId());
        // 3100 ms after the last key is past the 3 s timeout.
        idle(3100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void huaxvStopsAt80AndHides4sAfterLastKey() {
        TestDevice.use(TestDevice.HUAXV_A1);
        ConstData.setHxVolume(75);
        HxDialogVolume dialog = new HxDialogVolume(activity);
        dialog.show();

        assertEquals(75, shown(dialog));
        key(dialog, KeyEvent.KEYCODE_2);
        key(dialog, KeyEvent.KEYCODE_2);
        // Two steps from 75 would be 85; the second press is held at 80.
        assertEquals(80, shown(dialog));
        key(dialog, KeyEvent.KEYCODE_3);
        assertEquals(0, shown(dialog));
        // The stored volume stays 80 while the screen shows 0; a second KEYCODE_3 brings 80 back.
        assertEquals(80, ConstData.getDspVolume());
        idle(3500);
        key(dialog, KeyEvent.KEYCODE_3);
        assertEquals(80, shown(dialog));
        // 3500 ms after that key it still shows; 600 more, 4100 ms in all, passes the 4 s timeout.
        idle(3500);
        assertTrue(dialog.isShowing());
        idle(600);
        assertFalse(dialog.isShowing());
    }
}
