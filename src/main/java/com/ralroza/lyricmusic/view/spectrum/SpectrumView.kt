/*
 * Draws a spectrum strip either as rounded vertical bars or as a zigzag polyline, leaving a gap of
 * 174 on each side of the horizontal center. On its first size change the view fills in random
 * preview shapes. After that, prepareDrawData turns each IntArray of heights into linePath (bars)
 * or into mPointList plus mLineWList (polyline), and onDraw renders whichever matches
 * mSpectrumType. startAnimation runs a coroutine that feeds arrays from SpectrumLayout every 100
 * ms and posts each rebuild to the main thread. isStop both ends that loop and stops a second one
 * from starting; attach, detach and visibility changes flip it.
 */
package com.ralroza.lyricmusic.view.spectrum

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import com.ralroza.lyricmusic.R
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("Recycle")
class SpectrumView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(
    context, attrs, defStyleAttr, defStyleRes
) {
    val TAG = "SpectrumView"
    private var mMinHeight = 0
    private var mMaxHeight = 0
    var paint: Paint = Paint()
    private var mLineWidth = 0f
    private var mLineRound = 0f
    private var mLineSpacing = 0f
    private var isAdapter = false
    /**
     * Polyline vertices. The first point sits at x 0 on the vertical middle, and each later point
     * is one segment end.
     */
    private val mPointList = arrayListOf<Point>()
    /**
     * Stroke width per polyline segment, so it always holds one entry fewer than mPointList;
     * onDraw relies on that pairing.
     */
    private val mLineWList = arrayListOf<Int>()
    var path: Path = Path()
    private val linePath = Path()
    /**
     * Bar geometry is copied only when the type actually changes, so assigning the current type
     * again leaves mLineWidth, mLineRound and mLineSpacing untouched.
     */
    var mSpectrumType: SpectrumTypeEnum = SpectrumTypeEnum.THIN_ROUND
        set(value) {
            if (value != field) {
                field = value
                mLineRound = value.mLineRound
                mLineWidth = value.mLineW
                mLineSpacing = value.mLineSpacing
            }
        }
    /**
     * True means no animation loop is running. The running loop checks it after every frame delay.
     */
    var isStop = true
    /**
     * Records whether the loop was running at detach, so reattaching can resume it.
     */
    private var resumeOnAttach = false
    init {
        initView(attrs, defStyleAttr, defStyleRes)
    }
    fun initView(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val obtainStyledAttributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.SpectrumView,
            defStyleAttr,
            defStyleRes
        )
        val lineColor = obtainStyledAttributes
            .getColor(3, Color.BLUE)
        mMaxHeight = obtainStyledAttributes.getDimension(
            0, 0.0f
        ).toInt()
        mMinHeight = obtainStyledAttributes.getDimension(
            1, 0.0f
        ).toInt()
        val spectrumType = obtainStyledAttributes.getInteger(2, 0)
        // Because the setter skips a value equal to the THIN_ROUND default, the three fields are
        // copied explicitly below so they are set in every case.
        mSpectrumType = SpectrumTypeEnum.values()[spectrumType]
        mLineWidth = mSpectrumType.mLineW
        mLineRound = mSpectrumType.mLineRound
        mLineSpacing = mSpectrumType.mLineSpacing
        obtainStyledAttributes.recycle()
        paint.style = Paint.Style.FILL
        paint.color = lineColor
        paint.strokeWidth = mLineWidth
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        adapterLineData()
    }


    private fun adapterLineData() {
        if (isAdapter) {
            return
        }
        isAdapter = true
        // A max height that is unset or not below the view height becomes height minus 20. With a
        // height of 200 that gives 180.
        if (mMaxHeight <= 0 || mMaxHeight >= this.height) {
            mMaxHeight = this.height - 20
        }
        if (mSpectrumType == SpectrumTypeEnum.CURVE) {
            drawPreviewPolyLines()
        } else {
            drawPreviewLine()
        }
    }

    fun setThemeColor(color: Int) {
        paint.color = color
    }

    /**
     * 随机高度生成柱状预览效果
     */
    fun drawPreviewLine() {
        var defaultStartY = mLineWidth / 2
        val startY = this.height / 2f
        linePath.reset()
        var isWidth = false
        do {
            // Random.nextInt needs mMinHeight below mMaxHeight. The value is halved because the
            // bar extends that far both above and below the middle.
            val offY = Random.nextInt(mMinHeight, mMaxHeight) / 2
            linePath.addRoundRect(
                defaultStartY,
                (startY - offY),
                defaultStartY + mLineWidth,
                (startY + offY),
                mLineRound,
                mLineRound,
                Path.Direction.CW
            )
            defaultStartY += mLineSpacing + mLineWidth
            // 跳过视图中间的留空区域
            if (!isWidth && defaultStartY > this.width / 2 - 174) {
                defaultStartY = this.width / 2 + 174f
                isWidth = true;
            }
        } while (defaultStartY <= this.width)
    }

    /**
     * 随机高度生成折线预览效果
     */
    fun drawPreviewPolyLines() {
        // yIndex flips sign every step, so vertices alternate above and below the middle and form
        // a zigzag.
        var yIndex = 1
        var defaultStartY = 0
        var startY = this.height / 2
        val startX = startY
        mLineWList.clear()
        mPointList.clear()
        mPointList.add(Point(defaultStartY, startX))
        var isWidth = false
        do {
            val offY =
                startX + Random.nextInt(mMinHeight, mMaxHeight) / 2 * yIndex
            defaultStartY += mLineSpacing.toInt()
            yIndex *= -1
            // 跳过视图中间的留空区域
            if (!isWidth && defaultStartY > this.width / 2 - 174) {
                defaultStartY = this.width / 2 + 174
                isWidth = true
            }
            mPointList.add(Point(defaultStartY, offY))
            // 线段越陡，线宽越细
            val distance =
                mLineSpacing / sqrt(
                    (mLineSpacing).toDouble().pow(2.0) + (offY - startY).toDouble().pow(2.0)
                )
            mLineWList.add((mLineWidth * distance).toInt())
            startY = offY
        } while (defaultStartY <= this.width)
    }

    /**
     * 根据频谱数据生成折线点
     */
    fun drawPolyLines(array: IntArray) {
        // index walks the data back and forth instead of wrapping. For a size-4 array the reads
        // run 0,1,2,3,2,1,0,1 until the strip is filled.
        var index = 0
        var yIndex = 1
        var dataIndex = 1

        var defaultStartY = 0
        var startY = this.height / 2
        val startX = startY
        mLineWList.clear()
        mPointList.clear()
        mPointList.add(Point(defaultStartY, startX))
        var isWidth = false
        do {
            // Each half-amplitude is capped at half of mMaxHeight, so the zigzag stays within the
            // limit adapterLineData set.
            val offData = (array[index] / 2).coerceAtMost(mMaxHeight / 2)
            val offY = startX + yIndex * offData
            defaultStartY += mLineSpacing.toInt()
            yIndex *= -1
            index += dataIndex
            if (index >= array.size - 1) {
                dataIndex = -1
            } else if (index <= 0) {
                dataIndex = 1
            }
            // 跳过视图中间的留空区域
            if (!isWidth && defaultStartY > this.width / 2 - 174f) {
                defaultStartY = this.width / 2 + 174
                isWidth = true
            }
            mPointList.add(Point(defaultStartY, offY))
            // 线段越陡，线宽越细
            val distance =
                mLineSpacing / sqrt(
                    (mLineSpacing).toDouble().pow(2.0) + (offY - startY).toDouble().pow(2.0)
                )
            mLineWList.add((mLineWidth * distance).toInt())
            startY = offY
        } while (defaultStartY <= this.width)
    }

    /**
     * 根据频谱数据生成柱状路径
     */
    fun drawLine(array: IntArray) {
        // Starts half a bar width in from the left edge. Each bar is then offset by one width plus
        // one spacing from the previous one.
        var defaultStartY = mLineWidth / 2
        val startY = this.height / 2f
        var index = 0
        linePath.reset()
        var isWidth = false
        var dataIndex = 1
        do {
            // Heights above mMaxHeight are clipped, then halved so the bar is centered vertically.
            val offData = (array[index].coerceAtMost(mMaxHeight))
            index += dataIndex
            if (index >= array.size - 1) {
                dataIndex = -1
            } else if (index <= 0) {
                dataIndex = 1
            }
            val offY = (offData / 2).toFloat()
            linePath.addRoundRect(
                defaultStartY,
                (startY - offY),
                defaultStartY + mLineWidth,
                (startY + offY),
                mLineRound,
                mLineRound,
                Path.Direction.CW
            )
            defaultStartY += mLineSpacing + mLineWidth
            // 跳过视图中间的留空区域
            if (!isWidth && defaultStartY > this.width / 2 - 174f) {
                defaultStartY = this.width / 2 + 174f
                isWidth = true
            }
        } while (defaultStartY <= this.width)
    }

    /**
     * 按当前频谱类型准备绘制数据
     */
    fun prepareDrawData(array: IntArray) {
        // Only the structure for the current type is rebuilt. The other type's structure keeps its
        // old contents.
        if (mSpectrumType == SpectrumTypeEnum.CURVE) {
            drawPolyLines(array)
        } else {
            drawLine(array)
        }
    }

    /**
     * The type change takes effect in onDraw straight away, but its geometry is rebuilt only on
     * the next prepareDrawData call.
     */
    fun switchLineType(type: SpectrumTypeEnum) {
        mSpectrumType = type
    }

    fun  switchRandomLineType() {
        // Picks from the first three enum values. If that matches the current type, it draws only
        // once more, so the type can stay the same.
        val typeIndex = SpectrumTypeEnum.values()[Random.nextInt(0,3)]
        mSpectrumType = if (typeIndex == mSpectrumType) {
            SpectrumTypeEnum.values()[Random.nextInt(0,3)]
        } else {
            typeIndex
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A curve type with an empty point list falls back to drawing linePath.
        if (SpectrumTypeEnum.CURVE == mSpectrumType && mPointList.isNotEmpty()) {
            for (index in 0 until mPointList.size - 1) {
                // Stroke width is set per segment, which changes the shared paint. Bars drawn
                // afterwards therefore use the last segment's width until the type setter path
                // runs again.
                paint.strokeWidth = mLineWList[index].toFloat()
                canvas.drawLine(
                    mPointList[index].x.toFloat(),
                    mPointList[index].y.toFloat(),
                    mPointList[index + 1].x.toFloat() + 1,
                    mPointList[index + 1].y.toFloat() + 1,
                    paint
                )
            }
        } else {
            canvas.drawPath(linePath, paint)
        }
    }

    fun stopAnimation() {
        isStop = true;
    }

    fun startAnimation() {
        // Returns early if a loop is already running, so repeated start calls never launch a
        // second coroutine.
        if (!isStop) {
            return
        }
        isStop = false
        // The loop runs off the main thread, so each frame's data preparation and invalidation
        // are posted to the main thread.
        GlobalScope.launch {
            var index = 0
            while (!isStop) {
                val list: ArrayList<IntArray> = when (index) {
                    0 -> {
                        SpectrumLayout.readHighListFromAssets1
                    }

                    1 -> {
                        SpectrumLayout.readHighListFromAssets2
                    }

                    else -> {
                        SpectrumLayout.readHighListFromAssets3
                    }
                }
                index++
                index %= 3
                // Each array is posted rather than processed here. That way linePath and the point
                // lists are only touched on the main thread, which is also where onDraw reads
                // them.
                for (i in list) {
                    post {
                        prepareDrawData(i)
                        invalidate()
                    }
                    delay(100)
                    // Stop is checked after each delay. The loop therefore ends within one frame
                    // of stopAnimation, though one already posted frame may still draw.
                    if (isStop) {
                        break
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (resumeOnAttach) {
            resumeOnAttach = false
            startAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        // Must be read before stopAnimation clears the running state.
        resumeOnAttach = !isStop
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun setVisibility(visibility: Int) {
        // Only a real change of visibility starts or stops the loop. Starting is a no-op if the
        // loop is already running.
        if (visibility != this.visibility) {
            if (visibility == View.VISIBLE) {
                startAnimation()
            } else {
                stopAnimation()
            }
        }
        super.setVisibility(visibility)
    }
}
