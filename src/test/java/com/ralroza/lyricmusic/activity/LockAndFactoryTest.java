/*
 * Robolectric tests for two standalone screens. The first is the lock screen, filled from its
 * intent extras and then updated through a static call. The second is the factory test screen: it
 * counts down, steps a brightness value with D-pad keys and reports a track it cannot play. Tests
 * that pick a device model set it before building the activity, and tearDown drops the cached
 * model so it does not carry over to the next test.
 */
package com.ralroza.lyricmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.activity.factroy.FactoryTestAct;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Lock screen from its intent, factory test screen. */
@RunWith(RobolectricTestRunner.class)
public class LockAndFactoryTest {

    @After
    public void tearDown() {
        // Without this the next test would still see the model cached here, although Robolectric
        // resets the property itself.
        TestDevice.forget();
    }

    /**
     * Casts the view found by id to TextView, so it throws if the id is missing from the dialog or
     * names another kind of view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void lockScreenShowsReasonFromExtrasAndClosesWithOkOnceUnlocked() {
        // The dialog is expected to prefix the id with "ID:" and to join reason and time with a
        // newline.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LimitActivity.class)
                .putExtra("id", "D-1024").putExtra("status", "lock")
                .putExtra("lockReason", "Rental overdue").putExtra("lockTime", "2024-05-01 10:00");
        // setup() runs create, start and resume, so the lock dialog is already showing when it
        // returns.
        LimitActivity activity = Robolectric.buildActivity(LimitActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals("ID:D-1024", text(dialog, R.id.id1));
        assertEquals("Rental overdue\n2024-05-01 10:00", text(dialog, R.id.dialog_message_text));
        // While the status is "lock" the OK button stays hidden, and Back below leaves the dialog
        // open, so the user cannot dismiss it.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_exit_ok).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Called statically, with status "unlock"; the update reaches the dialog through the main
        // looper, which is why the looper is drained before the text is checked.
        LimitActivity.setTextTip("unlock", "D-1024", "Paid", "2024-05-02 09:00");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paid\n2024-05-02 09:00", text(dialog, R.id.dialog_message_text));
        // Once unlocked, OK dismisses the dialog, finishes the activity and clears the static
        // running flag.
        dialog.findViewById(R.id.dialog_exit_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(LimitActivity.isRunning());
    }

    @Test
    public void factoryTestCountsDownAndStepsPictureValues() {
        TestDevice.use(TestDevice.HUAXV_A1);
        ActivityController<FactoryTestAct> controller = Robolectric.buildActivity(FactoryTestAct.class).setup();
        FactoryTestAct activity = controller.get();

        assertEquals("01:59:59", ((TextView) activity.findViewById(R.id.tv_test1)).getText().toString());
        // idleFor runs every delayed task that falls due within 60 s of looper time, which makes
        // the countdown one minute lower.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60_000));
        assertEquals("01:58:59", ((TextView) activity.findViewById(R.id.tv_test6)).getText().toString());

        TextView brightness = activity.findViewById(R.id.tv_brightness);
        // 27 RIGHT presses are enough to reach the top. It stops at 255, and one LEFT press then
        // gives 245, so the step is 10 and the top is clamped.
        for (int i = 0; i < 27; i++) {
            brightness.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("255", brightness.getText().toString());
        brightness.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("245", brightness.getText().toString());
        // Destroys the activity so its countdown and player stop before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void factoryTrackThatCannotBeReadIsReportedOnce() throws Exception {
        TestDevice.use(TestDevice.HUAXV_A1);
        // The path of the first factory track on the host's own filesystem. The test creates it
        // and deletes it in finally.
        File track = new File("/system/media/res/factory/01.flac");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[] {0});
        // The shadow player throws this IOException whenever this path is set as its data source,
        // whatever the file holds.
        ShadowMediaPlayer.addException(DataSource.toDataSource(track.getPath()), new IOException("unreadable"));
        try {
            // The first track is played on start: one retry, then the error shows, with no endless retrying.
            ActivityController<FactoryTestAct> controller = Robolectric.buildActivity(FactoryTestAct.class).setup();
            // Exactly one toast: the single retry must not add a second one.
            assertEquals(1, ShadowToast.shownToastCount());
            // The toast uses a custom view, so its text is read from the message TextView inside
            // it.
            assertEquals("播放失败了", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
            controller.pause().stop().destroy();
        } finally {
            track.delete();
        }
    }
}
