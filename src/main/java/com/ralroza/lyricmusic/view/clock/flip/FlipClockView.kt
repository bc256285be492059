/*
 * Draws one card of a flip clock: a view split at its middle, with the upper half showing the
 * incoming text and the lower half the outgoing text until a 3D flap swings down. nextText moves
 * the shown value into the outgoing slot, stores the new one and starts an 800 ms ValueAnimator.
 * Each animator tick stores its progress in mValue and requests a redraw, and onDraw uses that
 * value to choose and rotate the flap. In the first half of the animation the upper piece with the
 * old text turns edge-on; in the second half the lower piece with the new text turns from edge-on
 * to flat. All drawing shares one Camera, one Matrix and two paints, and the code resets the paint
 * colour before each use.
 */
package com.ralroza.lyricmusic.view.clock.flip

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator

import androidx.core.content.res.ResourcesCompat

import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.manager.LyricFontManager

import timber.log.Timber

class FlipClockView : View, ValueAnimator.AnimatorUpdateListener {

    /**
     * The Space color. 中间透明分隔线颜色
     */
    //默认透明
    private var mSpaceColor: Int = 0
    /**
     * Height in pixels of the gap between the halves; each half is clipped half of this value
     * short of the midline.
     */
    private var mSpace: Int = 0

    /**
     * The Padding offset y. 字的向下偏移量
     */
    private var mPaddingOffsetY: Int = 0

    // Utility
    private var mTextPaint: TextPaint = TextPaint()
    private var mPaint: Paint = Paint()

    /**
     * The Text size. 字体大小
     */
    private var mTextSize: Float = 0F

    //字体颜色
    private var mTextColor: Int = Color.WHITE

    /**
     * The Background color. 背景颜色
     */
    private var mBackgroundColor: Int = 0

    /**
     * The Letter spacing. 两个字中间的间距
     */
    private var mLetterSpacing = 0F

    /**
     * The Bitmap drawable. 背景(图片)
     */
    private var mBitmapDrawable: Bitmap? = null

    /**
     * Animation progress set by onAnimationUpdate; below 0.5 the upper flap is drawn, from 0.5 on
     * the lower one. The overshoot interpolator carries it past 1 before it settles back at 1.
     */
    private var mValue: Float = 0f

    // Animators
    private lateinit var mAnimator: ValueAnimator

    // customize duration
    private var mAnimationDuration: Long = 800

    // text
    private var mCurrentText: String = "00"

    /**
     * Text revealed by the flip; always drawn in the upper half and drawn on the lower flap after
     * the midpoint.
     */
    private var mNextText: String = ""

    /**
     * Glyph box height, descent minus ascent; ascent is negative, so ascent -40 and descent 10
     * give 50.
     */
    private var mTextHeight: Float = 0.toFloat()
    private var mCurrentTextWidth: Float = 0.toFloat()
    private var mNextTextWidth: Float = 0.toFloat()

