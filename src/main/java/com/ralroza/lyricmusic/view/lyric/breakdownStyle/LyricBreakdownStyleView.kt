/*
 * Draws a lyric as a tilted block of whole lines over a fixed face area, with cycling overlay
 * pictures that flash across each line. setLyric splits the text into lines, lays them out with
 * calPosition inside mRect (computed by initRect from the shared companion sizes) and starts an
 * endlessly repeating animator. onAnimationUpdate picks the picture frame from the animator's play
 * time and invalidates, and onDraw skews, rotates and paints pictures, then text. mClearFlag
 * blocks updates and drawing while the lines are rebuilt or after stop. Sizes, margins and font
 * size live in the companion, so setLyricOffset affects every instance.
 */
package com.ralroza.lyricmusic.view.lyric.breakdownStyle

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.common.LyricBreakdownSize
import com.ralroza.lyricmusic.common.LyricOffsetType
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils

import kotlin.math.abs
import kotlin.math.floor
import kotlin.random.Random
import kotlin.ranges.IntRange

import timber.log.Timber

/**
 * 打破歌词模式，与普通模式有很大区别
 *   1.显示整行歌词
 *   2.不会移动
 */
class LyricBreakdownStyleView : View, ValueAnimator.AnimatorUpdateListener{
    /**
     * 唱法规则
     * 每 3400ms 为一个周期，周期开头 400ms 内切换打破图片
     */
    companion object{

        /**
         * Set true by initRect and reset to false by setLyricOffset and by each new view's init
         * block.
         */
        var isInitFace : Boolean = false
        /**
         * Shared by all instances. The screen size is read once when the companion is first used;
         * the face size, margins and font size change only through setLyricOffset.
         */
        var mMarginLeft = 0
        var mMarginTop = 0
        var screenWidth = DevModel.getDevScreen().width
        var screenHeight = DevModel.getDevScreen().height
        var faceW = LyricBreakdownSize.faceWidth
        var faceH = LyricBreakdownSize.faceHeight
        var mFontSize = LyricBreakdownSize.fontSize

        /**
         * DOWN shifts the face area down by 300 with a 380 height, and RIGHT shifts it right by
         * 300 with a 620 width; both use font size 70. NONE restores the defaults, and any other
         * type keeps the current values but still forces a recompute.
         */
        fun setLyricOffset(type : LyricOffsetType){
            when (type) {
                LyricOffsetType.DOWN -> {
                    faceW = LyricBreakdownSize.faceWidth
                    faceH = 380.0f
                    mMarginTop = 300
                    mMarginLeft = 0
                    mFontSize = 70.0f
                }
                LyricOffsetType.RIGHT -> {
                    faceW = 620.0f
                    faceH = LyricBreakdownSize.faceHeight
                    mMarginTop = 0
                    mMarginLeft = 300
                    mFontSize = 70.0f
                }
                LyricOffsetType.NONE -> {
                    faceW = LyricBreakdownSize.faceWidth
                    faceH = LyricBreakdownSize.faceHeight
                    mMarginTop =  0
                    mMarginLeft = 0
                    mFontSize = LyricBreakdownSize.fontSize
                }
                else -> {}
            }

            // Clearing the flag and bumping the generation makes each view's next initRect apply the new sizes and margins.
            isInitFace = false
            mOffsetGeneration++
        }


        /**
         * Starts at 0 while each view starts at -1, so the first initRect of every view always
         * computes mRect.
         */
        private var mOffsetGeneration = 0

        const val CONST_TEXT_BREAKDOWN_INTERVAL = 3000        // 每个 打破动画 间隔3s

        /**
         * Frame step for the overlay pictures: inside a window the picture index advances once per
         * 40 ms of play time.
         */
        const val CONST_BREAKDOWN_FRAME_DURATION = 40     // 每帧40ms
        /**
         * Length of the picture window at the start of each cycle; drawLines also hides the text
         * until the animator has played this long.
         */
        const val CONST_BREAKDOWN_PLAY_DURATION = 400     //播放持续400ms


    }


