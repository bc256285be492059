/*
 * Draws a disc whose background bitmap spins about the view's center, with nine icons placed every
 * 40 degrees around it and each kept upright. The init block calls initialize during construction,
 * which decodes every bitmap and builds a 500 ms animator. discRotation turns the disc by one
 * 40-degree step: update callbacks move curRotation away from frontRotation, and the start and end
 * callbacks advance lastRotation and frontRotation and report curIndex through discListener.
 * discJumpIndex snaps to a slot with no animation. While curRotation rests on lastRotation, the
 * icon at the top is drawn with its selected bitmap and highlight.
 */
package com.ralroza.lyricmusic.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.ralroza.lyricmusic.R

import timber.log.Timber

class DiscView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes), Animator.AnimatorListener {

    /**
     * When null, rotation steps still run but no one is notified.
     */
    var discListener: DiscListener? = null
    /**
     * The resting angle at which the current step began; it only changes in onAnimationEnd and
     * discJumpIndex.
     */
    private var frontRotation = 0F
    private var curRotation = 0F
    private var direction = 0
    private lateinit var valueAnimator: ValueAnimator
    /**
     * This is true from onAnimationStart to onAnimationEnd, and discRotation ignores calls during
     * that time.
     */
    private var isRunAnimator = false
    var TAG = "DiscView"
    private var mPaint: Paint = Paint()

    /** 图片数量 */
    private var size = 9

    /** 默认成员唱歌图片 */
    private var iconIds = arrayListOf(
        R.drawable.sunsui_main2,
        R.drawable.sunsui_main9,
        R.drawable.sunsui_main6,
        R.drawable.sunsui_main4,
        R.drawable.sunsui_main5,
        R.drawable.sunsui_main3,
        R.drawable.sunsui_main1,
        R.drawable.sunsui_main7,
        R.drawable.sunsui_main8
    )

    /** 选中的成员唱歌图片 */
    private var iconSelIds = arrayListOf(
        R.drawable.sunsui_main222,
        R.drawable.sunsui_main999,
        R.drawable.sunsui_main666,
        R.drawable.sunsui_main444,
        R.drawable.sunsui_main555,
        R.drawable.sunsui_main333,
        R.drawable.sunsui_main111,
        R.drawable.sunsui_main777,
        R.drawable.sunsui_main888
    )

    /** 各个item选中位置 */
    var handleIndexs = arrayListOf(6, 5, 4, 3, 2, 1, 0, 8, 7)

    /**
     * The styled attributes are read by position, so the indices must follow the order of
     * R.styleable.DiscView. iconSelIds needs at least as many entries as iconIds.
     */
    fun initialize(attrs: AttributeSet?) {
        /*1. 初始化自定义属性（下标对应 R.styleable.DiscView 中的属性）*/
        val ta = context.obtainStyledAttributes(attrs, R.styleable.DiscView)
        // The icon size defaults to 88 pixels, and the selected size and top margin default to 0.
        icWidth = ta.getDimension(6, 88f).toInt()
        icHeight = ta.getDimension(1, 88f).toInt()
        icSelWidth = ta.getDimension(5, 0f).toInt()
        icSelHeight = ta.getDimension(4, 0f).toInt()
        icMarginTop = ta.getDimension(2, 0f).toInt()
        val discBgSrc = ta.getResourceId(0, -1)
        val discSelSrc = ta.getResourceId(3, -1)
        ta.recycle()

        /*2. 初始化背景图片*/
        bgBitMap = BitmapFactory.decodeResource(resources, discBgSrc)
        // The fixed 40-degree step equals 360/size only while there are nine icons.
        size = iconIds.size

        selBgBitmap = BitmapFactory.decodeResource(resources, discSelSrc)

        itemBitmapList = ArrayList(size)
        itemSelBitmapList = ArrayList(size)

        /*3. 数据源放入bitmap*/
        for (i in 0 until size) {
            itemBitmapList.add(BitmapFactory.decodeResource(resources, iconIds[i]))
            itemSelBitmapList.add(BitmapFactory.decodeResource(resources, iconSelIds[i]))
        }

        /*4. 设置转盘的动画*/
        valueAnimator = ValueAnimator.ofFloat(0f, 40f)
        val duration = 500L
        valueAnimator.duration = duration
        valueAnimator.repeatCount = 0
        valueAnimator.repeatMode = ValueAnimator.RESTART
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.addUpdateListener {
            // Example: frontRotation -40, direction -1 and value 20 give (-40 - 20) % 360 = -60.
            // Kotlin's % keeps the sign, so angles stay between -360 and 360.
            curRotation = (frontRotation + direction * (it.animatedValue as Float)) % 360
            postInvalidate()
        }
        valueAnimator.addListener(this)
    }

    /**
     * 转盘旋转
     */
    fun discRotation(direction: RotationDirection) {
        if (isRunAnimator) {
            Timber.v("正在跑动画呢")
            return
        }
        this.direction = if (direction == RotationDirection.LEFT) -1 else 1
        valueAnimator.cancel()
        valueAnimator.start()
    }

