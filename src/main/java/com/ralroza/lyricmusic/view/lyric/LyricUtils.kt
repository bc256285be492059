/*
 * Text helpers for lyric views: a regex tokenizer, a width-based line wrapper built on it, paint
 * measurements, a shadow toggle and float-to-int colour packing. splitLyricToMultiline measures
 * with the caller's paint and splits the lyric into tokens with splitString. It then groups the
 * tokens into lines near an even share of the total width and returns each line as its token list,
 * which arrToString joins. All members are companion functions, and the only state they share is
 * the compiled pattern.
 */
package com.ralroza.lyricmusic.view.lyric

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import androidx.annotation.ColorInt
import timber.log.Timber
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.floor

class LyricUtils {
    companion object {

        /**
         * 正则匹配语言，拆分
         */
        private const val LANGUAGE_REGEX =
            "([\\u4E00-\\u9FFF\\u3041-\\u3093\\u30A1-\\u30F6\\u4E00-\\u9FA0\\uac00-\\uD7A3\\u3100-\\u312F]|[\\u2F00-\\u2FDF]|[\\u0F00-\\u0FFF]|[\\u1800-\\u18AF]|[\\u18B0-\\u18FF]|[\\u0430-\\u044f\\u0410-\\u042F\\u0451\\u0401])|([a-zA-Z]+['\\u2019remlsSd]*|[\\p{P}\\d]+|\\s+)|[\\u3400-\\u4dbF]|[\\u20000-\\u2A6dF]|[\\u2A700-\\u2B73F]|[\\u2B740-\\u2B81F]|[\\u2B820-\\u2CEAF]|[\\uF900-\\uFAFF]|[\\u2F800-\\u2FA1F]|[\\u2F00-\\u2FA1F]|[\\u2E80-\\u2EFF]|[\\u31C0-\\u31EF]|[\\u2FF0-\\u2FFF]"


        /**
         * 测量语言的样品
         */
        private const val SAMPLE_STRING =
            "abcdefghijklmnopqrstopqrstABCDEFGHIJKLMNOPQRSTUVWXYZ测试"
        private val pattern: Pattern =
            Pattern.compile(LANGUAGE_REGEX)

        /**
         * 歌词文字换行
         */
        fun splitLyricToMultiline(
            lyric: String,
            maxLength: Float,
            paint: TextPaint
        ): ArrayList<ArrayList<String>> {
            return splitLyricToMultiline(lyric, maxLength, false, paint)
        }

        /**
         * 歌词文字换行
         * allowSingleWord 是否允许单独一个字一行
         */
        fun splitLyricToMultiline(
            lyric: String,
            maxLength: Float,
            allowSingleWord: Boolean,
            paint: TextPaint
        ): ArrayList<ArrayList<String>> {
            // The line count is floor(width / maxLength) + 1, so a width exactly equal to
            // maxLength already gives two lines; a width of 2000 with maxLength 800 gives 3 lines
            // and a target of floor(2000 / 3) = 666 per line.
            val lyricWidth = lineWidth(lyric, paint)
            val truck =
                floor(lyricWidth / maxLength).toInt() + 1
            val multiline = ArrayList<ArrayList<String>>()
            val lyricArr = splitString(lyric)

            if (truck > 1) {
                // 拆分成多个行
                var average = floor(lyricWidth / truck)
                if (maxLength < average) {
                    average = maxLength
                }

                var line = ArrayList<String>()
                var currentLineLength = 0

                lyricArr.forEachIndexed { index, s ->
                    var str = s
                    // A token wider than the target is cut down to a prefix that fits maxLength,
                    // not the target, so it can still be wider than the target.
                    var limitW = lineWidth(str, paint).toInt()
                    if (limitW > average) {
                        str = limitWidth(str, maxLength, paint)
                        limitW = lineWidth(str, paint).toInt()
                    }
                    // Widths are summed as truncated integers, and a line is closed only when it
                    // already holds a token, so a line's first token always stays even if it is
                    // wider than the target.
                    if (line.isNotEmpty() && currentLineLength + limitW > average) {
                        multiline.add(line)
                        line = ArrayList()
                        currentLineLength = 0
                    }

                    line.add(str)
                    currentLineLength += limitW
                    if (index == lyricArr.size - 1) {
                        multiline.add(line)
                    }

                }
                /*
                    判断最后一行是否只有1个长度
                    如果只有 1个长度就塞回到上一行
                 */
                if (!allowSingleWord) {
                    if (multiline.size > 1) {
                        val lastLineStrArr = multiline.last()
                        if (lastLineStrArr.size == 1) {
                            val lastLineStr = lastLineStrArr[0]
                            val limitWW = lineWidth(lastLineStr, paint)
                            // A lone last token narrower than the measured sample text is moved
                            // onto the previous line, which may then exceed the target.
                            val testLimitLength = lineWidth("测试", paint)
                            if (limitWW < testLimitLength) {
                                val removeLastLine = multiline.removeLast()
                                multiline.last().add(removeLastLine[0])
                            }
                        }
                    }
                }
            } else {
                // Text that fits on one line becomes a single line of all its tokens; an empty
                // lyric yields one empty line.
                multiline.add(ArrayList(lyricArr.toList()))
            }
            return multiline
        }

        /**
         * 限制字的宽度
         */
        private fun limitWidth(input: String, maxWidth: Float, paint: TextPaint): String {
            if (lineWidth(input, paint) <= maxWidth) {
                return input
            }
            val trimmed = StringBuilder()
            var w = 0f
            // Widths are summed character by character, which can differ from measuring the whole
            // string; if even the first character is too wide, the result is empty.
            for (i in input.indices) {
                val c: Char = input[i]
                w += paint.measureText(c.toString())
                if (w <= maxWidth) {
                    trimmed.append(c)
                } else {
                    break
                }
            }
            return trimmed.toString()
        }

        /**
         * Array -> String
         */
        fun arrToString(arrString: ArrayList<String>): String {
            var content = ""
            for (i in arrString.indices) {
                val s = arrString[i]
                // Only a blank first token is dropped, so a wrapped line does not begin with
                // whitespace; blanks inside the line are kept.
                if (i == 0 && s.trim() == "") {
                    continue
                }
                content += s
            }
            Timber.d("arrToString -> $content")
            return content
        }

        /**
         * 测量高度
         */
        fun measureHeight(lyric: String, paint: Paint): Int {
            val rect = Rect()
            paint.getTextBounds(lyric, 0, lyric.length, rect)
            return rect.height()
        }

        /**
         * 以中文，日文，韩文和英文拆分歌词
         */
        fun splitString(inputString: String): Array<String> {
            // Tokens are single characters from the listed script ranges, or whole runs of ASCII
            // letters, of punctuation and digits, or of whitespace; characters that match none of
            // the alternatives are dropped, not returned.
            val matcher: Matcher = this.pattern.matcher(inputString)
            val result: MutableList<String> = ArrayList()
            while (matcher.find()) {
                result.add(matcher.group())
            }
            return result.toTypedArray()
        }

        /**
         * 单行高度
         */
        fun lineHeight(paint: TextPaint): Float {
            val rect = Rect()
            // Measures a fixed sample so the height does not depend on which glyphs the lyric
            // contains.
            paint.getTextBounds(SAMPLE_STRING, 0, SAMPLE_STRING.length, rect)
            return rect.height().toFloat()
        }

        /**
         * 歌词高度
         */
        fun faceHeight(paint: TextPaint, lineNumber: Int, lineSpace: Float): Float {
            // For example, a line height of 40, 3 lines and spacing 10 give 2 * 10 + 3 * 40 = 140.
            return (lineNumber - 1) * lineSpace + (lineHeight(paint) * lineNumber)
        }

        /**
         * 歌词宽度
         */
        fun lineWidth(text: String, paint: TextPaint): Float {
            return paint.measureText(text)
        }

        // 是否加阴影
        fun setShadow(hasShadow: Boolean, paint: Paint) {
            if (!hasShadow) {
                paint.clearShadowLayer()
            } else {
                // Draws a shadow of radius 1, offset one pixel right and down, in black at alpha
                // 0x80.
                paint.setShadowLayer(1f, 1f, 1f, Color.argb(0x80, 0x00, 0x00, 0x00))
            }
        }

        @ColorInt
        fun applyAlpha(
            alpha: Float,
            @ColorInt color: Int
        ): Int {
            var alphaF = alpha
            var alphaInt = 255
            // Scales alpha from 0..1 to 0..255 with rounding, puts it in the top byte and keeps
            // color's RGB; 0.5 gives 128, so 0x00FF00 becomes 0x8000FF00.
            alphaF = alphaF * alphaInt + 0.5.toFloat()
            alphaInt = alphaF.toInt().shl(24)
            var colorInt = 0x00FFFFFF
            colorInt = colorInt and color

            return alphaInt or colorInt
        }

        @ColorInt
        fun argb(
            alpha: Float,
            red: Float,
            green: Float,
            blue: Float
        ): Int {
            var alphaF = alpha
            var redF = red
            var greenF = green
            var blueF = blue
            var alphaInt = 255
            var redInt = 255
            var greenInt = 255
            var blueInt = 255
            alphaF = alphaF * alphaInt
            redF = redF * redInt
            greenF = greenF * greenInt
            blueF = blueF * blueInt
            // Each channel is scaled to 0..255, rounded and shifted into place, so (1, 1, 0, 0)
            // gives 0xFFFF0000.
            alphaInt = (alphaF + 0.5f).toInt().shl(24)
            redInt = (redF + 0.5f).toInt().shl(16)
            greenInt = (greenF + 0.5f).toInt().shl(8)
            blueInt = (blueF + 0.5f).toInt()
            return alphaInt or redInt or greenInt or blueInt
        }
        fun getShadowColor(): Int {
            return Color.BLACK
        }
    }
}
