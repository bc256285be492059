/*
 * Draws an audio spectrum as one stroked line and animates it from precomputed frames in an asset.
 * The frames are parsed once into a shared companion list. startAnimation walks them on a
 * coroutine, rebuilding linePath with drawLineCornerPath before postInvalidate lets onDraw stroke
 * it. Point spacing comes from the view width and is set on the first size change.
 */
package com.ralroza.lyricmusic.view.spectrum

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.ralroza.lyricmusic.application.App
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class SpectrumLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {
    val TAG: String = "SpectrumLineView"

    var mThemeColor = Color.YELLOW

    var paint: Paint = Paint()
    var mdotNumber = 30
    /**
     * Set on the first size change, so later resizes keep the original spacing.
     */
    var isAdater = false
    var mMaxHeight = 600F
    var mDotSpacing = 20F
    var linePath = Path()
    var isStop = true

    init {
        initView(attrs, defStyleAttr, defStyleRes)
    }

    fun initView(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {

        val panit = paint
        panit.isAntiAlias = true
        panit.style = Paint.Style.STROKE
        panit.color = mThemeColor
        panit.strokeWidth = 5f
        // 创建拐角效果
        var cornerPathEffect = CornerPathEffect(25f)
        // The corner radius rounds the joints between the straight segments of drawLineCornerPath.
        panit.pathEffect = cornerPathEffect
        // 创建线性渐变shader
        val shader = LinearGradient(
            0f,
            0f,
            1280f,
            0f, // 渐变的起点和终点坐标
            Color.parseColor("#ff1dc9e3"), // 起始颜色
            Color.parseColor("#ff1de6ba"), // 结束颜色
            Shader.TileMode.CLAMP // 渐变的重复模式
        )
        paint.shader = shader

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        adapterLineData()
    }

    fun adapterLineData() {
        if (isAdater) {
            return
        }
        isAdater = true
        // A non-positive cap, or one taller than the view, falls back to the view height.
        if (mMaxHeight <= 0 || mMaxHeight > height) {
            mMaxHeight = height.toFloat()
        }
        // Integer division runs before the float conversion: width 1080 with 30 points gives 1080
        // / 29 = 37, so the last point lands at x 1073.
        mDotSpacing = (width / (mdotNumber - 1)).toFloat()
    }

    //   Path使用 cubicTo 贝塞尔曲线绘制线
    fun drawLineBezier(array: List<Int>) {
        linePath.reset()
        //首先更新路径起点，以第一个点为起点
        var lastX = 0f
        // The first value sits at x 0, and each sampled index lands one spacing further right, so
        // the curve ends at mdotNumber spacings.
        var lastY = (height - array[0]).toFloat()
        linePath.moveTo(lastX, lastY)
        // Only every eighth value is used, so each row needs more than (mdotNumber - 1) * 8
        // entries, 233 for 30 points.
        for (idx in 0 until mdotNumber) {
            val newY = (height - array[idx * 8]).toFloat()
            val newX = lastX + mDotSpacing
            // 调整贝塞尔曲线的控制点，使其更平滑
            val controlX = lastX + mDotSpacing / 2
            val controlY1 = lastY // 控制点1的Y坐标与上一个点相同
            val controlY2 = newY // 控制点2的Y坐标与当前点相同
            // Both control points share the midpoint x and keep the old and new y, giving
            // horizontal tangents at every point.
            linePath.cubicTo(controlX, controlY1, controlX, controlY2, newX, newY)
            lastX = newX
            lastY = newY
        }
    }


    fun drawLineCornerPath(array: List<Int>) {
        linePath.reset()
        var offsetW = 0f
        for (idx in 0 until mdotNumber) {
            // Values rise from the bottom edge, so a value above the view height lands above the
            // top.
            val newY = height.toFloat() - array[idx * 8]
            if (idx == 0) {
                linePath.moveTo(offsetW, newY)  // 移动到第一个点作为初始点
            } else {
                linePath.lineTo(offsetW, newY)  // 使用 lineTo 绘制直线，不需要控制点
            }
            offsetW += mDotSpacing  // 更新x坐标，按照每个点的间隔向右移动
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(linePath, paint)
    }

    fun stopAnimation() {
        isStop = true
    }

    fun startAnimation() {
        Timber.v("startAnimation")
        if (!isStop) {
            return
        }
        Timber.v("startAnimation")

        // The coroutine runs off the main thread, so it redraws through postInvalidate. A stop is
        // noticed after the current 100 ms wait; until then the frames loop from the first row.
        GlobalScope.launch {
            isStop = false
            while (!isStop) {
                for (item in readHighListFromAssets1) {
                    drawLineCornerPath(item)
                    postInvalidate()
                    delay(100)
                    if (isStop) {
                        break
                    }
                }
            }

        }
    }

    companion object {
        val TAG = "SpectrumLayout"
        /**
         * Parsed once when the companion is first initialized, which needs App.getInstance() to be
         * ready.
         */
        val readHighListFromAssets1 = readHighListFromAssets("audio4")

        fun readHighListFromAssets(name: String): List<List<Int>> {
            val list = mutableListOf<List<Int>>()
            val assetManager = App.getInstance().assets
            try {
                val inputStream = assetManager.open(name)
                inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        list.add(line.split(",").map { it.trim().toInt() })
                    }
                }
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }
    }


}
