/*
 * Draws a brightness bar as a rounded rectangle. The whole track is painted in the off colour with
 * the dim icon. For values above 0, the track is painted again in the progress colour inside a
 * clip covering mBrightView percent of it, along with the lit icon. A view wider than tall fills
 * from the left with the icon near its right end; otherwise it fills from the bottom with the icon
 * centred. init picks both colours, and setValue stores a new value and schedules a redraw.
 */
package com.ralroza.lyricmusic.view.bright;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.common.DevModel;

public class BrightView extends View {

    private static final String TAG = "BrightView";

    private Paint paint;
    /**
     * Fill level read as a percentage of the track; 0 or less draws only the unlit state.
     */
    private int mBrightView = 50;
    private Bitmap lightBitmap;
    private Bitmap indicatorBitmap;

    private int offProgressColor;
    private int progressColor;

    public BrightView(Context context) {
        super(context);
        init();
    }

    public BrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BrightView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);

        lightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.huaxv_light1);
        indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.huaxv_light2);

        // When isA3OrA5Config() is true the track is black with a light grey fill; otherwise it is
        // dark grey with a white fill.
        if (DevModel.Companion.getDevHxType().isA3OrA5Config()) {
            offProgressColor = Color.BLACK;
            progressColor = Color.parseColor("#D7D7D7");
        } else {
            offProgressColor = Color.parseColor("#404040");
            progressColor = Color.WHITE;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float roundRadius = 10;

        paint.setColor(offProgressColor);

        if (viewWidth > viewHeight) {

            canvas.save();
            RectF rectF = new RectF(0, 0, viewWidth, viewHeight);
            canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
            canvas.restore();

            canvas.save();
            Rect bitmapViewRect = new Rect(0, 0, indicatorBitmap.getWidth(), indicatorBitmap.getHeight());
            // The icon is a 32-pixel square whose right edge sits 32 pixels in from the view's
            // right edge, centred vertically; a 400 x 80 view gives (336, 24, 368, 56).
            Rect bitmapTargetRect = new Rect(viewWidth - 64, (viewHeight -32)/2, viewWidth - 64 + 32, (viewHeight -32)/2 + 32);
            canvas.drawBitmap(indicatorBitmap, bitmapViewRect, bitmapTargetRect, null);
            canvas.restore();

            //反色
            if(mBrightView > 0) {
                paint.setColor(progressColor);
                canvas.save();
                // The clip width scales with the value, so 25 on a 400-pixel-wide view keeps x 0
                // to 100 and only that part of the rounded rectangle is filled.
                canvas.clipRect(0, 0, viewWidth * mBrightView / 100f, viewHeight);
                rectF = new RectF(0, 0, viewWidth, viewHeight);
                canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
                canvas.restore();

                canvas.save();
                // The lit icon is drawn after the clip is restored, so it shows in full whenever
                // the value is above 0.
                bitmapViewRect = new Rect(0, 0, lightBitmap.getWidth(), lightBitmap.getHeight());
                bitmapTargetRect = new Rect(viewWidth - 64, (viewHeight -32)/2, viewWidth - 64 + 32, (viewHeight -32)/2 + 32);
                canvas.drawBitmap(lightBitmap, bitmapViewRect, bitmapTargetRect, null);
                canvas.restore();
            }

        } else {
            RectF rectF = new RectF(0, 0, viewWidth, viewHeight);
            canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);


            Rect bitmapViewRect = new Rect(0, 0, indicatorBitmap.getWidth(), indicatorBitmap.getHeight());
            Rect bitmapTargetRect = new Rect((viewWidth - 32)/2, (viewHeight - 32)/2, (viewWidth - 32)/2 + 32, (viewHeight - 32)/2 + 32);
            canvas.drawBitmap(indicatorBitmap, bitmapViewRect, bitmapTargetRect, null);

            if(mBrightView > 0){
                paint.setColor(progressColor);
                canvas.save();
                // The clip runs up from the bottom, so 40 on a 300-pixel-tall view keeps y 180 to
                // 300. The lit icon is drawn inside this clip, so only its part within the fill
                // shows.
                canvas.clipRect(0, viewHeight - viewHeight * mBrightView / 100f, viewWidth, viewHeight);
                rectF = new RectF(0, 0, viewWidth, viewHeight);
                canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);

                bitmapViewRect = new Rect(0, 0, lightBitmap.getWidth(), lightBitmap.getHeight());
                bitmapTargetRect = new Rect((viewWidth - 32)/2, (viewHeight - 32)/2, (viewWidth - 32)/2 + 32, (viewHeight - 32)/2 + 32);
                canvas.drawBitmap(lightBitmap, bitmapViewRect, bitmapTargetRect, null);
                canvas.restore();
            }


        }
    }


    /**
     * Uses postInvalidate, so it can be called off the UI thread.
     */
    public void setValue(int value) {
        this.mBrightView = value;
        postInvalidate();
    }


}
