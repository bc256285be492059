/*
 * Puts the clock view into a plain Activity and checks what its hour and minute views show against
 * the device clock, a time passed to onTimeUpdate, and the real time that a time-changed broadcast
 * makes TimeControl send. Hiding the view must stop those updates, and the test unregisters it
 * from the TimeControl singleton at the end.
 */
package com.ralroza.lyricmusic.view.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.manager.TimeControl;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "bg:clockN": the LED clock shows the time TimeControl ticks it with while it is shown. */
@RunWith(RobolectricTestRunner.class)
public class LedClockViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final LedClockView clock = new LedClockView(activity);

    private String shown() {
        return ((TextView) clock.findViewById(R.id.tv_clock_time_h)).getText() + ":"
                + ((TextView) clock.findViewById(R.id.tv_clock_time_m)).getText();
    }

    private String now() {
        return DateFormat.format("HH:mm", Calendar.getInstance()).toString();
    }

    private void timeChanged() {
        // The looper is idled afterwards so the broadcast's receivers run before the check.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTimeItIsTickedWithWhileShown() {
        activity.setContentView(clock);
        clock.setVisibility(View.GONE);
        String before = now();
        clock.setVisibility(View.VISIBLE);
        // Either reading passes, since the minute can roll over between before and the check.
        assertTrue(shown(), shown().equals(before) || shown().equals(now()));
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1.
        assertEquals((today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日",
                ((TextView) clock.findViewById(R.id.tv_clock_date)).getText().toString());

        // A time that is not now, so that a tick from TimeControl shows.
        String other = String.format("%02d:42", (today.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        clock.onTimeUpdate(other);
        assertEquals(other, shown());
        timeChanged();
        // The broadcast makes TimeControl tick with the real time, which never equals other since
        // other's hour is one ahead.
        assertTrue(shown(), !shown().equals(other));

        // Hidden, it leaves TimeControl: the next change does not reach it.
        clock.onTimeUpdate(other);
        clock.setVisibility(View.GONE);
        timeChanged();
        assertEquals(other, shown());
        // TimeControl is a shared singleton, so the view is removed from it rather than left for
        // later tests.
        TimeControl.INSTANCE.unregisterListener(clock);
    }
}
