/*
 * Draws one animated digit tile: a filled background whose left or right corners are rounded, the
 * current text centred on it, and a border-ring bitmap drawn over both. The attributes read in
 * initView set the colours, sizes, rounded side and starting text, while the tile shape, text
 * layout and border bitmap are built on the first onSizeChanged. setText stores a new value and
 * posts a one-second animator start to the main thread. The animator's start listener lays out the
 * new text and raises isSwitchText, each frame triggers a redraw, and its end listener copies the
 * new layout into the old fields. While switching, onDrawNumber slides the new text down from
 * above into place and pushes the old text down past the bottom edge.
 */
package com.ralroza.lyricmusic.view.clock.lattice

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.res.ResourcesCompat
import com.ralroza.lyricmusic.R
import kotlin.math.abs

class LatticeNumberView : View, ValueAnimator.AnimatorUpdateListener {

    /**
     * Chosen in initView from arc_radius: 1 gives LEFT and any other integer gives RIGHT; only the
     * corners on that side get radius mRound.
     */
    private var mRoundMode: RoundMode = RoundMode.LEFT
    /**
     * The initial 20 is replaced in initView by the half_width dimension.
     */
    private var mRound: Float = 20.0f
    private lateinit var mPathBg: Path
    private lateinit var mPaintBg: Paint
    private lateinit var mPaintText: Paint
    private lateinit var mValueAnimation: ValueAnimator
    private var mNewTextOrigin = 0f
    private var mNewTextBaseLines = 0f
    private var mNewTextHeight = 0f
    private var mOldTextOrigin = 0f
    private var mOldTextBaseLines = 0f
    private var mOldTextHeight = 0f
    /**
     * True only between the animator's start and end callbacks; it selects the two-text sliding
     * branch in onDrawNumber.
     */
    private var isSwitchText: Boolean = false
    private var mNewText = "0"
    private var mOldText = "0"
    /**
     * Distance the new baseline travels: its resting baseline plus the glyph descent, so at
     * animated value 1 the glyph sits fully above the top edge.
     */
    private var mNewTextSwitchStart = 0f
    /**
     * Distance the old baseline travels downward: view height minus the resting baseline plus the
     * glyph ascent, so at the end the glyph's top reaches the bottom edge.
     */
    private var mOldTextSwitchEnd = 0f
    private lateinit var mBgBitmap: Bitmap
    private lateinit var mPaintLine: Paint
    /**
     * Bounds filled by updateNewTextInfo; updateOldTextInfo reads rect.top from it, so it must run
     * after updateNewTextInfo for the same text.
     */
    var rect = Rect()
    private var mLineWidth = 1.0f

    enum class RoundMode {
        LEFT, RIGHT
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }


