/*
 * Shows a digital clock as two copies of the time and two copies of the date in four text views,
 * refreshed twice a second by a Handler runnable that reposts itself. Initialization also builds
 * dial and indicator clip paths and runs a static one-minute looping animator that reads the
 * system clock each frame, stores a tick index and rotation, and invalidates the view.
 * dispatchDraw here draws only the children. init ends by calling start, so both loops run as soon
 * as initContent completes, and layer visibility callbacks stop and restart them.
 */
package com.ralroza.lyricmusic.view.clock;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LedClockView4 extends BaseLayout {
    private TextView tv_clock_time;
    /**
     * Static, so every instance shares one animator and one set of derived values, and init
     * cancels the previous animator before assigning a new one.
     */
    private static ValueAnimator mAnimator;
    private static int currentIndex;
    private static int currentAlpha;
    private static float currentRotation;
    private Paint mPaint = new Paint();
    private Path[] indicatorPathArr = new Path[180];
    private Path clockDialPath = new Path();
    private TextView tv_clock_date;
    private TextView tv_clock_date2;
    private TextView tv_clock_time2;


    public LedClockView4(Context context) {
        super(context);
    }

    public LedClockView4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LedClockView4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initContent() {
        super.initContent();
        init(getContext());
    }

    private static final String DATE_FORMAT = "%02d  %02d";
    private static final int REFRESH_DELAY = 500;
    private final Handler mHandler = new Handler();
    /**
     * Each pass formats the time and date, writes each to both of its views, then reposts itself
     * after REFRESH_DELAY until stop removes it.
     */
    private final Runnable mTimeRefresher = new Runnable() {
        public void run() {
            setViewFont();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // HH yields a 24-hour hour, so 7:05 in the evening shows as 19:05.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String dataTime = sdf.format(calendar.getTime());
            tv_clock_time.setText(dataTime);
            tv_clock_time2.setText(dataTime);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int year = calendar.get(Calendar.YEAR);
            calendar.get(Calendar.HOUR_OF_DAY);
            // Both date views are filled only when the year is at or past the threshold in the
            // code, and otherwise they are set to GONE.
            if (year >= 2023) {
                tv_clock_date.setVisibility(VISIBLE);
                tv_clock_date2.setVisibility(VISIBLE);
                // Pads the year to four digits and month and day to two, so month 3 and day 9 end
                // in /03/09.
                String date = String.format("%04d/%02d/%02d", year, month, day);
                tv_clock_date.setText(date);
                tv_clock_date2.setText(date);
            } else {
                tv_clock_date.setVisibility(GONE);
                tv_clock_date2.setVisibility(GONE);
            }
            mHandler.postDelayed(this, REFRESH_DELAY);
        }
    };

    /**
     * Builds 180 one-pixel ticks every 2 degrees about (640, 402), then for each position five
     * graded bars plus the full dial.
     */
    private void createPath() {
        Path path = new Path();
        for (int i = 0; i < 180; i++) {
            path.reset();
            path.addRect(639.5f, 165, 640.5f, 237, Path.Direction.CW);
            Matrix matrix = new Matrix();
            matrix.setRotate(i * 2, 640, 402);
            clockDialPath.addPath(path, matrix);
        }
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
                // Index i's bars span (i-2)*2 to (i+2)*2 degrees, and widths fall from 2 at the
                // centre to 1.25 at the ends.
                matrix.setRotate((i + k) * 2, 640, 402);
                indicatorPath.addPath(path, matrix);
            }
            indicatorPath.addPath(clockDialPath);
        }
    }

    private void init(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_led_clock4, this);
        tv_clock_time = view.findViewById(R.id.tv_clock_time);
        tv_clock_date = view.findViewById(R.id.tv_clock_date);
        tv_clock_date2 = view.findViewById(R.id.tv_clock_date2);
        tv_clock_time2 = view.findViewById(R.id.tv_clock_time2);

        context.getAssets();
        setViewFont();
        createPath();

        // A view initialized earlier may still own the shared animator, so it is cancelled before
        // being replaced.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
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
                // At 45 s 250 ms the index is 135 + 0.75 = 135.75, floored to 135, and the
                // rotation is 45.25 * 6 = 271.5 degrees.
                currentIndex = (int) Math.floor(3 * v + (sec * 180 / 60));
                currentAlpha = (int) (195 + (ms % 333.33334f) / 333.33334f * 55);
                currentRotation = ((sec + v) * 360) / 60;
                // Requests a redraw on every frame, and postInvalidate may be called from any
                // thread.
                postInvalidate();
            }
        });
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);
        mAnimator.start();
        // Fills the dates and begins the refresher right away. The animator is already started
        // here, so start does not restart it.
        start();
    }

    /**
     * Relies on init having assigned mAnimator and the text views. It sets both dates directly,
     * posts the refresher, and restarts the animator if it was cancelled.
     */
    public void start() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int year = calendar.get(Calendar.YEAR);
        calendar.get(Calendar.HOUR_OF_DAY);
        String date = String.format("%04d/%02d/%02d", year, month, day);
        tv_clock_date.setText(date);
        tv_clock_date2.setText(date);
        mHandler.post(mTimeRefresher);
        if (!mAnimator.isStarted()) {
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

    private void setViewFont() {
        // Checks only the first time view, then sets all four views together so they share one
        // font.
        if (null == tv_clock_time.getTypeface() || tv_clock_time.getTypeface() == Typeface.DEFAULT) {
            Typeface clockFont = LyricFontManager.INSTANCE.getClockFont(2);
            tv_clock_time.setTypeface(clockFont);
            tv_clock_time2.setTypeface(clockFont);
            tv_clock_date.setTypeface(clockFont);
            tv_clock_date2.setTypeface(clockFont);
        }
    }

    @Override
    public void onLayerVisibilityWillChange(int willVisibility) {
        super.onLayerVisibilityWillChange(willVisibility);
        // Starting before the layer appears, paired with stop on the changed callback, means the
        // loops run only while the view is visible.
        if (willVisibility == VISIBLE) {
            start();
        }
    }

    @Override
    public void onLayerVisibilityChanged(int currentVisibility) {
        super.onLayerVisibilityChanged(currentVisibility);
        if (currentVisibility != VISIBLE) {
            stop();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
