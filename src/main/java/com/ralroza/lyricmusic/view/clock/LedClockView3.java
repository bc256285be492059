/*
 * Draws an LED-style clock whose text views, inflated from a layout, show hour and minute, the
 * date, and the weekday with a morning or afternoon marker, while a second-hand bitmap is drawn
 * over them through a clip of dial ticks. A Handler runnable rewrites the text every half second
 * and reposts itself. A static one-minute looping ValueAnimator reads the system clock on each
 * frame, stores a tick index and rotation in static fields, and invalidates so dispatchDraw uses
 * them. initContent must run before start, stop or drawing, because it inflates the views and
 * builds the paths, and the layer visibility callbacks start and stop both loops.
 */
package com.ralroza.lyricmusic.view.clock;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.manager.LyricFontManager;
import com.ralroza.lyricmusic.ui.base.BaseLayout;

import java.util.Calendar;
import java.util.Date;

public class LedClockView3 extends BaseLayout {
    /**
     * Two zero-padded fields separated by two spaces, so 9:05 becomes "09  05" with no colon in
     * the text.
     */
    private static final String DATE_FORMAT = "%02d  %02d";
    private TextView tv_clock_time;
    private TextView tv_clock_date;
    private TextView tv_clock_week;
    private Bitmap mSecondBitMap;
    private String[] weekNames = new String[]{"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private Paint mPaint = new Paint();
    /**
     * One clip path per dial position, 2 degrees apart, so index i is centred on the tick at i*2
     * degrees.
     */
    private Path[] indicatorPathArr = new Path[180];
    private Path clockDialPath = new Path();
    /**
     * These fields are static, so every instance shares one animator and one set of derived
     * values, and init cancels any earlier animator before replacing it.
     */
    private static ValueAnimator mAnimator;
    private static int currentIndex;
    private static int currentAlpha;
    private static float currentRotation;


    public LedClockView3(Context context) {
        super(context);
    }

    public LedClockView3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LedClockView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initContent() {
        super.initContent();
        init(getContext());
    }

    private static final int REFRESH_DELAY = 500;
    private final Handler mHandler = new Handler();
    /**
     * Reads the current time, updates the text, then reposts itself REFRESH_DELAY ms later, so it
     * keeps running until stop removes it.
     */
    private final Runnable mTimeRefresher = new Runnable() {
        public void run() {
            // Called on every pass because setViewFont only acts while the time view still has no
            // typeface or the default one.
            setViewFont();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            tv_clock_time.setText(String.format(DATE_FORMAT, hour, minute));
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int year = calendar.get(Calendar.YEAR);
            // HOUR_OF_DAY 0 to 11 selects the morning marker, and 12 to 23 selects the afternoon
            // marker.
            String xw = calendar.get(Calendar.HOUR_OF_DAY) < 12 ? "上午" : "下午";
            String week = getWeek(calendar);
            // Date and weekday are filled only when the year is at or past the threshold in the
            // code, and otherwise both views are set to GONE so they take no layout space.
            if (year >= 2023) {
                tv_clock_date.setVisibility(VISIBLE);
                tv_clock_week.setVisibility(VISIBLE);
                tv_clock_date.setText(month + "月" + day + "日");
                tv_clock_week.setText(week + xw);
            } else {
                tv_clock_date.setVisibility(GONE);
                tv_clock_week.setVisibility(GONE);
            }
            mHandler.postDelayed(this, REFRESH_DELAY);
        }
    };

    private void createPath() {
        Path path = new Path();
        // Builds 180 one-pixel bars from y 165 to 237, each rotated i*2 degrees about (640, 402),
        // which together form the full dial.
        for (int i = 0; i < 180; i++) {
            path.reset();
            path.addRect(639.5f, 165, 640.5f, 237, Path.Direction.CW);
            Matrix matrix = new Matrix();
            matrix.setRotate(i * 2, 640, 402);
            clockDialPath.addPath(path, matrix);
        }
        // Each indicator path gets five bars at (i-2) to (i+2) times 2 degrees, with widths 1.25,
        // 1.5, 2, 1.5 and 1.25. At i=0 the k=-2 bar sits at -4 degrees, which is the same place as
        // 356.
        for (int i = 0; i < 180; i++) {
            Path indicatorPath = new Path();
            indicatorPathArr[i] = indicatorPath;
            for (int k = -2; k < 3; k++) {
                path.reset();
                float width = 2f;
                if (k == 1 || k == -1) {
                    width = 1.5f;
                }
                if (k == 2 || k == -2) {
                    width = 1.25f;
                }
                path.addRect(640 - width / 2, 165, 640 + width / 2, 237, Path.Direction.CW);
                Matrix matrix = new Matrix();
                matrix.setRotate((i + k) * 2, 640, 402);
                indicatorPath.addPath(path, matrix);
            }
            // Adding the dial means the clip shows the bitmap through every tick, with the five
            // bars around the hand drawn wider.
            indicatorPath.addPath(clockDialPath);
        }
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_led_clock3, this);
        tv_clock_time = view.findViewById(R.id.tv_clock_time);
        tv_clock_date = view.findViewById(R.id.tv_clock_date);
        tv_clock_week = view.findViewById(R.id.tv_clock_week);
        mSecondBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.clock3_second_indicator);