    fun initView(context: Context, attrs: AttributeSet?) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.LatticeNumberView)

        val bgColor = typeArray.getColor(R.styleable.LatticeNumberView_bg_color, Color.WHITE)
        val textColor = typeArray.getColor(R.styleable.LatticeNumberView_text_color, Color.BLACK)
        val textSize =
            typeArray.getDimension(R.styleable.LatticeNumberView_text_size, 20f).toFloat()
        // The default of 1 makes LEFT the rounded side when the attribute is absent.
        val round = typeArray.getInteger(R.styleable.LatticeNumberView_arc_radius, 1)
        val halfWidth = typeArray.getDimension(R.styleable.LatticeNumberView_half_width, 20F)
        val lineColor = typeArray.getColor(R.styleable.LatticeNumberView_line_color, Color.BLACK)
        mLineWidth = typeArray.getDimension(R.styleable.LatticeNumberView_line_width, 2F)
        mNewText = typeArray.getString(R.styleable.LatticeNumberView_initText) ?: "0"

        typeArray.recycle()

        mRoundMode = if (round == 1) RoundMode.LEFT else RoundMode.RIGHT
        mRound = halfWidth

        mPaintText = TextPaint()
        mPaintText.apply {
            style = Paint.Style.FILL
            color = textColor
            isFakeBoldText = true
            typeface = ResourcesCompat.getFont(context, R.font.din)
            mPaintText.textSize = textSize
            isAntiAlias = true
        }

        mPaintBg = Paint().apply {
            style = Paint.Style.FILL
            color = bgColor
            isAntiAlias = true
        }

        mPaintLine = Paint().apply {
            style = Paint.Style.FILL
            color = lineColor
            isAntiAlias = true
        }

        // The value falls linearly from 1 to 0 over 1000 ms, and onDrawNumber uses it directly as
        // the fraction of the slide still remaining.
        mValueAnimation = ValueAnimator.ofFloat(1.0f, 0.0f)
        mValueAnimation.duration = 1000
        mValueAnimation.interpolator = LinearInterpolator()
        mValueAnimation.addUpdateListener(this)
        // This start listener lays out mNewText before any frame is drawn; the next listener ends
        // sliding and promotes the new layout to old, so the following switch begins from the text
        // now shown.
        mValueAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                isSwitchText = true
                updateNewTextInfo()
            }

            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        mValueAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                isSwitchText = false
                updateOldTextInfo()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        mValueAnimation.repeatCount = 0
    }

    private fun updateNewTextInfo() {
        mPaintText.getTextBounds(mNewText, 0, mNewText.length, rect)
        // 以下代码为了确保新、老数字起效起点和终点一致
        val widthWonWidth = mPaintText.measureText(mNewText)
        // Example: a width of 100 and a text advance of 40 give origin 30; a height of 100 with
        // bounds top -30 and bottom 0 give text height 30, baseline 35 + 30 = 65, and switch start
        // 65.
        mNewTextOrigin = ((measuredWidth - widthWonWidth) / 2.0).toFloat()
        mNewTextHeight = abs(rect.height()).toFloat()
        mNewTextBaseLines =
            ((measuredHeight - mNewTextHeight) / 2.0 + abs(rect.top)).toFloat()
        // 切换开始
        mNewTextSwitchStart = mNewTextBaseLines + abs(rect.bottom)
    }

    private fun updateOldTextInfo() {
        mOldTextOrigin = mNewTextOrigin
        mOldTextBaseLines = mNewTextBaseLines
        mOldTextHeight = mNewTextHeight
        // 切换结束
        mOldTextSwitchEnd = height - mOldTextBaseLines + abs(rect.top)
        mOldText = mNewText
    }

    /**
     * 设置将要切换的目标值
     */
    fun setText(text: String) {
        // Equal text is ignored, so no animation is started; posting the start to the main looper
        // means the animator is always started on the main thread, whatever thread calls setText.
        if (mNewText != text) {
            mNewText = text
            Handler(Looper.getMainLooper()).post {
                mValueAnimation.start()
            }
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // Runs on every animation frame; postInvalidate schedules onDraw, which reads the current
        // animated value.
        postInvalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = measuredWidth
        val height = measuredHeight
        // The shape, layout and bitmap are built only on the first size change; later size changes
        // keep the first dimensions.
        if (!::mPathBg.isInitialized) {
            val leftRound = if (mRoundMode == RoundMode.LEFT) mRound else 0f
            val rightRound = if (mRoundMode == RoundMode.RIGHT) mRound else 0f
            mPathBg = Path()
            // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // the chosen side's two corners get mRound and the other side stays square.
            mPathBg.addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                floatArrayOf(
                    leftRound,
                    leftRound,
                    rightRound,
                    rightRound,
                    rightRound,
                    rightRound,
                    leftRound,
                    leftRound
                ),
                Path.Direction.CW
            )
            // Layout needs the measured size, so it is first computed here; setting old equal to
            // new gives the idle draw and the first switch a starting position.
            updateNewTextInfo()
            updateOldTextInfo()


            mBgBitmap = getBgBitmap(width, height, leftRound, rightRound)
        }
    }

    /**
     * Returns a transparent bitmap that holds only a ring mLineWidth thick, shaped like the
     * background and filled with the line colour.
     */
    fun getBgBitmap(width: Int, height: Int, leftRound: Float, rightRound: Float): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val mPaintCanvas = Canvas(bitmap)
        // The inner shape is inset by mLineWidth on every side but keeps the same corner radii.
        val region_a = Path()
        region_a.addRoundRect(
            RectF(
                mLineWidth,
                mLineWidth,
                width.toFloat() - mLineWidth,
                height.toFloat() - mLineWidth
            ),
            floatArrayOf(
                leftRound,
                leftRound,
                rightRound,
                rightRound,
                rightRound,
                rightRound,
                leftRound,
                leftRound
            ),
            Path.Direction.CW
        )

        val region_outer = Path()
        region_outer.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            floatArrayOf(
                leftRound,
                leftRound,
                rightRound,
                rightRound,
                rightRound,
                rightRound,
                leftRound,
                leftRound
            ),
            Path.Direction.CW
        )
        // Subtracting the inner shape from the outer one leaves only the ring between the two
        // outlines.
        region_outer.op(region_a, Path.Op.DIFFERENCE)
        mPaintCanvas.drawPath(region_outer, mPaintLine)

        return bitmap
    }

    fun onDrawNumber(canvas: Canvas) {
        if (isSwitchText) {
            // At value 1 the baseline equals minus the descent, which hides the glyph above the
            // top; at 0 it reaches the resting baseline.
            var newTextY = mNewTextBaseLines - mNewTextSwitchStart * (mValueAnimation.animatedValue as Float)
            canvas.drawText(mNewText, mNewTextOrigin, newTextY, mPaintText)

            var oldTextY =
                mOldTextBaseLines + mOldTextSwitchEnd * (1 - (mValueAnimation.animatedValue as Float))
            canvas.drawText(mOldText, mOldTextOrigin, oldTextY, mPaintText)

        } else {
            canvas.drawText(mNewText, mNewTextOrigin, mNewTextBaseLines, mPaintText)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            canvas.save()
            // Drawing order matters: the background goes first, the text over it, and the border
            // bitmap last, so the ring covers any text that reaches the edges.
            canvas.drawPath(mPathBg, mPaintBg)
            onDrawNumber(canvas)
            canvas.drawBitmap(mBgBitmap, 0f, 0f, mPaintBg)
            canvas.restore()
        }
    }
}
