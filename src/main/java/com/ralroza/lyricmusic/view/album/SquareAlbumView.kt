/*
 * Shows an album cover in a square image view. Each bitmap, either the track's cover from
 * MusicManager or a random built-in default, gets a gray mask and a light mask on a background
 * coroutine. The result is then set on the main thread. init() inflates the layout, applies
 * device-specific sizing, shows a default cover and, when enabled, subscribes to track results.
 * Image loading needs the view tree's lifecycle owner, so init() must run after the view is
 * attached; calling it earlier makes the lifecycleScope getter throw.
 */
package com.ralroza.lyricmusic.view.album

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

class SquareAlbumView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr),
    AlbumInterface {
    override var loadingListener: LoadingListener? = null
    /**
     * Resolved on each access, so coroutines belong to whatever lifecycle owns the view tree and
     * are cancelled with it; with no owner, access throws IllegalStateException.
     */
    private val lifecycleScope: CoroutineScope
        get() = this.findViewTreeLifecycleOwner()?.lifecycleScope ?: throw IllegalStateException("View 未关联到 LifecycleOwner")


    /**
     * Both are set only by init(); reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var layout:View
    lateinit var vAlbumImg: ImageView

    fun init() {
        layout = LayoutInflater.from(context).inflate(R.layout.layout_square_album, this as ViewGroup)

        vAlbumImg = layout.findViewById<ImageView>(R.id.img_square_album)

        if(DevModel.isA6OrA8Config()){
            // On A6/A8 configurations the image gets a fixed 429 by 421 size in pixels, because
            // layout params are in pixels, replacing the size from the layout file.
            var layoutParams = vAlbumImg.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = 429
            layoutParams.height = 421
            layoutParams.horizontalBias = 0.25f
            vAlbumImg.layoutParams = layoutParams
        }

        loadDefaultImg()
        if(DevModel.openSquareAlbumCallback()) {
            addMusicManagerCallback()
        }
    }

    override fun addMusicManagerCallback() {
        val view = this
        MusicManager.addCallback{ musicResult ->
            // A 200 result without a cover (no match) shows the default image too.
            val bitmap = musicResult.data
            if (musicResult.code == 200 && bitmap != null) {
                view.loadRoundAlbumBitmap(bitmap)
            } else {
                view.loadDefaultImg()
            }
        }
    }

    private fun loadRoundAlbumBitmap(bitmap: Bitmap){
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 异步加载 Drawable 上的遮罩
            val maskDrawable: Drawable = resources.getDrawable(R.drawable.album_mask)
            val maskBitmap: Bitmap = maskDrawable.toBitmap()

            // 2. 添加灰色遮罩
            var resultBitmap = AlbumInterface.addGrayscaleMask(bitmap, albumType.masksAColor)
            // 3. 添加专辑光遮罩
            var resultBitmap2 = AlbumInterface.addBitmapMask(
                resultBitmap,
                maskBitmap,
                505,
                505,
                14
            )


            // 4. 切换到主线程更新 UI
            withContext(Dispatchers.Main) {
                vAlbumImg.setImageBitmap(resultBitmap2)
            }
            // Checked after the image is set, so loadingOk is reported only while the view is
            // shown; a hidden view updates its image without notifying the listener.
            if (visibility == View.VISIBLE) {
                loadingListener?.loadingOk()
            }
        }
    }

    private fun loadDefaultImg(){
        // Picks one default cover resource uniformly at random; an empty ALBUM_RESOURCE_ID would
        // make nextInt throw IllegalArgumentException.
        val index = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
        val resId = AlbumType.ALBUM_RESOURCE_ID[index]
        val bitmap = BitmapFactory.decodeResource(resources, resId)

        loadRoundAlbumBitmap(bitmap)
    }

    override val albumType: AlbumType get() {
        return AlbumType.SQUARE_ALBUM
    }

    override fun startAnimate() {
    }

    override fun forceStartAnimate() {
    }

    override fun stopAnimate() {
    }

    override fun clear() {
    }

    override fun invisibleAlbum() {
        // Hides with GONE, so the view also gives up its layout space, and later loads stop
        // reporting loadingOk until visibleAlbum() runs.
        if(visibility == View.VISIBLE){
            visibility = View.GONE
        }
    }

    override fun visibleAlbum() {
        if(visibility != View.VISIBLE){
            visibility = View.VISIBLE
        }
    }
}