        context.getAssets();
        setViewFont();
        // Paths must exist before the animator starts, because each update triggers a draw that
        // indexes indicatorPathArr.
        createPath();

        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The listener takes its numbers from the system clock rather than the animated value, so
        // the hand follows the real second even when frames are dropped.
        mAnimator = ValueAnimator.ofFloat(0, 360);
        mAnimator.setDuration(60000L);
        mAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Calendar instance = Calendar.getInstance();
                int sec = instance.get(Calendar.SECOND);
                float ms = instance.get(Calendar.MILLISECOND);
                float v = ms / 1000;
                // Gives three positions per second, because integer sec*180/60 equals sec*3. At 10
                // s 500 ms this is 30 + 1.5 = 31.5, floored to 31, and the range stays 0 to 179.
                currentIndex = (int) Math.floor(3 * v + (sec * 180 / 60));
                // Cycles from 195 toward 250 three times a second. At 500 ms, 500 mod 333.33 is
                // 166.67, half a cycle, which gives 222.
                currentAlpha = (int) (195 + (ms % 333.33334f) / 333.33334f * 55);
                // Turns six degrees per second, including the fraction. At 10.5 s this gives 63
                // degrees, close to index 31 at 62 degrees.
                currentRotation = ((sec + v) * 360) / 60;
                postInvalidate();
            }
        });
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);
        mAnimator.start();
    }

    /**
     * Fills date and weekday immediately, posts the refresher to take over, and restarts the
     * animator if stop or a detach cancelled it.
     */
    public void start() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        String xw = calendar.get(Calendar.HOUR_OF_DAY) < 12 ? "上午" : "下午";
        String week = getWeek(calendar);
        tv_clock_date.setText(month + "月" + day + "日");
        tv_clock_week.setText(week + xw);
        mHandler.post(mTimeRefresher);
        if (mAnimator != null && !mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    public void stop() {
        // removeCallbacks drops every pending post of the refresher, which ends its repost chain.
        mHandler.removeCallbacks(mTimeRefresher);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only while visible, so attaching a hidden view does not run the per-frame loop.
        if (mAnimator != null && !mAnimator.isStarted() && getVisibility() == VISIBLE) {
            mAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    /**
     * Maps DAY_OF_WEEK 1 for Sunday through 7 for Saturday to a short label, and any other value
     * yields an empty string.
     */
    public String getWeek(Calendar calendar) {
        String week = "";
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                week += "周日";
                break;
            case 2:
                week += "周一";
                break;
            case 3:
                week += "周二";
                break;
            case 4:
                week += "周三";
                break;
            case 5:
                week += "周四";
                break;
            case 6:
                week += "周五";
                break;
            case 7:
                week += "周六";
                break;
            default:
                break;
        }
        return week;
    }

    private void setViewFont() {
        // Checks only the time view, then sets all three views together so they share one font.
        if (null == tv_clock_time.getTypeface() || tv_clock_time.getTypeface() == Typeface.DEFAULT) {
            Typeface clockFont = LyricFontManager.INSTANCE.getClockFont(2);
            tv_clock_time.setTypeface(clockFont);
            tv_clock_date.setTypeface(clockFont);
            tv_clock_week.setTypeface(clockFont);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.save();
        canvas.clipPath(indicatorPathArr[currentIndex], Region.Op.INTERSECT);
        canvas.rotate(currentRotation, 640, 400);
        canvas.drawBitmap(mSecondBitMap, 392f, 155f, mPaint);
        canvas.restore();
    }

    @Override
    public void onLayerVisibilityChanged(int currentVisibility) {
        super.onLayerVisibilityChanged(currentVisibility);
        // Any non-visible state stops both loops. start runs from the will-change callback before
        // the layer appears.
        if (currentVisibility != VISIBLE) {
            stop();
        }
    }

    @Override
    public void onLayerVisibilityWillChange(int willVisibility) {
        super.onLayerVisibilityWillChange(willVisibility);
        if (willVisibility == VISIBLE) {
            start();
        }
    }
}
