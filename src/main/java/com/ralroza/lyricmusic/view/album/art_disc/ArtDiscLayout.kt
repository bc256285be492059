/*
 * Shows an album-art disc over a muted, looping background video and keeps the disc cover in step
 * with the music. init inflates the layout, takes the disc view and the video surface, and ties
 * the MediaPlayer's life to the surface: one is built when the surface is created and released
 * when it is destroyed. On R1-configured devices prepareVideo loads the video, and a MusicManager
 * callback swaps the cover. The shared isPreparedOk flag lets visibility changes start or pause
 * the player only once it is prepared. init must run before any other method, because mArtDiscView
 * is assigned only there.
 */
package com.ralroza.lyricmusic.view.album.art_disc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.LinearLayout

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.constant.Constants
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager
import com.ralroza.lyricmusic.view.album.AlbumInterface

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.ralroza.lyricmusic.Jnilibs

import timber.log.Timber

class ArtDiscLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), AlbumInterface {

  val TAG: String = "ArtDiscLayout"

  private lateinit var mArtDiscView: ArtDiscView

  override var loadingListener: LoadingListener? = null

  lateinit var mMediaPlayer: MediaPlayer

  private var isPreparedOk: Boolean = false

  fun init() {
    val inflate = LayoutInflater.from(context).inflate(R.layout.layout_art_disc, this, true)
    mArtDiscView = inflate.findViewById(R.id.v_art_disc1)

    val vSurface = inflate.findViewById<SurfaceView>(R.id.v_surface)

    val holder = vSurface.holder

    // A surface that is destroyed and created again gets a new MediaPlayer, since the old one is
    // released in resetMediaPlay.
    holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
      }

      override fun surfaceDestroyed(holder: SurfaceHolder) {
        resetMediaPlay()
      }

      override fun surfaceCreated(holder: SurfaceHolder) {
        prepareMediaPlayer(holder)
      }

    })

    // 添加 R1 音乐
    if (DevModel.getDevHxType().isR1Config()) {
      addMusicManagerCallback()
    }

    // Starts with a random default cover, drawn at once.
    loadDefaultAlbum(true)
  }

  /**
   * Playback does not begin here: it starts in onPrepared, after the asynchronous prepare in
   * prepareVideo completes.
   */
  fun prepareMediaPlayer(holder: SurfaceHolder) {
    mMediaPlayer = MediaPlayer().apply {
      isLooping = true

      // Returning true marks the error as handled, so MediaPlayer does not go on to call the
      // completion listener; the video is loaded again from the start instead.
      setOnErrorListener(object : MediaPlayer.OnErrorListener {
        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
          Timber.v("onError what = $what extra = $extra")

          prepareVideo()

          return true
        }
      })

      setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: MediaPlayer?) {
          Timber.v("准备完成了")

          isPreparedOk = true

          // When the view is hidden it is only marked prepared; startAnimate starts it once the
          // view is visible.
          if (visibility == View.VISIBLE) {
            mMediaPlayer.start()
          }
        }
      })

      // Zero on both channels keeps the video silent.
      setVolume(0f, 0f)

      setOnCompletionListener {
        prepareVideo()
      }

    }

    // The player must be bound to the surface before it is prepared, so the video frames have
    // somewhere to go.
    mMediaPlayer.setDisplay(holder)

    prepareVideo()
  }

  override fun invisibleAlbum() {
    visibility = View.INVISIBLE

    stopAnimate()
  }

  override fun visibleAlbum() {
    visibility = View.VISIBLE

    startAnimate()
  }

  /**
   * The calls run in the order stop, reset, release. A released player cannot be reused, and
   * isPreparedOk is cleared first so startAnimate and stopAnimate leave it alone.
   */
  private fun resetMediaPlay() {
    if (!DevModel.getDevHxType().isR1Config()) {
      return
    }

    isPreparedOk = false
    mMediaPlayer.stop()
    mMediaPlayer.reset()
    mMediaPlayer.release()
  }

  /**
   * Returns early on non-R1 devices and when the path is null or blank. Otherwise, on an IO
   * coroutine, it resets the player, calls Jnilibs.authPlayPath with the path and 0, sets the data
   * source and starts an asynchronous prepare that ends in onPrepared. Exceptions are printed and
   * swallowed, so isPreparedOk stays false.
   */
  private fun prepareVideo() {
    if (!DevModel.getDevHxType().isR1Config()) {
      return
    }

    val mVideoPath = Constants.getAssembleDeviceH264File("background/background01.mp4")
    Timber.v("mVideoPath ---> $mVideoPath")
    if (mVideoPath.isNullOrBlank()) {
      Timber.e("ArtDisc 视频 /system/media/res/background/background01.mp4 找不到")
      return
    }

    // Cleared before the reset, so visibility calls do not start or pause the player while it sits
    // between reset and prepared.
    isPreparedOk = false

    CoroutineScope(Dispatchers.IO).launch {
      Timber.v("play path = $mVideoPath")

      try {
        mMediaPlayer.reset()

        Jnilibs.authPlayPath(mVideoPath, 0)

        mMediaPlayer.setDataSource(mVideoPath)
        mMediaPlayer.prepareAsync()
      } catch (e: java.lang.Exception) {
        e.printStackTrace()
      }
    }
  }

  override fun clear() {
    stopAnimate()
  }

  override val albumType: AlbumType
    get() = AlbumType.ART_DISC

  override fun stopAnimate() {
    // The player may not exist before the surface is created, and it may not be prepared yet; both
    // checks are needed before calling pause.
    if (this::mMediaPlayer.isInitialized && isPreparedOk) {
      if (mMediaPlayer.isPlaying) {
        mMediaPlayer.pause()
      }
    }
    mArtDiscView.stopAnimation()
  }

  override fun startAnimate() {
    if (this::mMediaPlayer.isInitialized && isPreparedOk) {
      mMediaPlayer.start()
    }
    mArtDiscView.startAnimation()
  }

  override fun forceStartAnimate() {

  }

  override fun addMusicManagerCallback() {
    MusicManager.addCallback { musicResult ->
      // A code of 200 with a Bitmap cover shows it; anything else falls back to a random default.
      val bitmap = musicResult.data
      if (musicResult.code == 200 && bitmap != null) {
        mArtDiscView.updateAlbumImg(bitmap, true)
      } else {
        loadDefaultAlbum()
      }
    }
  }

  /**
   * Picks a uniform index in [0, size). For example, with 3 resource ids nextInt(3) gives 0, 1 or
   * 2. An empty ALBUM_RESOURCE_ID makes nextInt throw.
   */
  private fun loadDefaultAlbum(isDraw: Boolean = true) {
    val nextInt = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
    val resId = AlbumType.ALBUM_RESOURCE_ID[nextInt]

    val bitmap = BitmapFactory.decodeResource(resources, resId)

    mArtDiscView.updateAlbumImg(bitmap, isDraw)
  }
}
