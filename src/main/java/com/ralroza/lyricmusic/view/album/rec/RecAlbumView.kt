/*
 * Hosts a FloatView and a RecImageView inflated from a layout, and feeds the image view album
 * covers. init must run before any other method because it assigns the lateinit children. It
 * registers a MusicManager callback only when isR1Config() is true, then shows a random default
 * cover. Changing visibility starts or stops the animations.
 */
package com.ralroza.lyricmusic.view.album.rec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import com.ralroza.lyricmusic.view.album.AlbumInterface
import kotlin.random.Random

class RecAlbumView : LinearLayout, AlbumInterface {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    private lateinit var mFloatView: FloatView
    private lateinit var mRecImageView: RecImageView

    fun init() {
        val v =
            LayoutInflater.from(context).inflate(R.layout.layout_rec_album, this, true)
        mFloatView = v.findViewById(R.id.v_float)
        mRecImageView = v.findViewById(R.id.iv_rec)

        if(DevModel.getDevHxType().isR1Config()){
            addMusicManagerCallback()
        }
        loadDefaultImg(true)

    }

    override val albumType: AlbumType
        get() = AlbumType.REC_ALBUM

    override fun clear() {
    }

    override var loadingListener: LoadingListener? = null
    /**
     * Registered each time this is called, so repeated calls add more callbacks.
     */
    override fun addMusicManagerCallback() {
        // On code 200 with a cover, that cover is shown. Anything else falls back to a random
        // default image.
        MusicManager.addCallback { cb ->
            val bitmap = cb.data
            if (cb.code == 200 && bitmap != null) {
                // The second argument is true only while this view is VISIBLE.
                mRecImageView.replaceAlbumBitmap(bitmap,visibility == VISIBLE)
            } else {
                loadDefaultImg(false)
            }
        }
    }

    private fun loadDefaultImg(isPreview: Boolean) {
        // The index is picked uniformly; an empty resource array makes nextInt throw.
        val ra = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
        val resId = AlbumType.ALBUM_RESOURCE_ID[ra]
        val loadBitmap = BitmapFactory.decodeResource(resources,resId)
        // With isPreview true, as on the call from init, the flag is always false.
        mRecImageView.replaceAlbumBitmap(loadBitmap,!isPreview && visibility == VISIBLE)
    }

    override fun forceStartAnimate() {
    
    }

    override fun stopAnimate() {
        mFloatView.stopAnimate()
        mRecImageView.stopAnimator()
    }

    /**
     * Only the FloatView is started here, while stopAnimate also stops the image view's animator.
     */
    override fun startAnimate() {
        mFloatView.startAnimate()
    }

    override fun invisibleAlbum() {
        // Visibility is set before stopping, so a callback arriving afterwards sees INVISIBLE.
        visibility = INVISIBLE
        stopAnimate()
    }

    override fun visibleAlbum() {
        visibility = VISIBLE
        startAnimate()
    }
}
