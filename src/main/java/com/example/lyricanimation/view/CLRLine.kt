/*
 * Lays out one lyric as a block of lines made of randomly sized word chunks, each line centered,
 * and draws the block on a Canvas. Construction reads the shared companion settings, wraps the
 * text into lines and has initLine group each line's tokens into CLRWord chunks with a baseline
 * and a leading. initLine also appends each chunk's outline to one Path. draw renders the chunks
 * at a progress rate, drawCompleted renders them at rate 0, and drawCompletedOptimize draws only
 * the Path. setLyricOffset only affects lines built after it is called.
 */
package com.example.lyricanimation.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.text.TextPaint
import com.ralroza.lyricmusic.common.LyricLeftRightCastSize
import com.ralroza.lyricmusic.common.LyricOffsetType
import com.ralroza.lyricmusic.view.lyric.LyricUtils
import com.ralroza.lyricmusic.view.lyric.cast.CLRWord
import kotlin.math.abs
import kotlin.random.Random

class CLRLine(text: String, paint: Paint, private val dy: Float, center: PointF) {
    private val centerPoint: PointF
    private val lyricText: String
    private val textPaint: TextPaint
    private var color = Color.WHITE
    private var firstLineWidth = 0f //第一行的歌词长度
    private val wordList = ArrayList<CLRWord>()
    private var lineMaxLength = 691.2f  //歌词波动最大长度
    private var lineSpace = 10 //歌词行间距
    private var wordArrList = ArrayList<ArrayList<String>>()
    var lineHeight = 0 //行高
    var totalHeight = 0 //总高
    private val completeLinePath = Path()

    /**
     * 初始化歌词
     */
    private fun initLine(wordArray: ArrayList<String>, lineIndex: Int) {
        var lastStartX = 0f
        var startBaseLine = 0f
        // wordLen marks where this line's chunks begin in wordList, so the loop at the end sets
        // the baseline and leading only for them.
        val wordLen = wordList.size
        var dataLen = wordArray.size
        var checkLen = 0//两字一组的字组个数
        if (dataLen > 4) {
            // Tokens are grouped in ones and twos in shuffled order. Example: 7 tokens with
            // nextInt(3) = 2 give 3 singles and 2 pairs, so sortList is a shuffle of [1,1,1,2,2],
            // which sums to 7. Lines of four or fewer tokens keep each token alone.
            checkLen = Random.nextInt(dataLen / 2)
            dataLen -= 2 * checkLen
        }
        checkLen += dataLen
        val checkIntList = ArrayList<Int>()
        val sortList = ArrayList<Int>()
        for (k in 0 until checkLen) {
            if (k < dataLen) {
                checkIntList.add(1)
            } else {
                checkIntList.add(2)
            }
        }
        sortList.addAll(checkIntList.shuffled())
        var wordSplitIndex = 0
        val sizes = sortList.size
        for (i in 0 until sizes) {
            val wordSplit = sortList[i]
            var word = ""
            for (j in wordSplitIndex until wordSplitIndex + wordSplit) {
                word += wordArray[j]
            }
            wordSplitIndex += wordSplit
            // The size is picked at random from W_SIZES. abs keeps the index valid, because the
            // remainder of a negative Int is negative.
            val clrWord = CLRWord(word, CLRWord.W_SIZES[abs(Random.nextInt() % CLRWord.W_SIZES.size)], color, textPaint)
            // Each rect is shifted right by the width of the chunks before it on this line, so
            // after the loop lastStartX holds the width of the whole line.
            clrWord.mRect.offset(lastStartX, 0f)
            lastStartX += clrWord.mRect.width()
            wordList.add(clrWord)
        }
        // This is the left edge shared by the line's chunks, chosen to center the line on
        // centerPoint.x plus half of sMarginLeft. The halving is integer division, so a margin of
        // 5 adds 2.
        lastStartX = centerPoint.x - lastStartX / 2 + sMarginLeft / 2
        startBaseLine = centerPoint.y + dy - ((wordArrList.size - 1) * lineHeight / 2f).toInt()
        for (i in wordLen until wordList.size) {
            val word = wordList[i]
            word.mBaseline = (lineHeight + lineSpace) * lineIndex + startBaseLine
            word.mLeading = lastStartX
            word.addPathTo(completeLinePath)
        }
    }

    /**
     * 结束歌词
     */
    fun stop() {
        // Only the chunk list is cleared. completeLinePath keeps its outlines, so
        // drawCompletedOptimize still draws the line after stop.
        wordList.clear()
    }


