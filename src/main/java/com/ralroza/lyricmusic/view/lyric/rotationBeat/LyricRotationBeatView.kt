/*
 * Shows lyrics on the four sides of a cube that turns about the vertical axis as a 3D lyric view.
 * setLyric splits text into lines that fit a face and queues them in LyricPreprocess, which hands
 * each line back through sendLyric to setLocalLyric. When the front face has no room, the cube
 * advances to the next face and a 340 ms animation turns it 90 degrees. The line that did not fit
 * is replayed when that turn ends. onDraw builds each face's transform with a shared Camera and
 * Matrix, and draws only the faces that can be seen.
 */
package com.ralroza.lyricmusic.view.lyric.rotationBeat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.ralroza.lyricmusic.LyricPreprocess
import com.ralroza.lyricmusic.common.LyricOffsetType
import com.ralroza.lyricmusic.common.LyricRotationBeatSize
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils
import timber.log.Timber

class LyricRotationBeatView : View, ValueAnimator.AnimatorUpdateListener, LyricPreprocess.LyricSender {

  constructor(context: Context) : super(context) {
    // Each constructor copies the sizes into RBFace's shared static fields, so building any
    // instance resets FACE_MAX_LINE even if setLyricOffset changed it before.
    RBFace.TEXT_SIZE_LARGE = LyricRotationBeatSize.fontSizeLarge
    RBFace.TEXT_SIZE_THIN = LyricRotationBeatSize.fontSizeThin
    RBFace.TEXT_SIZE = LyricRotationBeatSize.fontSize
    RBFace.FACE_WIDTH = LyricRotationBeatSize.faceWidth
    RBFace.FACE_HEIGHT = LyricRotationBeatSize.faceHeight
    RBFace.FACE_MAX_LINE = LyricRotationBeatSize.faceMaxLine
    init(null, 0)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    RBFace.TEXT_SIZE_LARGE = LyricRotationBeatSize.fontSizeLarge
    RBFace.TEXT_SIZE_THIN = LyricRotationBeatSize.fontSizeThin
    RBFace.TEXT_SIZE = LyricRotationBeatSize.fontSize
    RBFace.FACE_WIDTH = LyricRotationBeatSize.faceWidth
    RBFace.FACE_HEIGHT = LyricRotationBeatSize.faceHeight
    RBFace.FACE_MAX_LINE = LyricRotationBeatSize.faceMaxLine
    init(attrs, 0)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    RBFace.TEXT_SIZE_LARGE = LyricRotationBeatSize.fontSizeLarge
    RBFace.TEXT_SIZE_THIN = LyricRotationBeatSize.fontSizeThin
    RBFace.TEXT_SIZE = LyricRotationBeatSize.fontSize
    RBFace.FACE_WIDTH = LyricRotationBeatSize.faceWidth
    RBFace.FACE_HEIGHT = LyricRotationBeatSize.faceHeight
    RBFace.FACE_MAX_LINE = LyricRotationBeatSize.faceMaxLine
    init(attrs, defStyle)
  }

  /**
   * Holds four faces, built lazily in initFaces. mPlayIndex (0..3) picks the face that takes new
   * lines.
   */
  private val mFaceList = ArrayList<RBFace>()
  private var mInitFaceFlag = false
  private lateinit var mRect: RectF
  /**
   * While either flag is set, onDraw draws nothing. mClearFlag covers a setLocalLyric call in
   * progress, and mClearLyricFlag covers a stopped view.
   */
  private var mClearFlag = false
  private var mClearLyricFlag = false
  private var mPlayIndex = 0
  /**
   * Stays true until the first turn starts, so the resting angle comes from OFFSET_Y_ANGLE.
   */
  private var mFirstFlag = true
  /**
   * This is the line that did not fit, kept so onAnimationEnd can replay it on the new front face.
   */
  private var mText = ""
  private var mRotationY = 0f

  private val mCamera = Camera()
  private val mMatrix = Matrix()
  private lateinit var mAnimator: ValueAnimator

  private val mMeasurePaint = TextPaint()
  private val mLyricPreprocess = LyricPreprocess(this@LyricRotationBeatView, 360L)
  private var mLyric = ""

  private var fontIdx = -1

  val TAG: String = "LyricRotationBeatView"

