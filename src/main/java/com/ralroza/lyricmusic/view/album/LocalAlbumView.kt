package com.ralroza.lyricmusic.view.album

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.manager.LoadingListener
import kotlin.random.Random

/**
 * Local album style ("bg:salbumN"): one of the bundled album pictures, full screen. Index 0 plays
 * a random picture and draws a new one on every song switch; 1..20 fix that picture.
 */
class LocalAlbumView : ConstraintLayout, AlbumInterface {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override var loadingListener: LoadingListener? = null

    override val albumType: AlbumType
        get() = AlbumType.LOCAL_ALBUM

    private lateinit var vBgAlbum: ImageView
    private var playMode = LocalPlayMode.RANDOM_IMG
    // Position in AlbumType.ALBUM_RESOURCE_ID of the picture shown, -1 before the first one
    private var curIndex = -1

    fun init() {
        val layout = LayoutInflater.from(context).inflate(R.layout.view_album, this)
        vBgAlbum = layout.findViewById(R.id.v_bg_album)
        loadAlbumImage(nextRandomIndex())
    }

    /**
     * index 0 is LocalPlayMode.RANDOM_IMG (a random picture when coming from a fixed one); 1..20
     * is FIX_IMG with album picture [index].
     */
    fun setAlbumPlayMode(index: Int) {
        if (index in 1..AlbumType.ALBUM_RESOURCE_ID.size) {
            playMode = LocalPlayMode.FIX_IMG
            loadAlbumImage(index - 1)
        } else if (playMode != LocalPlayMode.RANDOM_IMG) {
            playMode = LocalPlayMode.RANDOM_IMG
            loadAlbumImage(nextRandomIndex())
        }
    }

    /**
     * A new song shows a new random picture; a fixed picture stays.
     */
    fun switchSongs() {
        if (playMode == LocalPlayMode.RANDOM_IMG) {
            loadAlbumImage(nextRandomIndex())
        }
    }

    private fun nextRandomIndex(): Int {
        val size = AlbumType.ALBUM_RESOURCE_ID.size
        // Draws among the other pictures, so a switch always changes what is shown.
        if (curIndex < 0) return Random.nextInt(size)
        return (curIndex + 1 + Random.nextInt(size - 1)) % size
    }

    private fun loadAlbumImage(index: Int) {
        if (index == curIndex) return
        curIndex = index
        val bitmap = BitmapFactory.decodeResource(resources, AlbumType.ALBUM_RESOURCE_ID[index])
        vBgAlbum.setImageBitmap(AlbumInterface.addGrayscaleMask(bitmap, albumType.masksAColor))
        if (visibility == View.VISIBLE) {
            loadingListener?.loadingOk()
        }
    }

    override fun addMusicManagerCallback() {
    }

    override fun startAnimate() {
    }

    override fun stopAnimate() {
    }

    override fun forceStartAnimate() {
    }

    override fun clear() {
    }

    override fun invisibleAlbum() {
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
        }
    }

    override fun visibleAlbum() {
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
    }
}
