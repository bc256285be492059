/*
 * Shows one of six preset album styles, each made of a background, a cover and a spinning disc
 * image, and keeps the disc animation in step with visibility. init inflates the layout, binds the
 * views and loads the style at curIndex, so it must run before setAlbumImages or any visibility
 * change. setAlbumImages takes a 1-based style number and reloads all three images only when it
 * differs from the current one.
 */
package com.ralroza.lyricmusic.view.album

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralroza.lyricmusic.R

class LocalAlbumSView :  ConstraintLayout{

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) :  this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    //各元素
    private lateinit var vAlbumDisc: AlbumDiscSVIew
    private lateinit var layout: View
    private lateinit var layoutBgView: View
    private lateinit var vAlbumCover: View
    // 当前样式下标
    private var curIndex = 0

    /**
     * Each row holds the background, cover and disc drawables at positions 0, 1 and 2, and
     * loadAlbumImages reads them by those positions.
     */
    private val mListAlbum: ArrayList<ArrayList<Int>> = arrayListOf(
        arrayListOf (R.drawable.ss_album1_bg, R.drawable.ss_album1_cover, R.drawable.ss_album1_disc),
        arrayListOf (R.drawable.ss_album2_bg, R.drawable.ss_album2_cover,  R.drawable.ss_album2_disc),
        arrayListOf (R.drawable.ss_album3_bg, R.drawable.ss_album3_cover, R.drawable.ss_album3_disc),
        arrayListOf (R.drawable.ss_album4_bg, R.drawable.ss_album4_cover,  R.drawable.ss_album4_disc),
        arrayListOf (R.drawable.ss_album5_bg, R.drawable.ss_album5_cover, R.drawable.ss_album5_disc),
        arrayListOf (R.drawable.ss_album6_bg, R.drawable.ss_album6_cover, R.drawable.ss_album6_disc),
    )

    fun init(){
        layout = LayoutInflater.from(context).inflate(R.layout.layout_album_s_view, this)
        layoutBgView = layout.findViewById(R.id.layout_album)
        vAlbumCover = layout.findViewById(R.id.v_album_cover)
        vAlbumDisc = layout.findViewById(R.id.v_album_disc)
        loadAlbumImages()
    }

    private fun loadAlbumImages(){
        vAlbumDisc.loadDisc(mListAlbum[curIndex][2], true)
        vAlbumCover.setBackgroundResource(mListAlbum[curIndex][1])
        layoutBgView.setBackgroundResource(mListAlbum[curIndex][0])
    }

    /**
     * number is 1-based: setAlbumImages(3) gives index 2, the third row. A number outside 1 to 6
     * gives an index outside mListAlbum, and the lookup throws.
     */
    fun setAlbumImages(number : Int){
        val i = number - 1
        // Repeating the current style, including 1 right after init, returns without reloading.
        if (i == curIndex) return
        curIndex = i
        loadAlbumImages()
    }

    override fun setVisibility(visibility: Int) {
        // The disc animation is started or stopped only on a real change, and both INVISIBLE and
        // GONE stop it. The new value always reaches super.
        if (this.visibility != visibility) {
            if (visibility == VISIBLE) {
                vAlbumDisc.startAnimation()
            } else {
                vAlbumDisc.stopAnimation()
            }
        }
        super.setVisibility(visibility)
    }
}
