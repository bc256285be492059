/*
 * Stores a volume and a scale flag, each setter posting a redraw, and draws the bar from them: a
 * grey rounded track, then the same rounded shape in white clipped to the filled fraction.
 */
package com.ralroza.lyricmusic.view.volume;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Volume bar of the volume dialogs. It is drawn horizontally when wider than tall, otherwise
 * vertically filling from the bottom. The flag picks the scale: 1 (the SANSUI dialog, volume
 * 0..100) fills the bar at 100; the default 0 (the HUAXV dialog, volume 0..80) fills it at 80.
 */
public class VolumeView extends View {

    /**
     * Any flag other than this one gives the 0..80 scale.
     */
    private static final int SCALE_FLAG_100 = 1;

    private Paint paint;
    private int mValue = 0;
    private int mFlag = 0;

    private int offProgressColor;
    private int progressColor;

    public VolumeView(Context context) {
        super(context);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        offProgressColor = Color.parseColor("#404040");
        progressColor = Color.WHITE;
    }

    /**
     * Returns 100 or 80, never zero, so onDraw can divide by it.
     */
    private int getMax() {
        return mFlag == SCALE_FLAG_100 ? 100 : 80;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float roundRadius = 10;
        // Clamps the value into 0..max first: with flag 0, a value of 100 gives 80/80 = 1, 40
        // gives 0.5, and -5 gives 0.
        float level = Math.max(0, Math.min(mValue, getMax())) / (float) getMax();

        paint.setColor(offProgressColor);
        RectF rectF = new RectF(0, 0, viewWidth, viewHeight);
        canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
        if (level > 0) {
            paint.setColor(progressColor);
            canvas.save();
            // A square view counts as vertical.
            if (viewWidth > viewHeight) {
                canvas.clipRect(0, 0, viewWidth * level, viewHeight);
            } else {
                // The fill grows upward from the bottom: height 200 at level 0.25 clips to
                // 150..200.
                canvas.clipRect(0, viewHeight - viewHeight * level, viewWidth, viewHeight);
            }
            // Drawing the whole rounded shape through the clip keeps the fill's ends rounded like
            // the track.
            canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
            canvas.restore();
        }
    }

    /**
     * No clamping here; out-of-range values are clamped at draw time.
     */
    public void setValue(int value) {
        this.mValue = value;
        postInvalidate();
    }

    public void setFlag(int flag) {
        this.mFlag = flag;
        postInvalidate();
    }
}
