/*
 * Shows a cover image that starts as a random built-in album picture. On devices where music
 * playback is enabled, it is replaced by the bitmap delivered through MusicManager callbacks. init
 * inflates the layout and must run first, because it sets imageView, which every later image call
 * uses. Each callback result is applied inside the view's lifecycle coroutine scope, and any
 * result without a usable bitmap falls back to a random picture.
 */
package com.ralroza.lyricmusic.view.album

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.common.DeviceValueMap
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ArtCoverView : ConstraintLayout, AlbumInterface {

    private val TAG = "ArtCoverView"

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    lateinit var imageView: ImageView
    override var loadingListener: LoadingListener? = null

    /**
     * 视图所在 LifecycleOwner 的协程作用域，未关联时抛出异常
     */
    private val lifecycleScope: CoroutineScope
        get() = ViewTreeLifecycleOwner.get(this)?.lifecycleScope
            ?: throw IllegalStateException("View 未关联到 LifecycleOwner")

    /**
     * Inflates into this view. For the A6/A8 configuration it then fixes the cover at 1020 by 1020
     * pixels, hides the black mask and swaps in the second masked overlay, all before the first
     * random cover is loaded.
     */
    fun init(){
        val v = LayoutInflater.from(context).inflate(R.layout.view_art_cover, this)
        imageView = v.findViewById(R.id.img_art_cover_bg)
        val ivMasked = v.findViewById<ImageView>(R.id.iv_masked)
        val ivBlackMasks = v.findViewById<ImageView>(R.id.iv_black_masks)
        if (DevModel.isA6OrA8Config()) {
            val params = imageView.layoutParams
            params.width = 1020
            params.height = 1020
            imageView.layoutParams = params

            ivBlackMasks.visibility = GONE
            ivMasked.setImageResource(R.drawable.art_cover_masked2)
        }
        loadDefaultImg()
        // DevModel resolves a device-specific value from this map, which is cast to Boolean, and
        // cover updates from MusicManager are subscribed only when it is true.
        val enablePlayMusic: Boolean = DevModel.getDeviceValue(
            DeviceValueMap(
                false, true, null, null, true, null, null, null, true, null,
                null, null, null, null, false
            )
        ) as Boolean
        if(enablePlayMusic){
            addMusicManagerCallback()
        }
    }

    /**
     * 加载随机封面
     */
    fun loadDefaultImg(){
        // nextInt(size) yields an index from 0 to size-1, for example 0 to 5 for six resources,
        // and an empty resource list makes nextInt throw.
        val index = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
        imageView.setImageResource(AlbumType.ALBUM_RESOURCE_ID[index])
    }

    override fun clear() {
    }

    override val albumType: AlbumType get() {
        return AlbumType.ART_COVER
    }

    override fun startAnimate() {
    }

    override fun stopAnimate() {
    }

    override fun forceStartAnimate() {
    }

    /**
     * GONE rather than INVISIBLE, so the view also gives up its layout space.
     */
    override fun invisibleAlbum() {
        visibility = GONE
    }

    override fun visibleAlbum() {
        visibility = VISIBLE
    }

    override fun addMusicManagerCallback() {
        MusicManager.addCallback {
            // The scope is looked up when each result arrives, so a result delivered while the
            // view has no LifecycleOwner throws IllegalStateException.
            lifecycleScope.launch {
                // Code 200 without a cover (no match) falls back as well.
                val bitmap = it.data
                if(it.code== 200 && bitmap != null){
                    imageView.setImageBitmap(bitmap)
                }else{
                    loadDefaultImg()
                }
            }
        }
    }
}
