/*
 * Inflates a disc view and a tonearm from a layout and drives the disc's spin through the tonearm:
 * the disc starts once the arm finishes swinging in, and stops as soon as the arm starts lifting.
 * The album interface calls map onto tonearm swings. Covers come from MusicManager results when
 * the device check in init passes; otherwise, and on a failed or empty result, a random bundled
 * image is used. init must run before any other method, because it assigns the lateinit views.
 */
package com.ralroza.lyricmusic.view.album.vinyl

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import com.ralroza.lyricmusic.view.album.AlbumInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.random.Random

/**
 * 环绕的黑色唱片
 */
class VinylRecordView : LinearLayout, AlbumInterface {
    override var loadingListener: LoadingListener? = null

    internal lateinit var mDiscView: DiscView
    private lateinit var mTonearmView: TonearmView

    private val lifecycleScope: CoroutineScope
        get() {
            // The owner is looked up on every access, and an error is thrown if the view has none,
            // for example before it is attached.
            return ViewTreeLifecycleOwner.get(this)?.lifecycleScope
                ?: error("View 未关联到 LifecycleOwner")
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )


    override val albumType: AlbumType
        get() = AlbumType.VINYL_ALBUM

    fun init() {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_vinyl, this, true)
        mDiscView = v.findViewById(R.id.disc_view)
        mTonearmView = v.findViewById(R.id.tonearm_view)

        // The tonearm's callbacks are bridged to the disc: its startPlay fires at the end of an
        // uncancelled swing-in, and its endPlay at the start of a swing-out.
        mTonearmView.mTonearmListener = object : TonearmListener {
            override fun startPlay() {
                mDiscView.startAnimator()
            }

            override fun endPlay() {
                mDiscView.endAnimator()
            }
        }

        // Only when this device check passes is the result callback registered; otherwise the disc
        // only ever shows bundled covers.
        if (DevModel.getDevHxType().isR1Config()) {
            addMusicManagerCallback()
        }
        // A cover is shown right away so the disc is not empty before any result arrives.
        loadDefaultAlbum()
    }

    override fun addMusicManagerCallback() {
        // The scope is resolved each time a result arrives, so the view must still have a
        // lifecycle owner at that point.
        MusicManager.addCallback { musicResult ->
            lifecycleScope.launch {
                // A 200 result without a cover (no match) shows the default album too.
                val bitmap = musicResult.data
                if (musicResult.code == 200 && bitmap != null) {
                    mDiscView.generateCircle(bitmap)
                } else {
                    loadDefaultAlbum()
                }
            }
        }

    }

    internal fun loadDefaultAlbum() {
        // The index falls in [0, size), so each call may pick the same cover again.
        val index = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
        val resId = AlbumType.ALBUM_RESOURCE_ID[index]
        val bitmap = BitmapFactory.decodeResource(resources, resId)
        mDiscView.generateCircle(bitmap)
    }

    override fun visibleAlbum() {
        visibility = VISIBLE
        //开始唱片机唱臂动画
        mTonearmView.startPlay()
    }

    override fun invisibleAlbum() {
        visibility = INVISIBLE
        // Hiding cancels any swing in progress without moving the arm back.
        mTonearmView.stopAnimation()
    }

    override fun startAnimate() {
        //开始唱片旋转动画
        mTonearmView.startPlay()
    }

    override fun forceStartAnimate() {
        // This behaves like startAnimate, since startPlay already ignores a call while a swing-in
        // is running.
        mTonearmView.startPlay()
    }

    fun setPlayState(isPlay: Boolean) {
        // Visibility is passed along so a hidden view snaps the arm's angle instead of animating
        // it.
        mTonearmView.setPlayState(visibility == VISIBLE, isPlay)
    }

    override fun clear() {
    }

    override fun stopAnimate() {
        //结束唱片机唱动画
        mTonearmView.endPlay()
    }
}
