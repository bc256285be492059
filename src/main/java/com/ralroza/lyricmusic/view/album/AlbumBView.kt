/*
 * Shows the current song's cover on a disc view and a flat image view and, in mode 0, a blurred
 * full-screen background, and animates the change of cover between songs. A switch runs as a
 * cycle: startSwitchAlbums slides both views out, the disc animation's end listener asks
 * MusicManager for the new image, the MusicManager callback loads the returned bitmap or a random
 * default one, and once the image is set endSwitchAlbums slides the views back. isWaitEnd,
 * isStartAnimation and waitAlbumInfo carry the state between these steps, and any request that
 * arrives mid-cycle replaces waitAlbumInfo and is picked up when the cycle ends. init() must run
 * after the view is attached to a tree with a LifecycleOwner, because every coroutine is launched
 * in that owner's scope.
 */
package com.ralroza.lyricmusic.view.album

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import com.ralroza.lyricmusic.view.BlurTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random
import timber.log.Timber

class AlbumBView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), AlbumInterface {

    private val TAG = "AlbumBView"

    private lateinit var bgImage: ImageView        // 背景图
    private lateinit var albumDiscView: AlbumDiscView   // 专辑
    private lateinit var albumImgView: ImageView

    override var loadingListener: LoadingListener? = null

    /**
     * Read from the styled attribute at index 0 (default 0); init() maps 0 to SMALL_ALBUM with the
     * background shown and 1 to SMALL_ALBUM_DEVIATE with it hidden, while any other value keeps
     * SMALL_ALBUM and leaves the background's visibility alone.
     */
    var mode: Int = 0
    private var mAlbumUrl: String? = ""
    private var myAlbumType = AlbumType.SMALL_ALBUM

    /**
     * Set when the disc's slide-out starts and cleared after the next image is applied;
     * updateBgImage runs the slide-back only while it is true, so plain loads with no pending
     * switch do not animate.
     */
    var isStartAnimation = false
    /**
     * True from the start of a slide-out until the slide-back ends; while set, startSwitchAlbums
     * only stores the newest info and does not start a second cycle.
     */
    var isWaitEnd = false

    private lateinit var layoutAllAlbum: ConstraintLayout
    /**
     * Keeps startAnimate and stopAnimate from repeating the same call on the disc;
     * forceStartAnimate skips this check.
     */
    private var isHaveAnimate = false
    private var curBitmap: Bitmap? = null

    // 用于存储待处理的专辑信息
    var waitAlbumInfo: AlbumInfo? = null

    /**
     * Serialises startSwitchAlbums only; the listeners and the MusicManager callback read and
     * write the same fields without taking it.
     */
    private val lock = Any()

