package com.ralroza.lyricmusic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blurred album background: Glide applies the transformation to the masked cover. */
@RunWith(RobolectricTestRunner.class)
public class BlurTransformationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bitmap blur(int radius, int sampling, Bitmap source) {
        Resource<Bitmap> in = BitmapResource.obtain(source, Glide.get(context).getBitmapPool());
        return new BlurTransformation(radius, sampling).transform(context, in, 1280, 720).get();
    }

    @Test
    public void outputIsTheSourceScaledDownBySampling() {
        Bitmap source = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Bitmap sampled6 = blur(20, 6, source);
        assertEquals(213, sampled6.getWidth());
        assertEquals(120, sampled6.getHeight());
        Bitmap sampled1 = blur(20, 1, source);
        assertEquals(1280, sampled1.getWidth());
        assertEquals(720, sampled1.getHeight());
    }

    @Test
    public void cacheKeyFollowsRadiusAndSampling() {
        // Glide reuses a cached result only for an equal transformation.
        assertEquals(new BlurTransformation(20, 6), new BlurTransformation(20, 6));
        assertEquals(new BlurTransformation(20, 6).hashCode(), new BlurTransformation(20, 6).hashCode());
        assertNotEquals(new BlurTransformation(20, 6), new BlurTransformation(20, 4));
        assertNotEquals(new BlurTransformation(20, 6), new BlurTransformation(10, 6));
    }
}
