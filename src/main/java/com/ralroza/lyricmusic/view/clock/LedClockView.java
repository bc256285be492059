/*
 * Shows the hour and minute as separate text, plus the month-and-day text and the weekday. The
 * views are inflated into this layout once, guarded by isInit, when the layer is about to become
 * visible and before the base class is told. The time and date callbacks then only set text on
 * those views.
 */
package com.ralroza.lyricmusic.view.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.manager.TimeControl;
import com.ralroza.lyricmusic.ui.base.BaseClockLayout;

import java.util.Calendar;

public class LedClockView extends BaseClockLayout {

    private TextView tv_clock_time_h;
    private TextView tv_clock_time_m;
    private TextView tv_clock_date;
    private TextView tv_clock_week;

    private boolean isInit = false;

    public LedClockView(Context context) {
        this(context, null);
    }

    public LedClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void initContent() {

        if (isInit) {
            return;
        }
        isInit = true;
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_led_clock, this);
        tv_clock_time_h = v.findViewById(R.id.tv_clock_time_h);
        tv_clock_time_m = v.findViewById(R.id.tv_clock_time_m);
        tv_clock_date = v.findViewById(R.id.tv_clock_date);
        tv_clock_week = v.findViewById(R.id.tv_clock_week);
    }


    @Override
    public void onLayerVisibilityWillChange(int visibility) {
        if (visibility == View.VISIBLE) {
            initContent();
        }
        super.onLayerVisibilityWillChange(visibility);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onTimeUpdate(String simpleTime) {
        super.onTimeUpdate(simpleTime);
        // "08:05" gives "08" and "05". A string without a colon such as "0805" leaves hour as the
        // whole string and minute "00", because time[1] throws only after hour is set.
        String hour = "00";
        String minute = "00";
        try {
            String[] time = simpleTime.split(":");
            hour = time[0];
            minute = time[1];
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_clock_time_h.setText(hour);
        tv_clock_time_m.setText(minute);

    }


    @Override
    @SuppressLint("SetTextI18n")
    public void onDateUpdate(String simpleDate) {
        super.onDateUpdate(simpleDate);

        // simpleDate is not read; the date comes from the current Calendar, whose month is
        // zero-based, hence the + 1.
        final Calendar c = Calendar.getInstance();
        final int month = 1 + c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        final String week = TimeControl.INSTANCE.getWeekCN(c);
        tv_clock_date.setText(month + "月" + day + "日");
        tv_clock_week.setText(week);
    }

}