    /**
     * 直接跳转到指定index，不播放动画
     */
    fun discJumpIndex(index: Int) {
        // The caller's index is mapped to a slot. For example, index 0 gives slot 6 and rotation
        // -240, which puts icon 6 at the top; index must be 0 to 8. All angles are set equal so
        // the slot draws as selected, and no listener is called.
        curIndex = handleIndexs[index]
        lastRotation = -1 * curIndex * 40
        frontRotation = lastRotation.toFloat()
        curRotation = lastRotation.toFloat()
        postInvalidate()
    }

    private var lastRotation = 0

    /** 当前选中的 index */
    private var curIndex = 0

    /**
     * 绘制item
     */
    private fun handleListBitmap(px: Float, py: Float, canvas: Canvas) {
        //item中心到顶部的距离
        val radius = icHeight / 2 + icMarginTop

        //转盘停止转动时才显示选中的item
        var isSel = false
        // onAnimationStart already set lastRotation to the target, so this stays false for the
        // whole step.
        if (curRotation.toInt() == lastRotation) {
            isSel = true
        }

        // These are the icon bounds before rotation: centered horizontally at the top of the view,
        // starting at icMarginTop.
        val rect = Rect(
            (px - icWidth / 2).toInt(),
            icMarginTop,
            (px + icWidth / 2).toInt(),
            icMarginTop + icHeight
        )

        itemBitmapList.forEachIndexed { index, icItem ->
            canvas.save()
            /*先转体*/
            val selfR = curRotation + index * 40
            //绕转盘中心旋转到该item的位置
            canvas.rotate(selfR, px, py)
            //绕item自身中心反向旋转，保证图片保持竖直
            canvas.rotate(-selfR, px, radius.toFloat())

            // The top icon satisfies index*40 + curRotation ≡ 0 (mod 360). Example: curRotation
            // -240 gives -240/40 = -6 and (9 + 6) % 9 = 6, so icon 6 is selected.
            if (isSel && (size - curRotation.toInt() / 40) % size == index) {
                //选中
                canvas.drawBitmap(
                    itemSelBitmapList[index],
                    Rect(
                        0,
                        0,
                        itemSelBitmapList[index].width,
                        itemSelBitmapList[index].height
                    ),
                    rect, mPaint
                )
                //背景
                canvas.drawBitmap(
                    selBgBitmap,
                    Rect(
                        0,
                        0,
                        selBgBitmap.width,
                        selBgBitmap.height
                    ),
                    Rect(
                        (px - icSelWidth / 2).toInt(),
                        radius - icSelHeight / 2,
                        (px + icSelWidth / 2).toInt(),
                        radius + icSelHeight / 2
                    ), mPaint
                )

            } else {
                canvas.drawBitmap(
                    icItem,
                    Rect(0, 0, icItem.width, icItem.height),
                    rect, mPaint
                )
            }
            canvas.restore()
        }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (canvas == null) return
        canvas.save()
        val px = canvas.width / 2f
        val py = canvas.height / 2f
        // Only the background takes this rotation and is stretched over the whole view. Restoring
        // afterwards lets each icon apply its own transforms.
        canvas.rotate(curRotation, px, py)
        canvas.drawBitmap(
            bgBitMap,
            Rect(0, 0, bgBitMap.width, bgBitMap.height),
            Rect(
                0,
                0,
                canvas.width,
                canvas.height
            ), mPaint
        )
        canvas.restore()
        //绘制自定义图标
        handleListBitmap(px, py, canvas)

    }

    private lateinit var bgBitMap: Bitmap
    private lateinit var itemBitmapList: ArrayList<Bitmap>
    private lateinit var itemSelBitmapList: ArrayList<Bitmap>
    private lateinit var selBgBitmap: Bitmap

    private var icWidth = 0
    private var icHeight = 0
    private var icSelWidth = 0
    private var icSelHeight = 0
    private var icMarginTop = 0

    /**
     * This block must stay after every property declaration, because Kotlin runs initializers in
     * textual order and a later one such as icWidth = 0 would overwrite what initialize set.
     */
    init {
        initialize(attrs)
    }

    override fun onAnimationStart(animation: Animator) {
        isRunAnimator = true
        // Example: a lastRotation of 0 with direction 1 becomes 40, which hides the highlight
        // until curRotation reaches it.
        lastRotation = (lastRotation + direction * 40) % 360
        // This reports the index from before the step.
        discListener?.rotationStart(curIndex)
    }

    override fun onAnimationEnd(animation: Animator) {
        isRunAnimator = false
        frontRotation = (frontRotation + direction * 40) % 360

        // This uses the same top-slot formula as drawing. Example: frontRotation -40 gives (9 + 1)
        // % 9 = 1.
        curIndex = (size - (frontRotation.toInt() / 40)) % size
        discListener?.rotationEnd(curIndex)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
