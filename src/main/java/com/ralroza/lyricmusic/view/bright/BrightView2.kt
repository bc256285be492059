/*
 * Draws a horizontal bar split at a percentage into a filled part in progressColor and an unfilled
 * part in progressOffColor, with rounded outer corners, plus an icon near the start edge. Where
 * the split crosses the icon, the slice left of the split is cut from the first bitmap and the
 * slice right of it from the second, so the icon appears to change at the progress edge. Styling
 * and both bitmaps are read once in init, and onDraw only slices and places them. Each assignment
 * to progress schedules a redraw.
 */
package com.ralroza.lyricmusic.view.bright

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.graphics.drawable.toBitmap

import com.ralroza.lyricmusic.R

class BrightView2 : View {
    /**
     * Shared by both segments and reset before each one, so the second segment never carries
     * shapes from the first.
     */
    var path: Path = Path()

    constructor(context:Context):this(context,null)
    constructor(context:Context,attrs: AttributeSet?):this(context,attrs,0)
    constructor(context: Context,attrs: AttributeSet?,defStyle:Int):super(context,attrs,defStyle){
        init(attrs,defStyle)
    }

    private lateinit var mPaint: Paint
    private lateinit var mPaintOff: Paint
    private lateinit var mBrightIc1: Bitmap
    private lateinit var mBrightIc2: Bitmap
    private var progressColor = Color.WHITE//progress颜色
    private var progressOffColor = Color.BLACK//progress未到达部分颜色
    private var brightIcHeight = 0f//图标高度
    private var brightIcWidth = 0f//图标宽度
    private var brightMarginStart = 0f//图标距离起点
    private var mRound = 0f//圆角
    var progress = 0
        set(value) {
            // Negative values become 0. postInvalidate can be called from non-UI threads, and the
            // assignment in init also schedules a first draw.
            field = if(value<0) 0 else value
            postInvalidate()
        }

    fun init(attrs: AttributeSet?, defStyle: Int){
        val a  = context.obtainStyledAttributes(attrs, R.styleable.BrightView)
        progressColor = a.getColor(R.styleable.BrightView_progressColor, Color.WHITE)
        progressOffColor = a.getColor(R.styleable.BrightView_progressOffColor, Color.BLACK)
        brightIcHeight = a.getDimension(R.styleable.BrightView_brightIcHeight, 50f)
        // With no width attribute the icon is square, using the resolved height.
        brightIcWidth = a.getDimension(R.styleable.BrightView_brightIcWidth, brightIcHeight)
        brightMarginStart = a.getDimension(R.styleable.BrightView_brightMarginStart, 0f)
        progress = a.getInteger(R.styleable.BrightView_progress,50)
        mRound = a.getDimension(R.styleable.BrightView_mRound,0f)
        var src1 = a.getDrawable(R.styleable.BrightView_brightIc1)
        if(src1 == null){
            src1 = resources.getDrawable(R.drawable.huaxv_light1)
        }
        var src2 = a.getDrawable(R.styleable.BrightView_brightIc2)
        if(src2 == null){
            src2 = resources.getDrawable(R.drawable.huaxv_light2)
        }
        // Both drawables are rasterized once to the icon size, so onDraw can cut them with pixel
        // rectangles that match the destination size.
        mBrightIc1 = src1!!.toBitmap(brightIcWidth.toInt(),brightIcHeight.toInt(),Bitmap.Config.ARGB_8888)
        mBrightIc2 = src2!!.toBitmap(brightIcWidth.toInt(),brightIcHeight.toInt(),Bitmap.Config.ARGB_8888)
        a.recycle()

        mPaint= Paint().apply {
            style = Paint.Style.FILL
            color = progressColor
            isAntiAlias = true
        }
        mPaintOff= Paint().apply {
            style = Paint.Style.FILL
            color = progressOffColor
            isAntiAlias = true
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(canvas == null)return
        val h = height
        val w = width
        // Filled width in pixels, e.g. progress 30 on a 400 px view gives 120.
        var currentW = progress/100.0*w
        // The filled part's right corners are rounded only at 100, since below that they touch the
        // unfilled part. round2 likewise rounds the unfilled part's left corners only at progress
        // 0.
        var round1 = if (progress<100) 0f else mRound
        var round2 = if (progress>0) 0f else mRound
        // Centres the icon vertically, e.g. height 80 and icon 50 give y 15.
        var bcY = ((h - brightIcHeight)/2).toInt()
        var bcX = brightMarginStart.toInt()
        if(progress>0){
            path.reset()
            mPaint.color = progressColor
            canvas!!.save()
            // Radii are x,y pairs in the order top-left, top-right, bottom-right, bottom-left, so
            // the left corners always use mRound.
            path.addRoundRect(RectF(0f,0f,currentW.toFloat(),h.toFloat()), floatArrayOf(
                mRound,mRound,round1, round1
                ,round1,round1,mRound,mRound), Path.Direction.CW)
            canvas!!.drawPath(path!!,mPaint)
            if(currentW>brightMarginStart){
                // Visible width of the icon left of the split. For example, with the icon at x 10,
                // split at 40 and icon width 50, right is 30: source 0..30 goes to 10..40.
                var right = Math.min((currentW - bcX).toInt(),brightIcWidth.toInt())
                val src1 = Rect(0,0,right,brightIcHeight.toInt())
                val dest1 = Rect(bcX,bcY,bcX+right,bcY+brightIcHeight.toInt())
                canvas.drawBitmap(mBrightIc1,src1,dest1,mPaint)
            }
            canvas.restore()
        }
        if(progress<100){
            path.reset()
            canvas!!.save()
            path.addRoundRect(RectF(currentW.toFloat(),0f,w.toFloat(),h.toFloat()), floatArrayOf(
                round2,round2,mRound,mRound
                ,mRound,mRound,round2,round2), Path.Direction.CW)
            canvas!!.drawPath(path!!,mPaintOff)

            // Runs while the split lies left of the icon's right edge, so the rest of the icon
            // gets drawn from the second bitmap.
            if(currentW < bcX + brightIcWidth){
                // Same example: 10+50-40 gives right 20 and left 40, so source 30..50 goes to
                // 40..60, and the two slices meet at the split. If the split lies before the icon,
                // right is the full width and left is bcX.
                val right = Math.min((bcX + brightIcWidth - currentW).toInt(),brightIcWidth.toInt())
                val left = Math.max(bcX,currentW.toInt())
                val src2 = Rect(brightIcWidth.toInt()-right,0, brightIcWidth.toInt(),brightIcHeight.toInt())
                val dest2 = Rect(left,bcY,left+right,bcY+brightIcHeight.toInt())
                canvas.drawBitmap(mBrightIc2,src2,dest2,mPaintOff)
            }
            canvas.restore()
        }
    }

}