    /**
     * While true, onAnimationUpdate and onDraw do nothing, so a half-built line list is never
     * drawn.
     */
    private var mClearFlag = true   // 防闪屏

    /**
     * Face area in screen coordinates; every line rect is relative to its top-left corner.
     */
    private var mRect : RectF = RectF()    // 该view的显示范围
    private var mRectGeneration = -1

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Inclusive play-time window in which pictures are shown, rebuilt on every animation frame.
     */
    private var breakDownRange : IntRange           // 闪烁时间段
    private var playIndex = 0           // 播放到图片第几张
    var path1 : Path
    var path2 : Path
    var pathIntersect : Path

    init {
        breakDownRange = IntRange(0, 0)
        path1 = Path()
        path2 = Path()
        pathIntersect = Path()
    }


    fun initRect(){
        // Each instance tracks the offset generation it last applied. mRect is recomputed for a
        // new view and after setLyricOffset.
        if (mRectGeneration == mOffsetGeneration){
            return
        }
        mRectGeneration = mOffsetGeneration
        isInitFace = true

        // Centres the face within the space left after the margin. Example: width 1080, margin 300
        // and faceW 620 give left 300 + 80 = 380 and right 1000.
        mRect.left = mMarginLeft + (screenWidth - mMarginLeft - faceW) / 2.0f
        mRect.right = mRect.left + faceW
        mRect.top = mMarginTop + (screenHeight - mMarginTop - faceH) / 2.0f
        mRect.bottom = mRect.top + faceH
        // The font size is applied here as well, so a size change from setLyricOffset reaches the
        // paint on the next setLyric.
        mTextPaint.textSize = mFontSize
    }


    // 贴脸部位置   和文字 所在位置
    private var mFaceRect = RectF()
    // 贴在脸上的图片  每个图片的显示时间 ： 40ms
    private var mBreakdownImageIds = arrayOf(
        R.drawable.bk00,    // 0
        R.drawable.bk01,    // 1
        R.drawable.bk02,
        R.drawable.bk03,    // 3
        R.drawable.bk04,
        R.drawable.bk05,    // 5
        R.drawable.bk06,
        R.drawable.bk07,    // 7
        R.drawable.bk08,
        R.drawable.bk09,    // 9
        R.drawable.bk10,
        R.drawable.bk11,    // 11
        R.drawable.bk12,
        R.drawable.bk13,        // 13
        R.drawable.bk14,
        R.drawable.bk15,        // 15
        R.drawable.bk16,
        R.drawable.bk17,        // 17
        R.drawable.bk18,
        R.drawable.bk19,        // 19
        R.drawable.bk20,
        R.drawable.bk21,        // 21
        R.drawable.bk22,
        R.drawable.bk23,        // 23
        R.drawable.bk24,
        R.drawable.bk25,        // 25
        R.drawable.bk26,
        R.drawable.bk27,        //  27
        R.drawable.bk28,
        R.drawable.bk29,        //  29
    )
    /**
     * Random starting picture per line, written by setLyric in line order and read by
     * drawBreakdown.
     */
    private var mBreakdownImagePlayIndexArr = intArrayOf(0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)  // 将每行 用那个图片打破 记录下来
    /**
     * Decoded bitmaps in the same order as the ids.
     */
    private var mBreakdownImageArr = arrayOfNulls<Bitmap>(mBreakdownImageIds.size)      // 图片也存起来
    private var mUnitRange = IntRange(0, 1)

    // Text绘制信息
    private var fontIdx = -1
    private var mTextPaint = TextPaint()
    private var mBreakDownPaint = Paint()
    // view 每次唱新词时的更新
    private var mLyric : String = ""                    // 新歌词
    private var mLineArr = ArrayList<BreakdownStyleLine>()     // 将新歌词分好 整行展示
    private var mFontColor = Color.WHITE

