/*
 * Draws one lyric phrase as an animated overlay. The text is wrapped into lines, slides in from
 * the right and fades in. A square outline spins to its left, three small squares pulse at the
 * lower right, and six flag bitmaps drift outward from the first line. setLyric clears the old
 * state, measures the lines and places every rectangle from the view's current width and height,
 * then starts two animators. Both animators report to onAnimationUpdate, which writes the fields
 * that onDraw reads. The wrap width and the top and left margins live in the companion object, so
 * every instance shares them.
 */
package com.ralroza.lyricmusic.view.lyric

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.LyricOffsetType
import com.ralroza.lyricmusic.common.LyricSlideSize
import com.ralroza.lyricmusic.manager.LyricFontManager
import kotlin.random.Random

class LyricSlideView : View, ValueAnimator.AnimatorUpdateListener {

    /**
     * Starts at -1 so that the first setFontIdx call with any real index applies a typeface.
     */
    private var fontIdx: Int = -1
    private var fontColor: Int = sFontColor
    private var fontSize: Float = sFontSize
    private var lineSpace: Float = sLineSpace
    private lateinit var textPaint: TextPaint
    private lateinit var shadowPaint: TextPaint
    private lateinit var flagPaint: Paint
    /**
     * lines and linesRect are filled together and stay index-aligned: linesRect[i] is the box of
     * lines[i].
     */
    private var lines: MutableList<String> = mutableListOf()
    private var linesRect: MutableList<RectF> = mutableListOf()
    private var leftCubeRect: RectF = RectF()
    private var rightCubeRect1: RectF = RectF()
    private var rightCubeRect2: RectF = RectF()
    private var rightCubeRect3: RectF = RectF()
    /**
     * Centres of the three small right-hand squares. Each updateRightCubes pass rebuilds
     * rightCubeRect1..3 around these centres.
     */
    private var rightCubePoint1 = PointF()
    private var rightCubePoint2 = PointF()
    private var rightCubePoint3 = PointF()
    private var cubeAnimator: ValueAnimator? = null
    private var textAnimator: ValueAnimator? = null
    private var leftCubePadding: Float = sLeftPadding
    private var leftCubeRotateDegree = 0f

    private var textHeight: Float = 0f
    private var textXOffset: Float = 0f
    /**
     * Shared by the text and, through textPaint, by the cube outlines drawn after it, so
     * everything fades in together.
     */
    private var drawAlpha: Int = 0

    private var flagBitmap: Bitmap? = null
    private var flagsPoint = mutableListOf<PointF>()
    private var flagsDx = mutableListOf<Float>()
    private var flagsDuration = mutableListOf<Int>()

    /**
     * When true, onDraw draws nothing. stop() sets it and setLyric clears it once the new
     * animators are running.
     */
    private var clearFlag = false
    private var mShadowFlag = false

    /**
     * Runs before the constructor bodies, so fontSize is set before init() builds the paints. It
     * also resets the shared limitWidth when no setLyricOffset margins are in effect.
     */
    init {
        fontSize = LyricSlideSize.getFontSize()
        if (sMarginTop == 0 && sMarginLeft == 0)
            limitWidth = LyricSlideSize.getLimitWidth()
        fontIdx = -1
    }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * If the font manager returns no typeface, fontIdx still changes but both paints keep their
     * old face, so a later call with the same index does nothing.
     */
    fun setFontIdx(idx: Int){
        if (idx != fontIdx) {
            fontIdx = idx
            val tFont = LyricFontManager.getTypeface(idx)
            tFont?.let {
                textPaint.typeface = it
                shadowPaint.typeface = it
            }
        }
    }

    private fun setFontColor(color : Int){
        fontColor = color
        // Setting color also replaces textPaint's alpha. drawText writes drawAlpha back on every
        // frame.
        textPaint.color = fontColor
        flagPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        flagPaint.alpha = sFlagAlpha
    }
    
    fun setColorIdx(idx: Int){
        // Index 2 selects white; every other index, including negative ones, selects black.
        val tColor = if (idx == 2) Color.WHITE else Color.BLACK
        setFontColor(tColor)
    }

    fun setShadow(shadow : Boolean){
        mShadowFlag = shadow
    }


    /**
     * The animators are cancelled but kept, so drawLeftCube's null check still passes. clearFlag
     * is what stops the drawing.
     */
    fun stop(){
        cubeAnimator?.cancel()
        textAnimator?.cancel()
        lines.clear()
        linesRect.clear()
        flagsDuration.clear()
        flagsPoint.clear()
        flagsDx.clear()
        clearFlag = true
        postInvalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cubeAnimator?.resume()
        textAnimator?.resume()
    }

