package com.ralroza.lyricmusic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The blurred album background: Glide applies the transformation to the masked cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurTransformationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bitmap blur(int radius, int sampling, Bitmap source) {
        Resource<Bitmap> in = BitmapResource.obtain(source, Glide.get(context).getBitmapPool());
        return new BlurTransformation(radius, sampling).transform(context, in, 1280, 720).get();
    }

    @Test
    public void theCoverIsScaledDownBySamplingAndBlurred() {
        // White left half, black right half: the edge falls at x 106.7 of the 213 px output.
        Bitmap source = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(source).drawRect(0, 0, 640, 720, white);
        Bitmap blurred = blur(20, 6, source);
        assertEquals(213, blurred.getWidth());
        assertEquals(120, blurred.getHeight());
        // Ten pixels either side of the edge, inside the radius, each side takes on some of the other.
        int left = Color.blue(blurred.getPixel(96, 60));
        int right = Color.blue(blurred.getPixel(116, 60));
        assertTrue("left " + left, left < 255);
        assertTrue("right " + right, right > 0);
    }
}