    /**
     * Tilt in degrees, multiplied by the direction in onDraw.
     */
    private var mEntireRotationOffset : Float = 0f
    /**
     * Also scales the skew, so 0 turns off both the skew and the rotation.
     */
    private var mEntireRotationDirection : Int = 1 // 旋转方向 [-1, 0, 1]
    private var mEntireAnimation : ValueAnimator

    /**
     * This block reads mBreakdownImageIds, mTextPaint and the other fields declared above it, so
     * it has to stay after them, since Kotlin runs initializers in order. All pictures are decoded
     * here, once per view.
     */
    init {
        isInitFace = false
        mEntireAnimation = ValueAnimator.ofFloat(0f, 1f)
        mEntireAnimation.duration = 1000
        // Runs until cancel. The update code reads currentPlayTime rather than the animated 0..1
        // value.
        mEntireAnimation.repeatCount = ValueAnimator.INFINITE
        mEntireAnimation.interpolator = FastOutSlowInInterpolator()
        mEntireAnimation.addUpdateListener(this)
        mTextPaint.style = Paint.Style.FILL
        mTextPaint.color = Color.WHITE
        mTextPaint.textSize = mFontSize
        mBreakDownPaint.style = Paint.Style.FILL
        var i = 0
        mBreakdownImageIds.forEach {
            mBreakdownImageArr[i] = BitmapFactory.decodeResource(context.resources, mBreakdownImageIds[i])
            i++
        }
    }

    /**
     * Nothing happens for the current index. If no typeface is found, the index is still stored
     * and the paint keeps its old typeface.
     */
    fun setFontIdx(idx: Int) {
    if (idx != fontIdx) {
        fontIdx = idx
        val typeface: Typeface? = LyricFontManager.getTypeface(fontIdx)
        typeface?.let {
            mTextPaint.typeface = it
            postInvalidate()
        }
    }
}


    private fun setFontColor(color : Int){
        mTextPaint.color = color
        mFontColor = color
        postInvalidate()
    }
    fun setColorIdx(idx: Int) {
        // Index 2 selects white; every other index selects black.
        val color = if (idx == 2) Color.WHITE else Color.BLACK
        setFontColor(color!!)

    }


    fun setShadow(shadow : Boolean) {
        LyricUtils.setShadow(shadow, mTextPaint)
    }

    /**
     * Clears the lines and stops the animator; the view stays blank until the next setLyric.
     */
    fun stop(){
        mClearFlag = true
        mEntireAnimation.cancel()
        mLineArr.clear()
        postInvalidate()
    }