    override fun onDetachedFromWindow() {
        cubeAnimator?.pause()
        textAnimator?.pause()
        super.onDetachedFromWindow()
    }

    /**
     * stop() must run first, because invalidateTextPaintAndMeasurements appends to lines,
     * linesRect and the flag lists rather than replacing them.
     */
    fun setLyric(content: String){
        stop()
        invalidateTextPaintAndMeasurements(content)

        // One cycle runs every 3000 ms from 360 down to 0 and repeats forever. This value drives
        // the left cube's rotation, the pulse of the right squares and the flag travel time.
        cubeAnimator = ValueAnimator.ofFloat(360f, 0f)
        cubeAnimator?.let {
            it.repeatCount = ValueAnimator.INFINITE
            it.repeatMode = ValueAnimator.RESTART
            it.duration = 3000
            it.interpolator = LinearInterpolator()
            it.addUpdateListener(this)
            it.start()
        }

        // Runs once in 375 ms, from fontSize*3 down to 0. For example, at fontSize 50 the text
        // starts 150 px right of its resting place.
        textAnimator = ValueAnimator.ofFloat(textXOffset, 0f)
        textAnimator?.let {
            it.repeatCount = 0
            it.duration = 375
            it.interpolator = AccelerateDecelerateInterpolator()
            it.addUpdateListener(this)
            it.start()
        }
        clearFlag = false
    }

