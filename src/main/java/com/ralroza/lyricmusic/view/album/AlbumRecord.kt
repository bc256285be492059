/*
 * Draws a spinning record disc. A bitmap is picked at random from AlbumType.ALBUM_RESOURCE_ID, or
 * delivered by MusicManager, and is turned into the record image on a background coroutine by
 * AlbumInterface.getCircleAlbumBitmap. onDraw paints that image rotated by the current value of an
 * endless 0–360 animator. The constructor reads the attributes and builds the animator, and each
 * animator tick posts a redraw. init() must be called before anything is drawn, and the visibility
 * methods start and stop the spin.
 */
package com.ralroza.lyricmusic.view.album

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumRecord @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle), AlbumInterface {

    private lateinit var mViewRect: Rect
    private var mHoleR = 25f // 中心圆孔尺寸

    private val mPaint = Paint()
    private var screenRect: Rect? = null
    private lateinit var mAlbumRecordRect: Rect
    private lateinit var mAlbumRecordBitmap: Bitmap

    /**
     * Reads the hole radius and aperture radius from styled attribute indices 2 and 1, and keeps
     * the field defaults when an attribute is absent.
     */
    private fun initAttrs(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AlbumRecord)
        mHoleR = typedArray.getDimension(2, mHoleR)
        mApertureR = typedArray.getDimension(1, mApertureR)
        typedArray.recycle()

        mPaint.apply {
            style = Paint.Style.FILL
            color = Color.BLUE
            isAntiAlias = true
        }

        // Makes one full turn every 20000 ms at constant speed, forever. The listener only
        // requests redraws, and onDraw reads animatedValue itself.
        mValueAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = 20000
            interpolator = LinearInterpolator()
            addUpdateListener { postInvalidate() }
        }
    }

    /**
     * The view must be attached to a LifecycleOwner, because lifecycleScope throws
     * IllegalStateException otherwise. isInit is set before the image load finishes, so onDraw's
     * isInitialized checks cover the gap.
     */
    fun init() {
        loadDefaultImg(false) // 初始化时加载默认图片

        isInit = true // 初始化完成后设置
        // Only R1-configured devices subscribe to album updates from MusicManager.
        if (DevModel.getDevHxType().isR1Config()) {
            addMusicManagerCallback()
        }
    }

    private fun loadDefaultImg(isDraw: Boolean = false){
        lifecycleScope.launch(Dispatchers.IO) {
            // An empty ALBUM_RESOURCE_ID makes nextInt throw.
            val randomIndex = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
            val drawable: Drawable =
                resources.getDrawable(AlbumType.ALBUM_RESOURCE_ID[randomIndex])
            val bitmap: Bitmap = drawable.toBitmap()
            updateAlbumImg(bitmap, isDraw)
        }
    }

    /**
     * Processes the bitmap on the caller's dispatcher, which is IO everywhere in this class. With
     * isDraw false, the new image shows at the next redraw, for example the next animator tick.
     */
    suspend fun updateAlbumImg(bitmap: Bitmap, isDraw: Boolean = false) {
        val imgBitmap = AlbumInterface.getCircleAlbumBitmap(
            bitmap,
            mRecordR,
            mApertureR.toInt(),
            mHoleR.toInt(),
            albumType.masksAColor,
            albumType.masksBColor
        )
        mAlbumRecordBitmap = imgBitmap
        imgBitmap.also {
            // The source rect covers the whole processed image, which onDraw scales into
            // mViewRect.
            mAlbumRecordRect = Rect(0, 0, it.width, it.height)
        }
        // 需要绘制时才刷新
        if (isDraw) {
            // 刷新绘制在 UI 线程执行
            withContext(Dispatchers.Main) {
                postInvalidate()
            }
        }
    }

    private var mApertureR = 66f // 光圈尺寸
    private var mRecordR = 540 // 唱片尺寸

    /**
     * The rects are computed only on the first measure, so later size changes are ignored. For
     * example, a 1200x1200 view with mRecordR 540 gives mViewRect (60,60,1140,1140), a 1080-pixel
     * square centred in the view.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 获取绘制区域矩
        if (screenRect == null) {
            // 获取绘制区域 Rect
            screenRect = Rect(0, 0, measuredWidth, measuredHeight)
            // 计算旋转区域
            mViewRect = Rect(
                (measuredWidth - mRecordR * 2) / 2,
                (measuredHeight - mRecordR * 2) / 2,
                (measuredWidth + mRecordR * 2) / 2,
                (measuredHeight + mRecordR * 2) / 2
            )
        }
    }

    private var isInit = false // 初始化标志
    /**
     * Rotates about the view centre, which matches the centre of mViewRect as long as the size is
     * unchanged since the first measure.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (!isInit || !::mAlbumRecordBitmap.isInitialized || !::mAlbumRecordRect.isInitialized) return

        canvas?.let {
            val angle = mValueAnimator.animatedValue as Float

            // 保存画布状态
            it.save()
            // 动态旋转画布
            it.rotate(angle, width / 2f, height / 2f) // 围绕视图中心旋转
            // 旋转绘制方法
            it.drawBitmap(mAlbumRecordBitmap, mAlbumRecordRect, mViewRect, mPaint)

            // 恢复画布状态
            it.restore()
        }
    }

    // 接口实现
    override val albumType: AlbumType
        get() = AlbumType.RECORD_ALBUM
    override var loadingListener: LoadingListener? = null
    lateinit var mValueAnimator: ValueAnimator
    override fun stopAnimate() {
        mValueAnimator.cancel()
    }

    override fun startAnimate() {
        mValueAnimator.start()
    }

    /**
     * Stops the animator only if the view was visible. visibleAlbum restarts it every time, so the
     * spin begins again from 0 degrees.
     */
    override fun invisibleAlbum() {
        if (visibility == View.VISIBLE) {
            visibility = View.INVISIBLE
            stopAnimate()
        }
    }

    override fun visibleAlbum() {
        visibility = View.VISIBLE
        startAnimate()
    }

    override fun addMusicManagerCallback() {
        MusicManager.addCallback { musicResult ->
            val bitmap = musicResult.data
            // Any other code, or a null bitmap, falls back to a random default image that is
            // redrawn at once.
            if (musicResult.code == 200 && bitmap != null) {
                lifecycleScope.launch(Dispatchers.IO) {
                    updateAlbumImg(bitmap, true)
                }
            } else {
                loadDefaultImg(true)
            }
        }
    }

    override fun clear() {}
    override fun forceStartAnimate() {
        mValueAnimator.start()
    }

    /**
     * The LifecycleOwner is looked up again on every access.
     */
    private val lifecycleScope: CoroutineScope
        get() = ViewTreeLifecycleOwner.get(this)?.lifecycleScope
            ?: throw IllegalStateException("View 未关联到 LifecycleOwner")

    init {
        initAttrs(attrs)
    }
}
