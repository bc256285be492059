/*
 * An image view that draws its bitmap clipped to a rounded rectangle, inset by the four shadow
 * paddings, with a circular notch cut out of its end edge at mid-height. Behind that shape it can
 * paint one or two concentric circles centered near the end edge, then a shadow of the notched
 * shape. Only the parts of the circles outside the shape stay visible. init, called from the
 * constructors, reads the sizes and colors and sets up the paints. setBitmap swaps the image, and
 * every onDraw rebuilds the paths from the current width and height.
 */
package com.ralroza.lyricmusic.view.album

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.ralroza.lyricmusic.R

class AlbumImageView : AppCompatImageView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init(attrs)
    }

    /**
     * Reads the AlbumImageView attributes into the fields and sets up the paints, so it must run
     * before the first draw.
     */
    fun init(attrs: AttributeSet?) {
        val attr = getContext().obtainStyledAttributes(
            attrs,
            R.styleable.AlbumImageView
        )

        gapSize =
            attr.getDimension(R.styleable.AlbumImageView_aiv_gap_size, 20f)
        gapMarginsStart = attr.getDimension(R.styleable.AlbumImageView_aiv_gap_marginsStart, 0f)

        shadowOffsetY = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_offset_y, 0f)
        shadowOffsetX = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_offset_x, 0f)
        shadowBottom = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_bottom, 0f)
        shadowStart = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_start, 0f)
        shadowEnd = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_end, 0f)
        shadowTop = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_top, 0f)
        shadowRadius = attr.getDimension(R.styleable.AlbumImageView_aiv_shadow_radius, 45f)
        shadowColor = attr.getColor(R.styleable.AlbumImageView_aiv_shadow_color, 0)

        radius = attr.getDimension(R.styleable.AlbumImageView_aiv_radius, 0f)
        arcSize = attr.getDimension(R.styleable.AlbumImageView_aiv_bg_arc_size, 0f)
        arcLand = attr.getDimension(R.styleable.AlbumImageView_aiv_bg_arc_land, 0f)
        arcColor = attr.getColor(R.styleable.AlbumImageView_aiv_bg_arc_color, 0)
        arcMarginsEnd = attr.getDimension(R.styleable.AlbumImageView_aiv_bg_arc_end, 0f)
        circleColor = attr.getColor(R.styleable.AlbumImageView_aiv_bg_circle_color, Color.WHITE)


        attr.recycle()
        // Inner circle radius. For example, arcSize 60 and arcLand 20 give 40, leaving a 20-wide
        // arcColor ring around a circleColor disc. An arcLand equal to or above arcSize gives 0,
        // and onDraw then skips the inner circle.
        arc2Size = if (arcLand > arcSize) 0f else arcSize - arcLand




        // The fill color is transparent, so this path body adds no color of its own; what shows
        // comes from the shadow layer set in onDraw.
        shadowPaint.apply {
            color = Color.TRANSPARENT
            style = Paint.Style.FILL
            isAntiAlias = true
        }


        arcPaint.apply {
            color = arcColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        circlePaint.apply {
            color = circleColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }


    var rectPath = Path()
    var circlePath = Path()
    var arcPath = Path()
    var arcPath2 = Path()

    var gapSize = 20f

    var imgBitmap: Bitmap? = null

    var shadowOffsetY = 0f
    var shadowOffsetX = 0f

    var shadowTop = 0f
    var shadowBottom = 0f
    var shadowStart = 0f
    var shadowEnd = 0f

    var shadowRadius = 0f

    var shadowColor = Color.TRANSPARENT

    var radius = 0f
    var gapMarginsStart = 0f

    var arcSize = 0f
    var arcLand = 0f
    var arc2Size = 0f
    var arcColor = 0
    var circleColor = 0
    var arcMarginsEnd = 0f
    var shadowPaint = Paint()
    var circlePaint = Paint()
    var arcPaint = Paint()

    /**
     * Stores the image and invalidates, so the next onDraw draws it in place of the drawable.
     */
    fun setBitmap(imgBitmap: Bitmap) {
        this.imgBitmap = imgBitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        val centerW = width
        val centerH = height
        // The circles are centered arcMarginsEnd inside the rectangle's end edge.
        val arcW = centerW - shadowEnd - arcMarginsEnd
        // Vertical midpoint of the inset rectangle: with height 200, shadowTop 10 and shadowBottom
        // 30, this is 85 + 5 = 90, halfway between 10 and 170.
        val arcH = (centerH - shadowBottom) / 2 + shadowTop / 2

        rectPath.reset()
        rectPath.addRoundRect(
            RectF(shadowStart, shadowTop, centerW - shadowEnd, centerH - shadowBottom),
            radius,
            radius,
            Path.Direction.CW
        )

        // Cut a circular gap out of the rounded rect at its end edge
        circlePath.reset()
        // A positive gapMarginsStart moves the notch center past the edge, so the notch gets
        // shallower.
        circlePath.addCircle((centerW - shadowEnd + gapMarginsStart), arcH, gapSize, Path.Direction.CCW)
        rectPath.op(circlePath, Path.Op.DIFFERENCE)

        // The circles are drawn first, and the notched rectangle is subtracted from each, so only
        // the parts outside it (including inside the notch) get painted.
        if (arcSize > 0) {
            canvas?.save()
            arcPath.reset()
            arcPath.addCircle(arcW, arcH, arcSize, Path.Direction.CCW)
            arcPath.op(rectPath, Path.Op.DIFFERENCE)
            canvas?.drawPath(arcPath, arcPaint)
            canvas?.restore()
            if (arc2Size > 0) {
                canvas?.save()
                arcPath2.reset()
                arcPath2.addCircle(arcW, arcH, arc2Size, Path.Direction.CCW)
                arcPath2.op(rectPath, Path.Op.DIFFERENCE)
                canvas?.drawPath(arcPath2, circlePaint)
                canvas?.restore()
            }
        }

        canvas?.save()
        shadowPaint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor)
        canvas?.drawPath(rectPath, shadowPaint)
        canvas?.restore()

        canvas?.drawColor(0)
        // This clip is never restored, so everything drawn after it in this pass stays inside the
        // notched rectangle.
        canvas?.clipPath(rectPath)

        if (imgBitmap != null) {
            // The whole bitmap is scaled into the inset rectangle without keeping its aspect
            // ratio.
            val src = Rect(0, 0, imgBitmap!!.width, imgBitmap!!.height)
            val dis = Rect(
                shadowStart.toInt(), shadowTop.toInt(),
                (width - shadowEnd).toInt(),
                (height - shadowBottom).toInt()
            )
            canvas?.drawBitmap(imgBitmap!!, src, dis, null);
        } else super.onDraw(canvas)
    }
}