    /**
     * 计算文字所在区域
     */
    private fun calPosition(linesList: ArrayList<BreakdownStyleLine>) {
        // 把纵向和横向方位还出来（要在rotation之前）
        val lineSpace = getLineSpace(linesList.size)
        // Total height of the text block, centred vertically in mRect through offsetY.
        val faceHeight = LyricUtils.faceHeight(mTextPaint, linesList.size, lineSpace)
        val lineHeight = LyricUtils.lineHeight(mTextPaint)
        val offsetY = (mRect.height() - faceHeight) / 2.0f
        Timber.d("lineHeight[$lineHeight]")

        var num = 0        // 第几个随机数
        // One line or more than three lines: each line is centred horizontally.
        if (linesList.size == 1 || linesList.size > 3){
            linesList.forEachIndexed{idx, line ->


                val lineWidth = LyricUtils.lineWidth(line.text, mTextPaint)
                // Lines stack downward by line height plus spacing. For example, with lineHeight
                // 90 and lineSpace 80 the second line starts 170 below the first.
                line.rect.top = offsetY + idx * (lineSpace + lineHeight)
                line.rect.bottom = line.rect.top + lineHeight

                // 0: 横坐标居中
                val offsetX = (mRect.width() - lineWidth) / 2.0f
                line.rect.left = offsetX
                line.rect.right = line.rect.left + lineWidth
            }
        }else if (linesList.size == 2){
            // 0 or 1 decides whether the first line shifts left or right; the next line then
            // shifts the other way.
            num = abs(Random.nextInt()) % 2
            linesList.forEachIndexed{idx, line ->
                val lineWidth = LyricUtils.lineWidth(line.text, mTextPaint)
                line.rect.top = offsetY + idx * (lineSpace + lineHeight)
                line.rect.bottom = line.rect.top + lineHeight

                // 偶数: 向左偏移 ，    奇数: 向右偏移
                var offsetX1 = (mRect.width() - lineWidth) / 2.0f
                // The random shift is below offsetX1, so left stays within 0..2*offsetX1 and the
                // line still ends inside mRect's width.
                line.rect.left = if (num%2 == 0){offsetX1 - Random.nextInt(offsetX1.toInt())}else{
                    offsetX1 + Random.nextInt(offsetX1.toInt())
                }
                line.rect.right = line.rect.left + lineWidth
                num++
            }
        }else if (linesList.size == 3){
            // Starting at -1 gives left, centre and right for the three lines.
            num = -1
            linesList.forEachIndexed{idx, line ->
                val lineWidth = LyricUtils.lineWidth(line.text, mTextPaint)
                line.rect.top =offsetY + idx * (lineSpace + lineHeight)
                line.rect.bottom = line.rect.top + lineHeight

                // -1: 向左偏移 ，    0: 横坐标居中 ，    1: 向右偏移
                var offsetX1 = (mRect.width() - lineWidth) / 2.0f
                line.rect.left = when(num){
                    -1 ->{ offsetX1 - Random.nextInt(offsetX1.toInt())}
                    0 ->{ offsetX1 }
                    1 ->{offsetX1 + Random.nextInt(offsetX1.toInt())}
                    else -> {offsetX1 }
                }
                line.rect.right = line.rect.left + lineWidth
                num++
            }
        }



    }

    /**
     * 暴露出的方法  每更新一句歌词 会调用
     *   将歌词拼成框，
     */
    fun setLyric(text: String) {
        // The flag is set and the animator cancelled before rebuilding, so no frame or update sees
        // a partly filled mLineArr.
        mClearFlag = true
        mEntireAnimation.cancel()
        mLineArr.clear()
        mFaceRect.setEmpty()            // 贴脸部位置
        // Must run before splitting, since the wrap width is three quarters of mRect's width.
        initRect()
        val linesList = LyricUtils.splitLyricToMultiline(text, mRect.width() * 3 / 4f, mTextPaint)
        var i = 0
        linesList.forEach {
            var content : String = LyricUtils.arrToString(it)
            mLineArr.add(BreakdownStyleLine(RectF(), content))
            mBreakdownImagePlayIndexArr[i] = Random.nextInt(mBreakdownImageIds.size)
            i++
        }

        // 调整 旋转角度
        mEntireRotationOffset = 25f

        // 调整方向 可以是顺时针 也可以是逆时针
        var num = 1
        if (linesList.size < 4){
            // Even random values give 1 and odd ones give -1. nextInt can be negative, so % 2 may
            // be -1, which is still not 0.
            num = if (Random.nextInt() % 2 == 0){
                1
            }else {
                -1
            }
        }else {
            num = 0 //  行数多时不旋转也不倾斜
        }
        mEntireRotationDirection = num
        // Positions need the finished line list and the current mRect and font size.
        calPosition(mLineArr)
        mEntireAnimation.start()
        // Cleared last, after start, so drawing resumes only with a complete layout.
        mClearFlag = false
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (mClearFlag) {
            return
        }

        // Play time is cut into 3400 ms cycles. For example, at 3500 the cycle starts at 3400, the
        // window is 3400..3800, and playIndex = 3500 / 40 % 30 = 27.
        var first = floor(animation.currentPlayTime / 3400.0f).toInt() * 3400
        breakDownRange = IntRange(first, first + CONST_BREAKDOWN_PLAY_DURATION)
        first = breakDownRange.first
        var last = breakDownRange.last
        var cur = animation.currentPlayTime
        if (cur in first..last){
            playIndex = ((animation.currentPlayTime / CONST_BREAKDOWN_FRAME_DURATION).toInt() % (mBreakdownImageIds.size))
        }else{
            // Outside the window the index resets, and drawBreakdown draws nothing.
            playIndex = 0
        }


        postInvalidate()
    }