    /**
     * 按进度逐个绘制歌词块,有阴影画笔时先绘制偏移的阴影
     */
    fun draw(canvas: Canvas, rate: Float, paint: Paint, shadowPaint: Paint?) {
        canvas.save()
        val size = wordList.size
        for (i in 0 until size) {
            val word = wordList[i]
            // Each save is paired with a restore, so the per-chunk translations never add up. The
            // shadow is drawn 2 pixels right and down before the chunk, so it sits underneath.
            if (shadowPaint != null) {
                canvas.save()
                canvas.translate(word.mLeading + 2, word.mBaseline + 2)
                word.draw(canvas, rate, shadowPaint)
                canvas.restore()
            }
            canvas.save()
            canvas.translate(word.mLeading, word.mBaseline)
            word.draw(canvas, rate, paint)
            canvas.restore()
        }
        canvas.restore()
    }

    /**
     * This block runs after the property initializers above, so wordList and completeLinePath
     * already exist. lineHeight and wordArrList must be set before the loop, because initLine
     * reads both.
     */
    init {
        textPaint = TextPaint()
        this.lyricText = text
        this.centerPoint = PointF(center.x, center.y)

        lineMaxLength = if (maxLength > 0f) maxLength else LyricLeftRightCastSize.getMaxLength()
        // W_SIZES is shared by every CLRWord and is overwritten by each new line. Index 4 sets the
        // base text size, so the table needs at least five entries.
        CLRWord.W_SIZES = LyricLeftRightCastSize.getWSize()
        textPaint.apply {
            textSize = CLRWord.W_SIZES[4]
            // Inside apply, color refers to textPaint. The color field that initLine passes to the
            // chunks stays white.
            color = paint.color
            style = paint.style
            typeface = paint.typeface
        }
        wordArrList = LyricUtils.splitLyricToMultiline(text, lineMaxLength, textPaint)
        lineHeight = LyricUtils.measureHeight(text, textPaint)
        totalHeight = lineHeight * wordArrList.size + lineSpace * (wordArrList.size - 1)
        val sizes = wordArrList.size
        for (i in 0 until sizes) {
            val arrayList = wordArrList[i]
            if (arrayList.size > 0) {
                // A leading blank token is dropped. A line that is then empty still reaches
                // initLine and adds no chunks.
                if (arrayList.first().trim() == "") {
                    arrayList.removeFirst()
                }
                initLine(arrayList, i)
            }
        }
    }

    fun drawCompleted(canvas: Canvas, paint: Paint, shadowPaint: Paint?) {
        canvas.save()
        val size = wordList.size
        for (i in 0 until size) {
            val word = wordList[i]
            if (shadowPaint != null) {
                canvas.save()
                canvas.translate(word.mLeading + 2, word.mBaseline + 2)
                word.draw(canvas, 0f, shadowPaint)
                canvas.restore()
            }
            canvas.save()
            canvas.translate(word.mLeading, word.mBaseline)
            word.draw(canvas, 0f, paint)
            canvas.restore()

        }
        canvas.restore()
    }

    fun drawCompletedOptimize(canvas: Canvas, paint: Paint, shadowPaint: Paint?) {
        // Draws the collected outline in one call, with the same 2-pixel shadow offset as the
        // per-chunk methods.
        if (shadowPaint != null) {
            canvas.apply {
                save()
                translate(2f, 2f)
                drawPath(completeLinePath, shadowPaint)
                restore()
            }
        }
        canvas.drawPath(completeLinePath, paint)
    }

    companion object {
        /**
         * A value of 0 makes init fall back to LyricLeftRightCastSize.getMaxLength().
         */
        private var maxLength = 0f
        var sMarginLeft = 0

        fun setLyricOffset(lyricOffsetType: LyricOffsetType) {
            // Any type other than NONE, DOWN and RIGHT leaves both values unchanged.
            when (lyricOffsetType) {
                LyricOffsetType.NONE, LyricOffsetType.DOWN -> {
                    sMarginLeft = 0;
                    maxLength = LyricLeftRightCastSize.getMaxLength()
                }
                LyricOffsetType.RIGHT -> {
                    sMarginLeft = LyricLeftRightCastSize.getOffsetRightDistance()
                    maxLength = LyricLeftRightCastSize.getOffsetRightMaxLength()
                }
                else -> {}
            }
        }
    }
}