    // Camera
    private var mCamera: Camera = Camera()
    /**
     * Shared by onDraw and both flap methods; each refills it from the camera before using it.
     */
    private var mMatrix: Matrix = Matrix()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Load attributes
        init(attrs, defStyle)
    }

    /**
     * Reads the styleable attributes by index, falling back to no gap or offset, text size 16,
     * white text and a black background, then builds the animator and sets up the text paint. The
     * TypedArray is recycled only after every value has been read from it.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.FlipClockView, defStyle, 0
        )
        mSpaceColor = typedArray.getColor(4, mSpaceColor)
        mSpace = typedArray.getInteger(3, 0)
        mPaddingOffsetY = typedArray.getInteger(5, 0)
        mTextSize = typedArray.getFloat(7, 16f)
        mTextColor = typedArray.getColor(6, Color.WHITE)
        mBackgroundColor = typedArray.getColor(0, Color.BLACK)
        mLetterSpacing = typedArray.getFloat(2, 0f)
        val resourceId = typedArray.getResourceId(1, -1)
        if (resourceId != -1) {
            // Kept as a Bitmap and stretched over the whole view on every draw.
            mBitmapDrawable = BitmapFactory.decodeResource(context.resources, resourceId)
        }
        typedArray.recycle()

        // Uses a ValueAnimator for updating
        mAnimator = ValueAnimator.ofFloat(0f, 1f)
        mAnimator.repeatCount = 0
        // duration 800 ms
        mAnimator.duration = mAnimationDuration
        mAnimator.addUpdateListener(this)
        // OvershootInterpolator pushes progress past 1 before it returns, so the lower flap swings
        // slightly past flat and back.
        mAnimator.interpolator = OvershootInterpolator()


        // Init paint
        mPaint.color = mBackgroundColor

        // Init centered text paint
        mTextPaint.textSize = mTextSize
        mTextPaint.color = mTextColor
        mTextPaint.typeface = ResourcesCompat.getFont(context, R.font.jd_zht)
        //内部setViewFont会用到mTextPaint
        if (ConstData.isSanSui()) {
            // Runs after the bundled font is assigned, so it changes the typeface only if that
            // lookup left none or the default one.
            setViewFont()
        }
        mTextPaint.letterSpacing = mLetterSpacing
        // Calculate the text height and widths
        mTextHeight = mTextPaint.fontMetrics.descent - mTextPaint.fontMetrics.ascent
        // Widths are cached here and in nextText, so drawing only centres the text and never
        // measures it.
        mCurrentTextWidth = mTextPaint.measureText(mCurrentText)
        mNextTextWidth = mTextPaint.measureText(mNextText)

        invalidate()
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable that has one; otherwise paints
     * it into a new ARGB_8888 bitmap of its intrinsic size.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        // 建立对应 bitmap
        val bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        } else {
            // Drawables with no positive intrinsic size get a 1x1 bitmap, so createBitmap never
            // receives a zero or negative size.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        // draw bitmap 与 建立的 bitmap 相关联
        val canvas = Canvas(bitmap)
        // Bounds are set to the full bitmap before drawing so the drawable fills it.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    //需要显示next的数字。
    fun nextText(context: String) {
        // Passing the same text again is ignored, so the card does not flip without a change.
        if (mNextText == context) {
            return
        }
        // The incoming text becomes the outgoing text and keeps its measured width. On the first
        // call the initial "00" is dropped and the empty string becomes current.
        mCurrentText = mNextText
        mCurrentTextWidth = mNextTextWidth
        mNextText = context
        if (ConstData.isSanSui()) {
            setViewFont()
        }
        // Measured after any font swap, so the width matches the typeface used to draw it.
        mNextTextWidth = mTextPaint.measureText(context)
        mAnimator.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = height.toFloat()
        val width = width.toFloat()

        canvas.save()

        // Applies the camera matrix on objects
        mCamera.save()
        // Moves the scene along the camera's depth axis by a twelfth of the height, for example 10
        // for a 120 px view, so the whole card is drawn with the same perspective as the flaps.
        mCamera.translate(0f, 0f, height / 12)
        mCamera.getMatrix(mMatrix)
        mCamera.restore()

        // Pre- and post-translation move the transform's origin to the view centre, so perspective
        // and rotation act around the centre and not the top-left corner.
        mMatrix.preTranslate(-width / 2, -height / 2)
        mMatrix.postTranslate(width / 2, height / 2)
        canvas.concat(mMatrix)

        // Draw middle line
        mPaint.color = mSpaceColor
        // The gap band is painted first, and the halves are clipped to stop at its edges, so it
        // stays visible.
        canvas.drawRect(0f, height / 2 - mSpace / 2f, width, height / 2 + mSpace / 2f, mPaint)
        mPaint.color = mBackgroundColor

        // Draw top, bottom and the flipping part
        drawTop(canvas)
        drawBottom(canvas)
        // The flap is drawn last so it covers whichever half it is over.
        drawFlip(canvas)

        canvas.restore()
    }

    /**
     * Draw the upper rectangle section with the shown text
     *
     * @param canvas
     */
    private fun drawTop(canvas: Canvas) {
        val height = height.toFloat()
        val width = width.toFloat()

        canvas.save()
        mPaint.color = mBackgroundColor
        canvas.clipRect(0f, 0f, width, height / 2 - mSpace / 2)
        if (mBitmapDrawable != null) {
            // The image is stretched over the full view and then clipped, so each half shows its
            // own half of the image.
            canvas.drawBitmap(
                mBitmapDrawable!!,
                Rect(0, 0, mBitmapDrawable!!.width, mBitmapDrawable!!.height),
                Rect(0, 0, width.toInt(), height.toInt()),
                mPaint
            )
        } else {
            Timber.v("drawTop")
            canvas.drawRect(0f, 0f, width, height, mPaint)
        }
        //以左上角为原点。需要计算垂直居中。
        canvas.drawText(
            mNextText, (width - mNextTextWidth) / 2, height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mPaddingOffsetY, mTextPaint
        )
        canvas.restore()
    }

    /**
     * Draw the bottom rectangle section
     *
     * @param canvas
     */
    private fun drawBottom(canvas: Canvas) {
        val height = height.toFloat()
        val width = width.toFloat()

        canvas.save()
        // Skipped once progress reaches 1, overshoot included, because the lower flap then covers
        // this half with the new text.
        if (mValue < 1) {
            // Draw background
            mPaint.color = mBackgroundColor
            canvas.clipRect(0f, height / 2f + mSpace / 2, width, height)

            if (mBitmapDrawable != null) {
                canvas.drawBitmap(
                    mBitmapDrawable!!,
                    Rect(0, 0, mBitmapDrawable!!.width, mBitmapDrawable!!.height),
                    Rect(0, 0, width.toInt(), height.toInt()),
                    mPaint
                )
            } else {
                canvas.drawRect(0f, 0f, width, height, mPaint)
            }
            //后绘制的元素可能会覆盖先绘制的元素，此处是绘制到下边了。
            // Draw bottom
            canvas.drawText(
                mCurrentText, (width - mCurrentTextWidth) / 2, height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mPaddingOffsetY, mTextPaint
            )
        }
        canvas.restore()
    }

    /**
     * Draw the flipping text
     *
     * @param canvas
     */
    private fun drawFlip(canvas: Canvas) {
        // At progress 0.5 the flap is edge-on, which is where it switches from the old upper piece
        // to the new lower piece.
        if (mValue < 0.5f) {
            drawFlipTop(canvas)
        } else {
            drawFlipBottom(canvas)
        }
    }

    /**
     * Draw the drop top animation on the upper section
     *
     * @param canvas
     */
    private fun drawFlipTop(canvas: Canvas) {
        val height = height.toFloat()
        val width = width.toFloat()

        canvas.save()
        mCamera.save()
        mPaint.color = mBackgroundColor

        // Consider only half the animation. It starts from 0 to -90 deg
        mCamera.rotateX(-180 * mValue)

        // At progress 0.25 the angle is -45 degrees, halfway to edge-on.
        mCamera.getMatrix(mMatrix)
        mCamera.restore()

        mMatrix.preTranslate(-width / 2, -height / 2)
        mMatrix.postTranslate(width / 2, height / 2)
        // Concatenated before clipping, so the clip and the drawing both tilt with the flap.
        canvas.concat(mMatrix)
        canvas.clipRect(0f, 0f, width, height / 2 - mSpace / 2)
        if (mBitmapDrawable != null) {
            canvas.drawBitmap(
                mBitmapDrawable!!,
                Rect(0, 0, mBitmapDrawable!!.width, mBitmapDrawable!!.height),
                Rect(0, 0, width.toInt(), height.toInt()),
                mPaint
            )
        } else {
            canvas.drawRect(0f, 0f, width, height, mPaint)
        }
        // The baseline is height/2 minus half of (descent + ascent). With ascent -40 and descent
        // 10 it lands at height/2 + 15, which centres the glyph box on the midline before
        // mPaddingOffsetY moves it down.
        canvas.drawText(
            mCurrentText, (width - mCurrentTextWidth) / 2, height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mPaddingOffsetY, mTextPaint
        )

        canvas.restore()
    }

    /**
     * Draw the drop bottom animation on the middle section
     *
     * @param canvas
     */
    private fun drawFlipBottom(canvas: Canvas) {
        val height = height.toFloat()
        val width = width.toFloat()

        canvas.save()
        mCamera.save()
        mPaint.color = mBackgroundColor

        // Consider only half the animation. It starts from 90 to 0 deg
        mCamera.rotateX(180 - 180 * mValue)

        // 180 - 180*mValue gives 90 degrees at 0.5, 45 at 0.75 and 0 at 1. During overshoot the
        // angle turns slightly negative, tipping the flap past flat before it settles.
        mCamera.getMatrix(mMatrix)
        mCamera.restore()

        mMatrix.preTranslate(-width / 2, -height / 2)
        mMatrix.postTranslate(width / 2, height / 2)
        canvas.concat(mMatrix)
        // The lower-half clip lies in rotated coordinates, so it folds together with the flap.
        canvas.clipRect(0f, height / 2 + mSpace / 2, width, height)
        if (mBitmapDrawable != null) {
            canvas.drawBitmap(
                mBitmapDrawable!!,
                Rect(0, 0, mBitmapDrawable!!.width, mBitmapDrawable!!.height),
                Rect(0, 0, width.toInt(), height.toInt()),
                mPaint
            )
        } else {
            canvas.drawRect(0f, 0f, width, height, mPaint)
        }
        canvas.drawText(
            mNextText, (width - mNextTextWidth) / 2, height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mPaddingOffsetY, mTextPaint
        )

        canvas.restore()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator was built with ofFloat, so animatedValue is a Float. postInvalidate only
        // queues onDraw and may be called from any thread.
        mValue = (animation.animatedValue as Float)
        // force onDraw call
        postInvalidate()
    }

    override fun onAnimationEnd() {
        super.onAnimationEnd()

    }

    private fun setViewFont() {
        if (mTextPaint.typeface == null || mTextPaint.typeface == Typeface.DEFAULT) {
            // Replaces only a missing or default typeface, so a font that is already loaded is
            // kept.
            mTextPaint.typeface = LyricFontManager.getClockFont(1)
        }
    }
}
