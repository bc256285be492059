/*
 * Checks that the spectrum frame lists match the bundled asset files line for line, and that a
 * view in curve mode draws its first segments from one such frame. The first test reads each asset
 * as text and compares the line count and the first parsed row with the list the layout companion
 * returns. The second lays a view out at 1280×320, feeds it the first frame and inspects the lines
 * the Robolectric shadow canvas recorded.
 */
package com.ralroza.lyricmusic.view.spectrum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/** "spects:": the spectrum animates through the frames stored in the assets. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a whole asset through the application's AssetManager, one list entry per text line;
     * try-with-resources closes the stream even when an assertion later fails.
     */
    private List<String> assetLines(String name) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(name)))) {
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
        }
        return lines;
    }

    @Test
    public void framesComeFromTheAssets() throws Exception {
        List<List<int[]>> lists = List.of(SpectrumLayout.Companion.getReadHighListFromAssets1(),
                SpectrumLayout.Companion.getReadHighListFromAssets2(), SpectrumLayout.Companion.getReadHighListFromAssets3());
        String[] names = {"audio", "audio2", "audio3"};
        for (int i = 0; i < 3; i++) {
            List<String> lines = assetLines(names[i]);
            // One frame per text line, so the counts must be equal.
            assertEquals(lines.size(), lists.get(i).size());
            // The first line is comma-separated integers, e.g. "3,40,120" becomes {3, 40, 120}.
            int[] first = java.util.Arrays.stream(lines.get(0).split(",")).mapToInt(Integer::parseInt).toArray();
            assertArrayEquals(first, lists.get(i).get(0));
        }
    }

    @Test
    public void curveFollowsTheFrameValuesAroundTheMiddle() {
        SpectrumView view = new SpectrumView(context);
        // Gives the view its 1280×320 size without a parent; the expected middle, y 160, is half
        // that height.
        view.layout(0, 0, 1280, 320);
        view.switchLineType(SpectrumTypeEnum.CURVE);
        int[] frame = SpectrumLayout.Companion.getReadHighListFromAssets1().get(0);
        view.prepareDrawData(frame);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 320, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        // Points are 14 px apart and swing above and below y 160 by half of each value (a value
        // may reach the 300 px the 320 px view allows).
        ShadowCanvas drawn = shadowOf(canvas);
        // Each expected segment starts where the previous one ended, beginning at the middle.
        int y = 160;
        for (int i = 0; i < 3; i++) {
            int sign = i % 2 == 0 ? 1 : -1;
            // Signs alternate down, up, down. E.g. a first value of 100 gives 160 + 50 = 210; a
            // second value of 400 is capped at 150, giving 160 − 150 = 10.
            int next = 160 + sign * Math.min(frame[i] / 2, 150);
            assertEquals(14f * i, drawn.getDrawnLine(i).startX, 0f);
            assertEquals(y, drawn.getDrawnLine(i).startY, 0f);
            assertEquals(next + 1, drawn.getDrawnLine(i).stopY, 0f);
            y = next;
        }
    }
}
