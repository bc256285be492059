package com.ralroza.lyricmusic.view.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/** Lyric style 1: the drawing thread shows the pooled lines on the surface. */
@RunWith(RobolectricTestRunner.class)
public class SubSurfaceViewTest {
    private final SubSurfaceView view = new SubSurfaceView(RuntimeEnvironment.getApplication());
    private final Canvas surface = new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888));

    /** Runs the view's drawing thread for a number of frames on a surface that hands out {@link #surface}. */
    private void drawFrames(int frames) throws InterruptedException {
        AtomicInteger locked = new AtomicInteger();
        SubSurfaceView.DrawingThread thread = view.new DrawingThread();
        thread.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("lockCanvas")) return null;
                    locked.incrementAndGet();
                    return surface;
                });
        thread.start();
        for (int wait = 0; locked.get() <= frames && wait < 500; wait++) {
            Thread.sleep(10);
        }
        thread.mQuit = true;
        thread.join(2000);
        assertTrue("drawing thread did not quit", !thread.isAlive());
    }

    private int poolCount() throws Exception {
        Field count = SubSurfaceView.class.getDeclaredField("mLyricLineCount");
        count.setAccessible(true);
        return count.getInt(view);
    }

    @Test
    public void drawsTheSetLineInTheChosenColour() throws Exception {
        view.setColorIdx(2);
        view.setLyric("星光 shine");
        drawFrames(10);

        ShadowCanvas canvas = shadowOf(surface);
        assertTrue(canvas.getTextHistoryCount() > 0);
        // Characters are revealed one by one from the start of the line, in white.
        assertEquals("星", canvas.getDrawnTextEvent(0).text);
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            assertTrue("星光 shine".contains(canvas.getDrawnTextEvent(i).text));
            assertEquals(Color.WHITE, canvas.getDrawnTextEvent(i).paint.getColor() | 0xFF000000);
        }
    }

    @Test
    public void poolHoldsAHundredLinesAndFreesEndedOnes() throws Exception {
        for (int i = 0; i <= 100; i++) {
            view.setLyric(line(i));
        }
        // The 101st line finds the pool full and is dropped.
        assertEquals(100, poolCount());

        // Lines that were never the newest end on their first frame and leave the pool; only
        // the newest one is drawn.
        drawFrames(2);
        assertEquals(1, poolCount());
        ShadowCanvas canvas = shadowOf(surface);
        assertTrue(canvas.getTextHistoryCount() > 0);
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            assertTrue(line(99).contains(canvas.getDrawnTextEvent(i).text));
        }
        view.setLyric(line(100));
        assertEquals(2, poolCount());
    }

    private static String line(int i) {
        return (char) ('\u4E00' + i) + "x";
    }
}