    // 进入动画监听器
    private val startAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            isStartAnimation = true
        }

        // The disc's slide-out has finished, so the newest pending request is sent now; requests
        // that came in while it was sliding were merged into waitAlbumInfo.
        override fun onAnimationEnd(animation: Animator) {
            reqSwitchAlbum(waitAlbumInfo)
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    // 退出动画监听器
    private val endAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            // Clearing this before the call below lets a request that arrived during the cycle
            // start a new one; if none arrived, waitAlbumInfo is null and that call returns at
            // once.
            isWaitEnd = false
            // 检查是否有待处理的动画
            startSwitchAlbums(waitAlbumInfo)
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    // 依附在 View 树上的 LifecycleOwner 的协程作用域
    private val lifecycleScope: CoroutineScope
        get() = findViewTreeLifecycleOwner()?.lifecycleScope
            ?: error("View 未关联到 LifecycleOwner")

    /**
     * Only the attributes are read here; the child views are created in init(), so the lateinit
     * fields must not be touched before it is called.
     */
    init {
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.AlbumBView)
        mode = typedArray.getInteger(0, 0)
        typedArray.recycle()
    }

    /**
     * Inflates view_b_album into this layout and binds the children, then applies the mode and
     * shows a random default cover; it also registers the MusicManager callback unless the white
     * window style is on, and without that callback no switch ever finishes.
     */
    fun init() {

        val root = LayoutInflater.from(context).inflate(R.layout.view_b_album, this)

        bgImage = root.findViewById(R.id.img_album_bg)
        albumDiscView = root.findViewById(R.id.album_disc_view)
        albumImgView = root.findViewById(R.id.img_album_view)
        layoutAllAlbum = root.findViewById(R.id.layout_all_album)

        when (mode) {
            0 -> {
                myAlbumType = AlbumType.SMALL_ALBUM
                bgImage.visibility = View.VISIBLE
            }

            1 -> {
                myAlbumType = AlbumType.SMALL_ALBUM_DEVIATE
                bgImage.visibility = View.GONE

                if (DevModel.isAlbumOffsetDev()) {
                    val params = layoutAllAlbum.layoutParams as LayoutParams
                    params.bottomMargin = AlbumView.MARGIN_BOTTOM
                    layoutAllAlbum.layoutParams = params
                }
            }
        }

        loadDefaultImg()

        // 注册音乐管理器回调
        if (!DevModel.isWhiteWindowStyle()) {
            addMusicManagerCallback()
        }
    }


    // 音乐管理器回调处理
    override fun addMusicManagerCallback() {
        // A non-null waitAlbumInfo means a newer song was requested while this result was loading,
        // so this result is dropped and the newer one is requested instead; otherwise a code of
        // 200 with a bitmap shows that bitmap and any other result shows a default cover.
        MusicManager.addCallback { musicResult ->
            Timber.v("addMusicManagerCallback musicResult")
            if (waitAlbumInfo != null) {
                reqSwitchAlbum(waitAlbumInfo)
            } else {
                val bitmap = musicResult.data
                if (musicResult.code == 200 && bitmap != null) {
                    // 数据逻辑
                    loadNetworkBitmapAlbum(bitmap)
                } else {
                    // 加载默认专辑图
                    loadDefaultAlbum()
                }
            }
        }
    }

    // 加载默认专辑图
    private fun loadDefaultAlbum() {
        Timber.i("loadDefaultAlbum")
        mAlbumUrl = null
        // A hidden view with no switch in progress keeps its old image; a pending switch still
        // loads the default image so the cycle can reach endSwitchAlbums.
        if(visibility == View.VISIBLE || isWaitEnd){
            loadDefaultImg()
        }
    }

    /**
     * 加载网络图片
     */
    private fun loadNetworkBitmapAlbum(bitmap: Bitmap) {
        lifecycleScope.launch(Dispatchers.IO) {
            curBitmap = bitmap
            loadAlbumBitmap(bitmap)
        }
    }

    /**
     * 随机加载一张默认专辑图
     */
    private fun loadDefaultImg() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The index lies in 0 until size, for example 0..3 when there are four resources; an
            // empty list makes nextInt throw.
            val randomIndex = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
            val resId = AlbumType.ALBUM_RESOURCE_ID[randomIndex]
            curBitmap = resources.getDrawable(resId).toBitmap()
            curBitmap?.let {
                loadAlbumBitmap(it)
            }
        }
    }

    /**
     * 更新专辑
     */
    private suspend fun loadAlbumBitmap(bitmap: Bitmap) {
        // The disc view and the flat image view both get the bitmap from getRoundedCornerBitmap
        // with 15 and the current type's masksAColor, while the background is built from the
        // unmodified input.
        val roundBitmap =
            AlbumInterface.getRoundedCornerBitmap(bitmap, 15, albumType.masksAColor)
        try {
            // Views may only be changed on the main thread, and the caller runs on Dispatchers.IO.
            withContext(Dispatchers.Main) {
                // 更新专辑
                albumDiscView.updateAlbumImg(roundBitmap, true)
                albumImgView.setImageBitmap(roundBitmap)
            }
            updateBgImage(bitmap)
        } catch (e: Exception) {
            Timber.e("加载图片失败")
            e.printStackTrace()
        }
    }

    // 更新背景图片
    private suspend fun updateBgImage(bitmap: Bitmap) {
        // This mode has no background, so once the cover is set it only waits 700 ms before
        // sliding the views back.
        if (myAlbumType == AlbumType.SMALL_ALBUM_DEVIATE) {
            if (isStartAnimation) {
                // 延迟调用
                delay(700)
                endSwitchAlbums()
            }
            isStartAnimation = false
        } else {
            val nBitmap = AlbumInterface.addGrayscaleMask(bitmap, albumType.masksBColor)
            // The current background stays as the placeholder until the new one is ready; the
            // image gets the type's masksBColor mask, is scaled to the device screen size and
            // blurred with BG_RADIUS and BG_SAMPLING, and the memory cache stays enabled.
            val glideRequest = Glide.with(this@AlbumBView)
                .load(nBitmap)
                .placeholder(bgImage.drawable)
                .override(DevModel.getDevScreen().width, DevModel.getDevScreen().height)
                .transform(BlurTransformation(AlbumView.BG_RADIUS, AlbumView.BG_SAMPLING))
                .dontAnimate()
                .skipMemoryCache(false)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A failed background falls back to a default cover, so a switch still in
                        // progress gets a new image and can finish.
                        loadDefaultAlbum()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The slide-back waits until the blurred background is ready; returning
                        // false here and in onLoadFailed lets Glide still update the target
                        // itself.
                        if (isStartAnimation) {
                            lifecycleScope.launch {
                                delay(700) // 等待进场动画完成
                                endSwitchAlbums()
                            }
                        }

                        isStartAnimation = false
                        return false
                    }
                })
            // 在主线程把背景图加载到控件上
            withContext(Dispatchers.Main) {
                // Glide must start the request on the main thread, while the callers of this
                // method run on IO.
                glideRequest.into(bgImage)
            }
        }
    }

    /**
     * 当前专辑样式
     */
    override val albumType: AlbumType get() {
        return myAlbumType
    }

    /**
     * 停止专辑旋转
     */
    override fun stopAnimate() {
        Timber.d("stop isHaveAnimate  === $isHaveAnimate")
        // Stopping when not running is a no-op; the flag is cleared after the disc stops so the
        // next startAnimate takes effect.
        if (!isHaveAnimate) {
            return
        }
        mAlbumUrl = null // 清除专辑，下次可重新显示
        albumDiscView.stopAnimate()
        isHaveAnimate = false
    }

    /**
     * 开启专辑旋转
     */
    override fun startAnimate() {
        Timber.d("start isHaveAnimate  === $isHaveAnimate")
        if (isHaveAnimate) {
            return
        }
        albumDiscView.startAnimate()
        isHaveAnimate = true
    }

    /**
     * 隐藏专辑
     */
    override fun invisibleAlbum() {
        // Acts only on a VISIBLE view, so a view that is already INVISIBLE or GONE keeps its state
        // and its disc state.
        if (this.visibility == View.VISIBLE) {
            this.visibility = View.INVISIBLE
            stopAnimate()
        }
    }

    /**
     * 显示专辑
     */
    override fun visibleAlbum() {
        this.visibility = View.VISIBLE
        startAnimate()
    }

    /**
     * 强制开启专辑旋转
     */
    override fun forceStartAnimate() {
        Timber.d("forceStart")
        // Unlike startAnimate this starts the disc even when the flag already says it is running,
        // and then sets the flag.
        albumDiscView.startAnimate()
        isHaveAnimate = true
    }

    override fun clear() {
    }

    // 开始切歌动画
    fun startSwitchAlbums(albumInfo: AlbumInfo?) {
        synchronized(lock) {
            Timber.i("startSwitchAlbums")

            if (albumInfo == null) return

            // 不可见时直接切换，无需动画
            if (visibility != View.VISIBLE) {
                // While hidden there is no slide animation, so the image is requested at once and
                // isWaitEnd is left unset.
                reqSwitchAlbum(albumInfo)
                return
            }

            // 将当前专辑信息保存起来，等待退出动画完成后再处理
            waitAlbumInfo = albumInfo

            // A cycle is already running; the info stored above is the one its end listener will
            // send, so only the latest request among several quick ones is loaded.
            if (isWaitEnd) {
                return // 等等，其他的会处理
            }

            isWaitEnd = true
            Timber.i("waitAlbumInfo")
            // 确保在退出动画进行前，不处理新的数据
            lifecycleScope.launch {
                // Only the disc's animator carries a listener, so the cycle moves on once, when
                // the disc's 1000 ms slide-out ends.
                startViewAnimation(albumImgView, 1000L, AlbumView.IMG_TRANSLATION_X, null)
                startViewAnimation(albumDiscView, 1000L, AlbumView.DISC_TRANSLATION_X, startAnimatorListener)
            }
        }
    }

    // 处理动画结束后的专辑切换
    private fun endSwitchAlbums() {
        Timber.i("startAnimate2")
        // 通知加载完成
        if (visibility == View.VISIBLE) {
            // Notifies the listener only while visible; the slide-back runs either way so the
            // views end at translation 0.
            loadingListener?.loadingOk()
        }

        lifecycleScope.launch {
            // 退出动画确保回到原位置
            startViewAnimation(albumImgView, 1000L, 0f, null)
            startViewAnimation(albumDiscView, 1000L, 0f, endAnimatorListener)
        }
    }

    // 实际请求切换专辑图片
    private fun reqSwitchAlbum(albumInfo: AlbumInfo?) {
        Timber.i("reqSwitchAlbum")

        if (albumInfo == null) return
        // 复制对象，避免数据竞争
        val cloneInfo = albumInfo.copy()
        // The request goes out with the copy and the pending slot is cleared, so the MusicManager
        // callback applies the result unless a newer request has filled the slot again.
        waitAlbumInfo = null
        MusicManager.getSongDisplayImg(
            cloneInfo.songKey,
            cloneInfo.songName,
            cloneInfo.artist,
            cloneInfo.picName,
            cloneInfo.isMsgLyricSongName
        )
    }

    // 通用平移动画
    private fun startViewAnimation(
        view: View,
        duration: Long,
        translationX: Float,
        listener: Animator.AnimatorListener? = null
    ) {
        // view.animate() reuses one animator for each view, so setListener is always called, even
        // with null, to drop a listener left from an earlier run that would otherwise fire again.
        view.animate().setInterpolator(LinearInterpolator())
            .setDuration(duration)
            .translationX(translationX)
            .setListener(listener)
            .start()
    }
}
