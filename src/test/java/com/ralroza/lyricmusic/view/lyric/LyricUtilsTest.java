package com.ralroza.lyricmusic.view.lyric;

import static org.junit.Assert.assertEquals;

import android.text.TextPaint;
import com.ralroza.lyricmusic.common.LyricTypeSize;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Line splitting of the lyric styles, at the A1 typing-style size (600 px lines, 60 px text). */
@RunWith(RobolectricTestRunner.class)
public class LyricUtilsTest {
    /** A fixed-advance font: CJK characters are one em wide, everything else half an em. */
    private static final TextPaint PAINT = new TextPaint() {
        @Override
        public float measureText(String text) {
            float width = 0;
            for (char c : text.toCharArray()) {
                width += c >= '\u2E80' ? getTextSize() : getTextSize() / 2;
            }
            return width;
        }
    };

    private static List<String> split(String lyric, boolean allowSingleWord) {
        PAINT.setTextSize(LyricTypeSize.Companion.getFontSize());
        List<String> lines = new ArrayList<>();
        for (ArrayList<String> line : LyricUtils.Companion.splitLyricToMultiline(
                lyric, LyricTypeSize.Companion.getLimitWidth(), allowSingleWord, PAINT)) {
            lines.add(LyricUtils.Companion.arrToString(line));
        }
        return lines;
    }

    @Test
    public void longMixedLineBreaksBetweenWordsNearAnEvenWidth() {
        // 1800 px of text: 4 lines aimed at 450 px each; English words are never cut, CJK
        // characters break anywhere, and a line does not start with the space it broke at.
        assertEquals(Arrays.asList("我们一起唱 ", "Hello my friend", "今天的月亮 ", "shining so ", "bright 好美"),
                split("我们一起唱 Hello my friend 今天的月亮 shining so bright 好美", false));
    }

    @Test
    public void loneShortLastWordJoinsThePreviousLineUnlessAllowed() {
        String lyric = "我们一起唱 Hello my friend 今天的月亮 shining so bright 美";
        assertEquals(Arrays.asList("我们一起唱 Hello my", "friend 今天的月亮 ", "shining so bright 美"),
                split(lyric, false));
        assertEquals(Arrays.asList("我们一起唱 Hello my", "friend 今天的月亮 ", "shining so bright ", "美"),
                split(lyric, true));
    }

    @Test
    public void aWordWiderThanTheLineTargetStartsTheFirstLineAndIsCutToTheLimit() {
        // 750 px aims at 375 px lines: the 450 px first word opens line one instead of a blank line.
        assertEquals(Arrays.asList("Extraordinarily", "so bright"), split("Extraordinarily so bright", false));
        // 34 letters are 1020 px: cut to the 20 that fit the 600 px limit, though 34 < 600.
        assertEquals(Arrays.asList("Supercalifragilistic", "好"), split("Supercalifragilisticexpialidocious 好", false));
    }
}