    /**
     *  绘制歌词整行
     */
    private fun drawTiktokStyle(canvas: Canvas, lyricStyleLine: BreakdownStyleLine) {
        var content = lyricStyleLine.text
        // Placing the baseline at -ascent puts the top of the text at y 0, which is the line
        // rect's top after the translate in drawLines.
        mTextPaint.getTextPath(content, 0, content.length, 0f, -mTextPaint.fontMetrics.ascent, path1)
        mTextPaint.getTextPath(content, 0, content.length, 0f, - mTextPaint.fontMetrics.ascent, path2)
        // The second copy is moved 5 px right and down. Where the copies overlap, the fill is the
        // font colour, so the two fixed colours show only on the uncovered edges.
        path2.offset(5f,5f)
        pathIntersect.set(path2)
        pathIntersect.op(path1, Path.Op.INTERSECT)

        mTextPaint.color = 0xff80c7ce.toInt()
        canvas.drawPath(path1, mTextPaint)
        mTextPaint.color = 0xffd53753.toInt()
        canvas.drawPath(path2, mTextPaint)
        // The paint ends on the chosen font colour.
        mTextPaint.color = mFontColor
        canvas.drawPath(pathIntersect, mTextPaint)


    }


    /**
     * 绘制歌词部分
     */
    private fun drawLines(canvas: Canvas) {
        // Text stays hidden for the first 400 ms after start, while the first picture window
        // plays.
        if (mEntireAnimation.currentPlayTime < CONST_BREAKDOWN_PLAY_DURATION) {
            return
        }
        mLineArr.forEach {
            canvas.save()
            canvas.translate(
                it.rect.left, it.rect.top
            )
            drawTiktokStyle(canvas, it)

            canvas.restore()
        }
    }


    private fun drawBreakdown(canvas: Canvas) {
        // The pictures flash over the lines only inside the image window of each cycle; each line
        // starts from its own random picture and steps on with playIndex.
        if (mEntireAnimation.currentPlayTime !in breakDownRange) {
            return
        }
        mLineArr.forEachIndexed { idx, line ->
            val bitmap = mBreakdownImageArr[(playIndex + mBreakdownImagePlayIndexArr[idx]) % mBreakdownImageArr.size]
            // Each picture is stretched to fill the line's rect.
            bitmap?.let { canvas.drawBitmap(it, null, line.rect, mBreakDownPaint) }
        }
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (mClearFlag) {
            return
        }
        canvas ?: return
        canvas.save()
        // The skew is applied before translating to mRect, so it shears in screen coordinates; the
        // block is then rotated 25 degrees about its own centre.
        val skewProgress = mEntireRotationDirection * 0.2f
        canvas.skew(skewProgress, 0f)
        canvas.translate(mRect.left, mRect.top)

        canvas.rotate(mEntireRotationOffset * mEntireRotationDirection,
            mRect.width() / 2.0f, mRect.height() / 2.0f)
        // Pictures are drawn first so the text lands on top of them.
        drawBreakdown(canvas)
        drawLines(canvas)

        canvas.restore()
    }

    /**
     * 调协函数
     */
    private fun getLineSpace(lineNumber: Int): Float {
        // Up to three lines get 80 px gaps; longer lyrics are packed with 10 px gaps.
        if (lineNumber <= 3) {
            return 80f
        }
        return 10f
    }




    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resuming here after the pause on detach continues the play time, so the cycles pick up
        // where they stopped.
        mEntireAnimation.resume()
    }

    override fun onDetachedFromWindow() {
        mEntireAnimation.pause()
        super.onDetachedFromWindow()
    }
}