  private fun init(attrs: AttributeSet?, defStyle: Int) {
    // The first onAnimationStart takes 90 from this, leaving 30, which equals OFFSET_Y_ANGLE. The
    // cube starts its first turn without a jump, and each later turn starts 90 degrees further
    // back.
    mRotationY = 120f

    // 对 Animator 进行动画设定
    mAnimator = ValueAnimator.ofFloat(0.0f, 1f).apply {
      duration = 340 // 动画周期
      interpolator = LinearOutSlowInInterpolator() // 动画的变化速度控制

      // 监听数值更新
      addUpdateListener(this@LyricRotationBeatView)
      repeatMode = ValueAnimator.RESTART // 振荡方式
      repeatCount = 0 // 循环模式
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {}

        // Once the cube has turned, the line that overflowed is played again, now on the face that
        // was reset.
        override fun onAnimationEnd(animation: Animator) {
          Timber.d("rotY[$mRotationY] animatorValue[${mAnimator.animatedValue as Float}]")
          setLocalLyric(mText)
        }
      })

      addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
          mFirstFlag = false
          mRotationY -= 90f
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

      })
    }
  }

  private fun initFaces() {
    if (!mInitFaceFlag) {
      mFaceList.clear()
      mInitFaceFlag = true
      // The rect is FACE_WIDTH wide and centred in the view. For example, width 1000 and
      // FACE_WIDTH 600 give left 200 and right 800.
      val faceLeft = (width - RBFace.FACE_WIDTH)
      val faceTop = (height - RBFace.FACE_HEIGHT) / 2f
      val faceRight = (width + RBFace.FACE_WIDTH) / 2f
      val faceBottom = (height + RBFace.FACE_HEIGHT) / 2f
      mRect = RectF(faceLeft / 2f, faceTop, faceRight, faceBottom)
      // All four faces share one rect, and onDraw places them as cube sides by rotating each one
      // another 90 degrees.
      for (i in 0 until 4) {
        mFaceList.add(RBFace(this, mRect))
      }
    }
  }

  fun setFontIdx(idx: Int, replay: Boolean) {
    // Calls made before the first draw are dropped because no faces exist yet. fontIdx is left
    // unchanged, so the same index can be applied again later.
    if (!mInitFaceFlag) {
      return
    }
    if (idx != fontIdx) {
      fontIdx = idx
      LyricFontManager.getTypeface(idx)?.let {
        mFaceList.forEach { face ->
          face.setFont(it)
          mMeasurePaint.typeface = it
        }
        postInvalidate()
      }
      if (replay) lyricPostInvalidate()
    }
  }

  fun lyricPostInvalidate() {
    Timber.v("lyricPostInvalidate")
    // First stop clears the faces and cancels the turn, then the flag is cleared and the last
    // stored line is played again with the new font.
    stop()
    mClearLyricFlag = false
    setLocalLyric(mLyric)
  }

  private fun setFontColor(color: Int) {
    mFaceList.forEach {
      it.setColor(color)
    }
    postInvalidate()
  }

  fun setColorIdx(idx: Int) {
    // Index 2 selects white text and any other index selects black.
    setFontColor(if (idx == 2) Color.WHITE else Color.BLACK)
  }

  fun setShadow(shadow: Boolean) {
    mFaceList.forEach {
      it.setShadow(shadow)
    }
  }

  fun stop() {
    // With this flag set, onDraw returns at once until setLyric or lyricPostInvalidate clears it.
    mClearLyricFlag = true
    mAnimator.cancel()
    mFaceList.forEach {
      it.reset()
    }
    postInvalidate()
  }

  private fun setLocalLyric(lyric: String) {
    // Before the first draw there are no faces, so the line is only stored and lyricPostInvalidate
    // can replay it later.
    if (mFaceList.isEmpty()) { mLyric = lyric; return }
    mClearFlag = true
    mLyric = lyric
    // play returning false means the current face is full. The index then wraps modulo 4, for
    // example from 3 to 0.
    if (!mFaceList[mPlayIndex].play(lyric)) {
      // 当前面放不下，切换到下一面
      mText = lyric
      mPlayIndex = (mPlayIndex + 1) % 4

      // 可以播放下一句啦
      mFaceList[mPlayIndex].reset()
      mAnimator.cancel()
      mAnimator.start()
    }
    mClearFlag = false
  }

  fun setLyric(text: String) {
    mClearLyricFlag = false
    // Lines are measured at the large text size and split to FACE_WIDTH, so each queued line fits
    // one face.
    mMeasurePaint.textSize = RBFace.TEXT_SIZE_LARGE
    LyricUtils.splitLyricToMultiline(text, RBFace.FACE_WIDTH, mMeasurePaint).forEach {
      mLyricPreprocess.addLyric(LyricUtils.arrToString(it))
    }
  }

  override fun sendLyric(lyric: String) {
    setLocalLyric(lyric)
  }

  // --------------------------------------------------------------------------------------------------------------------------------

  override fun onAnimationUpdate(animation: ValueAnimator) {
    postInvalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // This skips frames while faces are being updated or after stop.
    if (mClearFlag || mClearLyricFlag) return

    initFaces()
    val rectHalfWidth = mRect.width() / 2f

    val centerX = width / 2f
    val centerY = height / 2f
    val rotationY = (if (mFirstFlag) OFFSET_Y_ANGLE else mRotationY)
    // The 0..1 animated value is scaled to degrees, so during a turn the cube moves from
    // mRotationY down to mRotationY minus 90.
    val animatorValue = mAnimator.animatedValue as Float * 90
    mCamera.apply {
      save()
      setLocation(OFFSET_X_LOCATION, OFFSET_Y_LOCATION, -22f) // 设置观察点位置
      rotateY(rotationY - animatorValue) // 设置Y轴旋转
    }
    for (i in 0 until mFaceList.size) {
      canvas.save()
      mFaceList[i].apply {
        mCamera.apply {
          save()
          rotateY(i * 90f)
          // Each face is pushed back half the rect width plus 20, so the four faces turn around a
          // common centre.
          translate(0f, 0f, -(rectHalfWidth + 20))
          getMatrix(mMatrix) // 获取图片的Matrix值
          restore()
        }

        mMatrix.apply {
          // Moving the pivot to the view centre and back makes the camera rotation happen about
          // the centre and not the top-left corner.
          preTranslate(-centerX, -centerY) // 设置居中显示
          postTranslate(centerX, centerY)
        }
        canvas.concat(mMatrix)

        // The current face and the one before it are drawn, with face 3 counting as the one before
        // face 0. The face two steps back is drawn only while the turn is under 20 degrees. For
        // example, with mPlayIndex 2, faces 1 and 2 are drawn, and face 0 only early in the turn.
        if (mPlayIndex == 0) {
          // 绘制动画
          if (i == 0 || i == 3) {
            draw(canvas)
          }
          if (i == 2 && animatorValue < 20f) {
            draw(canvas)
          }
        } else {
          // 绘制动画
          if (i == mPlayIndex - 1 || mPlayIndex == i) {
            draw(canvas)
          }
          if (i == mPlayIndex - 2 && animatorValue < 20f) {
            draw(canvas)
          }
        }
      }
      canvas.restore()
    }

    mCamera.restore()
  }

  companion object {
    private const val OFFSET_Y_ANGLE = 30f
    /**
     * These static fields set the camera viewpoint for every instance.
     */
    private var OFFSET_Y_LOCATION = LyricRotationBeatSize.offsetYLocation
    private var OFFSET_X_LOCATION = 0f

    /**
     * This changes shared statics, including RBFace.FACE_MAX_LINE, so it takes effect only if
     * called after the view is constructed.
     */
    fun setLyricOffset(type: LyricOffsetType) {
      when (type) {
        LyricOffsetType.NONE -> {
          OFFSET_Y_LOCATION = 0.5f
          OFFSET_X_LOCATION = 0f
          RBFace.FACE_MAX_LINE = 5
        }
        LyricOffsetType.DOWN -> {
          OFFSET_Y_LOCATION = LyricRotationBeatSize.offsetDownYLocation
          OFFSET_X_LOCATION = -0.7f
          RBFace.FACE_MAX_LINE = 4
        }
        LyricOffsetType.RIGHT -> {
          OFFSET_Y_LOCATION = 0.5f
          OFFSET_X_LOCATION = LyricRotationBeatSize.offsetRightXLocation
          RBFace.FACE_MAX_LINE = LyricRotationBeatSize.faceMaxLine
        }
        else -> {}
      }
    }
  }
}
