/*
 * Shows the time as four digit images, two for hours and two for minutes, plus a weekday/day text
 * line. initContent inflates the layout and picks digit sets and colours by window style. The
 * white style uses black hour and silver _b minute digits on white; otherwise metal hour and
 * silver minute digits sit on black. onTimeUpdate maps each time digit to its image, so
 * initContent must have run first, and onDateUpdate fills the text from the current calendar.
 */
package com.ralroza.lyricmusic.view.clock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.common.DevModel;
import com.ralroza.lyricmusic.manager.LyricFontManager;
import com.ralroza.lyricmusic.manager.TimeControl;
import com.ralroza.lyricmusic.ui.base.BaseClockLayout;

import java.util.Calendar;

public class LedClockView2 extends BaseClockLayout {


    //时间
    private ImageView iv_hour1;
    private ImageView iv_hour2;
    private ImageView iv_minute1;
    private ImageView iv_minute2;
    /**
     * Each digit array has ten entries and is indexed directly by a parsed digit from 0 to 9.
     */
    private int[] metals = new int[]{
            R.drawable.metals0,
            R.drawable.metals1,
            R.drawable.metals2,
            R.drawable.metals3,
            R.drawable.metals4,
            R.drawable.metals5,
            R.drawable.metals6,
            R.drawable.metals7,
            R.drawable.metals8,
            R.drawable.metals9,
    };
    private int[] blacks = new int[]{
            R.drawable.black0,
            R.drawable.black1,
            R.drawable.black2,
            R.drawable.black3,
            R.drawable.black4,
            R.drawable.black5,
            R.drawable.black6,
            R.drawable.black7,
            R.drawable.black8,
            R.drawable.black9,
    };

    private int useHourIds[];

    private int[] silver = new int[]{
            R.drawable.silver0,
            R.drawable.silver1,
            R.drawable.silver2,
            R.drawable.silver3,
            R.drawable.silver4,
            R.drawable.silver5,
            R.drawable.silver6,
            R.drawable.silver7,
            R.drawable.silver8,
            R.drawable.silver9,
    };
    private int[] silverB = new int[]{
            R.drawable.silver0_b,
            R.drawable.silver1_b,
            R.drawable.silver2_b,
            R.drawable.silver3_b,
            R.drawable.silver4_b,
            R.drawable.silver5_b,
            R.drawable.silver6_b,
            R.drawable.silver7_b,
            R.drawable.silver8_b,
            R.drawable.silver9_b,
    };
    private int[] useMinuteIds;


    //星期 日期
    private TextView tv_time_data;


    public LedClockView2(Context context) {
        this(context, null);
    }

    public LedClockView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedClockView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void initContent() {
        super.initContent();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_led_clock2, this);

        View layoutLed = v.findViewById(R.id.layout_led_clock);
        tv_time_data = v.findViewById(R.id.tv_time_data);
        iv_hour1 = v.findViewById(R.id.iv_hour1);
        iv_hour2 = v.findViewById(R.id.iv_hour2);
        iv_minute1 = v.findViewById(R.id.iv_minute1);
        iv_minute2 = v.findViewById(R.id.iv_minute2);
        setViewFont();

        if(DevModel.Companion.isWhiteWindowStyle()) {
            useHourIds = blacks;
            useMinuteIds = silverB;
            layoutLed.setBackgroundColor(Color.WHITE);
            tv_time_data.setTextColor(getResources().getColor(R.color.f3d3d3d));
        }else{
            useHourIds = metals;
            useMinuteIds = silver;
            layoutLed.setBackgroundColor(Color.BLACK);
            tv_time_data.setTextColor(getResources().getColor(R.color.local_tyrant));
        }
    }


    @Override
    public void onTimeUpdate(String simpleTime) {
        super.onTimeUpdate(simpleTime);
        int hour1 = 0;
        int hour2 = 0;
        int minute1 = 0;
        int minute2 = 0;

        // Each side of the colon needs at least two characters, and each single character goes
        // through parseInt, so a parsed value is always 0 to 9 and fits the arrays. "09:41" gives
        // 0, 9, 4, 1. On failure the digits parsed so far are kept and the rest stay 0; "9:41"
        // fails at the second hour digit and shows 9, 0, 0, 0.
        try {
            String time[] = simpleTime.split(":");
            hour1 = Integer.parseInt(time[0].substring(0, 1));
            hour2 = Integer.parseInt(time[0].substring(1, 2));
            minute1 = Integer.parseInt(time[1].substring(0, 1));
            minute2 = Integer.parseInt(time[1].substring(1, 2));

        } catch (Exception e) {
            e.printStackTrace();
        }
        iv_hour1.setImageResource(useHourIds[hour1]);
        iv_hour2.setImageResource(useHourIds[hour2]);
        iv_minute1.setImageResource(useMinuteIds[minute1]);
        iv_minute2.setImageResource(useMinuteIds[minute2]);
        // Runs on every tick, but setViewFont changes the typeface only while it is still null or
        // the default one.
        setViewFont();
    }

    @Override
    public void onDateUpdate(String simpleDate) {
        super.onDateUpdate(simpleDate);

        final Calendar c = Calendar.getInstance();
        final int day = c.get(Calendar.DAY_OF_MONTH);
        // simpleDate is not read; the text is the English weekday from TimeControl, a slash and
        // today's day of month, so day 7 ends in "/7".
        final String week = TimeControl.INSTANCE.getWeekEN(c);
        tv_time_data.setText(week + "/" + day);
    }



    /**
     * Replaces only a null or default typeface, so a clock font already applied is left as is.
     */
    private void setViewFont(){
        //设置字体
        if (tv_time_data.getTypeface() == null || tv_time_data.getTypeface() == Typeface.DEFAULT) {
            Typeface clockTypeface = LyricFontManager.INSTANCE.getClockFont(0);
            tv_time_data.setTypeface(clockTypeface);
        }
    }

}