    /**
     * Only the two listed vendors shrink the cube, and only for multi-line lyrics. For example, a
     * 400 px block becomes 280 and is then capped at 210 for the first vendor. For the second
     * vendor it becomes 280 and is capped at 126.
     */
    private fun getCubeHeight(textTotalHeight: Float): Float{
        var cubeHeight = textTotalHeight
        if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
            if (lines.size > 1){
                cubeHeight *= 0.7f
                if (cubeHeight > 210.0f){
                    cubeHeight = 210.0f
                }
            }
        } else if (ConstData.getVendor() == ConstData.Vendor.HUAXV) {
            if (lines.size > 1) {
                cubeHeight *= 0.7f
                if (cubeHeight > 126.0f){
                    cubeHeight = 126.0f
                }
            }
        }
        return cubeHeight
    }

    /**
     * setup unit related to text
     */
    private fun invalidateTextPaintAndMeasurements(lyric: String) {
        val lyricList = LyricUtils.splitLyricToMultiline(lyric, limitWidth, textPaint)
        textHeight = textPaint.fontMetrics.run { descent - ascent }
        lyricList.forEach {
            lines.add(LyricUtils.arrToString(it))
            linesRect.add(RectF())
        }
        textXOffset = fontSize * 3
        // Centres the block vertically. For example, with a height of 400, two lines of 60 and a
        // lineSpace of 10, the block is 130 tall and starts at 135.
        var lineStartY = (height - (lines.size * textHeight + (lines.size - 1) * lineSpace)) / 2
        val lyricTotalHeight = lines.size * textHeight + (lines.size - 1) * lineSpace
        // With a top margin, the block starts at the margin if it fits below it, otherwise it sits
        // flush with the bottom, then moves up 10 px. With a margin of 100 in the example above,
        // 270 > 100, so it starts at 90.
        if (sMarginTop > 0)
            if (lyricTotalHeight < height){
                lineStartY = if (height - lyricTotalHeight > sMarginTop){
                    sMarginTop.toFloat()
                } else{
                    height - lyricTotalHeight
                }
                lineStartY -= 10.0f
            }
        val firstLineWidth = textPaint.measureText(lines[0])
        var longestLineWidth = 0f
        for (i in 0 until lines.size){
            val lineWidth = textPaint.measureText(lines[i])

            if (lineWidth > longestLineWidth)
                longestLineWidth = lineWidth

            val rect = linesRect[i]
            // Every line shares the left edge of the centred first line, so the lines are
            // left-aligned. For example, with a width of 1000, a first line of 600 and sMarginLeft
            // 300, left = 350.
            rect.left = (width - firstLineWidth + sMarginLeft) / 2
            rect.right = rect.left + lineWidth
            rect.top = lineStartY + i * (textHeight + lineSpace)
            rect.bottom = rect.top + textHeight
        }

        var cubeHeight = getCubeHeight(lyricTotalHeight)
        var cubeTopY = (height - cubeHeight) / 2
        if (sMarginTop > 0)
            cubeTopY = lineStartY + (lyricTotalHeight - cubeHeight) / 2
        // The cube sits left of the text, with sides equal to cubeHeight and a gap of
        // leftCubePadding.
        val leftMaxX = linesRect[0].left
        leftCubeRect.left = leftMaxX - cubeHeight - leftCubePadding
        leftCubeRect.top = cubeTopY
        leftCubeRect.right = leftCubeRect.left + cubeHeight
        leftCubeRect.bottom = leftCubeRect.top + cubeHeight


        val smCubeHeight = leftCubeRect.width() * 2 / 5 // 左边正方体边长的 2/5 为小正方体边长
        // For a 100 px left cube, the small square is 40 px and this offset is about 13.3 px.
        val smCubeWidthOffset = smCubeHeight / 3
        // 获取歌词最下点
        var lyricBottomY = 0f
        for (i in 0 until lines.size) {
            lyricBottomY = if (lyricBottomY > linesRect[i].bottom)
                lyricBottomY
            else linesRect[i].bottom
        }
        // Aligns the small squares' centres half a square above the baseline of the lowest line.
        val baseY = lyricBottomY - (smCubeHeight / 2 + (textHeight - fontSize))
        // The squares start just past the right end of the longest line, not of the last line.
        val baseX = linesRect[0].left + longestLineWidth

        rightCubePoint1.x = baseX + smCubeHeight + smCubeWidthOffset
        rightCubePoint1.y = baseY
        rightCubePoint2.x = baseX + smCubeWidthOffset / 2 + (smCubeHeight + smCubeWidthOffset) / 2
        rightCubePoint2.y = baseY
        rightCubePoint3.x = linesRect[0].left + longestLineWidth + smCubeWidthOffset / 2 + smCubeHeight + (smCubeHeight + smCubeWidthOffset) / 2
        rightCubePoint3.y = baseY

        flagBitmap?.let {
            var flagBaseX = linesRect[0].centerX()
            var flagBaseY = linesRect[0].top
            var dx = Random.nextInt(50) + 100
            var offset = 0
            var flagOffset = it.height
            // Six flags alternate sides. Odd indices start dx right of the first line's centre and
            // fill the thirds top to bottom (i=1, 3, 5 map to thirds 0, 1, 2). Even indices start
            // dx left and fill them bottom to top (i=0, 2, 4 map to thirds 2, 1, 0). Each flag is
            // centred vertically in its third.
            for (i in 0..5) {
                val point = PointF()
                if (i % 2 != 0) {
                    point.x = flagBaseX + dx
                    point.y = flagBaseY + i / 2 * (lyricTotalHeight/3) + (lyricTotalHeight/3 - flagOffset)/2
                } else {
                    point.x = flagBaseX - dx
                    point.y = flagBaseY + ( 2 - i / 2) * (lyricTotalHeight/3) + (lyricTotalHeight/3 - flagOffset)/2
                }
                flagsPoint.add(point)
                flagsDuration.add(offset)
                flagsDx.add(0f)
                // Start delays are cumulative. Each flag waits 0 to 149 ms longer than the
                // previous one before it moves.
                offset += Random.nextInt(150)
            }
        }
    }

    companion object {
        /**
         * Mutable and shared across instances. setLyricOffset and the init block change it, and
         * the next setLyric wraps text with it.
         */
        private var limitWidth: Float = 768.0f
        private const val sFontSize = 50.0f
        private const val sFontColor = Color.WHITE
        private const val sFlagAlpha = 200
        private const val sLineSpace = 10.0f
        private const val sRightDegree = 45f    // 右边正方体角度
        private const val sLeftPadding = 0.0f
        private var sMarginTop = 0
        private var sMarginLeft = 0
        private const val sStrokeWidth = 4.0f

        /**
         * Changes only the shared margins and wrap width. Views pick them up on their next
         * setLyric, because layout is computed there.
         */
        fun setLyricOffset(type: LyricOffsetType){
            when(type){
                LyricOffsetType.NONE -> {
                    sMarginTop = 0
                    sMarginLeft = 0
                    limitWidth = LyricSlideSize.getLimitWidth()
                }
                LyricOffsetType.RIGHT -> {
                    sMarginLeft = 300
                    sMarginTop = 0
                    limitWidth = LyricSlideSize.getOffsetLimitWidth()
                }
                LyricOffsetType.DOWN -> {
                    sMarginTop = LyricSlideSize.getOffsetDown()
                    sMarginLeft = 0
                    limitWidth = LyricSlideSize.getOffsetLimitWidth()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Both animators call onAnimationUpdate, so each update method uses when to act only for its
     * own animator.
     */
    private fun updateLeftCube(animation: ValueAnimator){
        when (animation){
            cubeAnimator -> {
                // 左边正方体
                leftCubeRotateDegree = animation.animatedValue as Float
            }
        }
    }

    private fun updateRightCubes(animation: ValueAnimator){
        when(animation) {
            cubeAnimator -> {
                // 右边正方体
                if (leftCubeRotateDegree < 180f || animation.totalDuration >= 3000.toLong())
                    return

                val sqSize = leftCubeRect.width() * 2 / 5
                var degree = leftCubeRotateDegree
                // Folds the angle into 0..90: 360→0, 270→90, 180→0. So the squares grow from
                // nothing to full size and shrink again. For example, 225 gives 45 and a factor of
                // 0.5.
                degree = if (degree < 270f) degree - 180f else 360f - degree
                val factor = degree / 90f

                val bigHalf = sqSize * factor / 2
                // rightCubeRect2 and rightCubeRect3 are one third the size of rightCubeRect1 at
                // the same factor.
                val smHalf = sqSize / 3 * factor / 2

                rightCubeRect1.top = rightCubePoint1.y - bigHalf
                rightCubeRect1.bottom = rightCubePoint1.y + bigHalf
                rightCubeRect1.left = rightCubePoint1.x - bigHalf
                rightCubeRect1.right = rightCubePoint1.x + bigHalf

                rightCubeRect2.top = rightCubePoint2.y - smHalf
                rightCubeRect2.bottom = rightCubePoint2.y + smHalf
                rightCubeRect2.left = rightCubePoint2.x - smHalf
                rightCubeRect2.right = rightCubePoint2.x + smHalf

                rightCubeRect3.top = rightCubePoint3.y - smHalf
                rightCubeRect3.bottom = rightCubePoint3.y + smHalf
                rightCubeRect3.left = rightCubePoint3.x - smHalf
                rightCubeRect3.right = rightCubePoint3.x + smHalf
            }
        }
    }

    private fun updateText(animation: ValueAnimator){
        when(animation) {
            textAnimator -> {
                // 字体左移
                textXOffset = animation.animatedValue as Float
                // Alpha rises linearly as the offset shrinks. At fontSize 50, an offset of 75
                // gives n = 75 and an alpha of 127.
                var n = fontSize * 3 - textXOffset
                drawAlpha = (255 * n / (fontSize * 3)).toInt()
            }
        }
    }

    private fun updateFlags(animation: ValueAnimator){
        when(animation){
            cubeAnimator -> {
                // 更新flag位置
                val curTime = animation.currentPlayTime
                // Flags move at half the view width per 300 ms. A 1000 px view gives about 1.67 px
                // per ms.
                var speed = width / 2f / 300f
                for (i in 0 until flagsPoint.size){
                    // currentPlayTime restarts each cycle, so each flag jumps back to its start
                    // when the cube animator repeats.
                    if (curTime > flagsDuration[i]) {
                        flagsDx[i] = (curTime - flagsDuration[i]) * speed
                    }
                }
            }
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        updateLeftCube(animation)
        updateText(animation)
        updateRightCubes(animation)
        updateFlags(animation)

        // postInvalidate is used so the redraw request does not depend on which thread delivers
        // the update.
        postInvalidate()
    }

    /**
     * setup paints and flag bitmap
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        textPaint = TextPaint().apply {
            color = fontColor
            textSize = fontSize
        }

        shadowPaint = TextPaint().apply {
            color = LyricUtils.getShadowColor()
            textSize = fontSize
        }

        flagPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            colorFilter = PorterDuffColorFilter(fontColor, PorterDuff.Mode.MULTIPLY)
            alpha = sFlagAlpha
        }

        // If decoding yields null, no flag positions are created and drawFlag returns early.
        flagBitmap = BitmapFactory.decodeResource(resources, R.drawable.slid_flag)

    }

    private fun drawLeftCube(canvas: Canvas){
        if (cubeAnimator == null)
            return

        // 左边正方体
        canvas.save()
        // The angle falls over time, so the square turns counter-clockwise about its own centre.
        canvas.rotate(leftCubeRotateDegree, leftCubeRect.centerX(), leftCubeRect.centerY())
        if (mShadowFlag) {
            shadowPaint.style = Paint.Style.STROKE
            shadowPaint.strokeWidth = sStrokeWidth
            // The shadow is the same outline offset 2 px down and right, drawn first so the main
            // outline covers it.
            canvas.drawRect(
                leftCubeRect.left + 2,
                leftCubeRect.top + 2,
                leftCubeRect.right + 2,
                leftCubeRect.bottom + 2,
                shadowPaint
            )
        }

        // Leaves textPaint in STROKE. drawText resets it to FILL on the next frame before drawing
        // the text.
        textPaint.style = Paint.Style.STROKE
        textPaint.strokeWidth = sStrokeWidth
        canvas.drawRect(leftCubeRect, textPaint)
        canvas.restore()
    }

    private fun drawRightCubes(canvas: Canvas){
        val cubeAnimator = cubeAnimator ?: return

        // Mirrors updateRightCubes' gate. The squares show only while the animator repeats
        // infinitely and the angle is at least 180, which is the first half of each cycle.
        if (leftCubeRotateDegree < 180f || cubeAnimator.totalDuration != -1.toLong())
            return

        canvas.save()
        // All three squares are rotated 45° about the big square's centre, so they appear as
        // diamonds.
        canvas.rotate(sRightDegree, rightCubePoint1.x, rightCubePoint1.y)
        if (mShadowFlag) {
            // 右边小正方体
            shadowPaint.style = Paint.Style.FILL
            canvas.drawRect(
                rightCubeRect3.left + 2,
                rightCubeRect3.top + 2,
                rightCubeRect3.right + 2,
                rightCubeRect3.bottom + 2,
                shadowPaint
            )

            shadowPaint.style = Paint.Style.STROKE
            canvas.drawRect(
                rightCubeRect1.left + 2,
                rightCubeRect1.top + 2,
                rightCubeRect1.right + 2,
                rightCubeRect1.bottom + 2,
                shadowPaint
            )
            canvas.drawRect(
                rightCubeRect2.left + 2,
                rightCubeRect2.top + 2,
                rightCubeRect2.right + 2,
                rightCubeRect2.bottom + 2,
                shadowPaint
            )
        }

        // 右边小正方体
        textPaint.style = Paint.Style.FILL
        // rightCubeRect3 is drawn filled; the other two are drawn as outlines.
        canvas.drawRect(rightCubeRect3, textPaint)

        textPaint.style = Paint.Style.STROKE
        canvas.drawRect(rightCubeRect1, textPaint)
        canvas.drawRect(rightCubeRect2, textPaint)

        canvas.restore()
    }

    private fun drawText(canvas: Canvas){
        for (i in 0 until lines.size) {
            if (mShadowFlag) {
                shadowPaint.style = Paint.Style.FILL
                shadowPaint.alpha = drawAlpha
                canvas.drawText(
                    lines[i],
                    linesRect[i].left + textXOffset + 2,
                    linesRect[i].bottom - (textHeight - fontSize) + 2,
                    shadowPaint
                )
            }
            textPaint.style = Paint.Style.FILL
            textPaint.alpha = drawAlpha
            canvas.drawText(
                lines[i],
                linesRect[i].left + textXOffset,
                linesRect[i].bottom - (textHeight - fontSize),
                textPaint
            )
        }
    }

    private fun drawFlag(canvas: Canvas){
        if (flagBitmap == null)
            return

        val cubeAnimator = cubeAnimator ?: return
        // 画小旗
        val curTime = cubeAnimator.currentPlayTime
        for (i in 0 until flagsPoint.size){
            // A flag stays hidden until the cycle time passes its start delay.
            if (curTime <= flagsDuration[i]){
                continue
            }

            if (i % 2 == 0){
                // 如果，越过画布
                if (flagsPoint[i].x - flagsDx[i] <= 0){
                    continue
                }
                canvas.save()
                // A 180° turn about the bitmap's left-edge midpoint mirrors the flag so it extends
                // leftward and points away from the text.
                canvas.rotate(
                    180.0f, flagsPoint[i].x - flagsDx[i],
                    flagsPoint[i].y + flagBitmap!!.height / 2
                )
                canvas.drawBitmap(flagBitmap!!, flagsPoint[i].x - flagsDx[i], flagsPoint[i].y, flagPaint)
                canvas.restore()
            } else {
                if (flagsPoint[i].x + flagsDx[i] < width) {
                    canvas.drawBitmap(flagBitmap!!, flagsPoint[i].x + flagsDx[i], flagsPoint[i].y, flagPaint)
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (clearFlag)
            return

        // Text is drawn first, so it sets the shared paint alpha and style that the cubes then
        // reuse.
        drawText(canvas)

        drawLeftCube(canvas)

        drawRightCubes(canvas)

        drawFlag(canvas)
    }
}
