/*
 * Draws an album image as a spinning record. Styled attributes set the disc radius, the hub ring
 * and hub transparent radii and colours, and the mask colour. updateAlbumImg passes these with a
 * bitmap to AlbumInterface.getArtDisc and keeps the result as discBitmap. onMeasure fixes a
 * centred square screenRect once, and onDraw rotates the canvas by the animator's angle and scales
 * discRect of discBitmap into that square.
 */
package com.ralroza.lyricmusic.view.album.art_disc

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.view.album.AlbumInterface

open class ArtDiscView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  /**
   * Defaults to 500 until the attributes are read. discRect spans twice this value, so 500 gives
   * 1000 by 1000.
   */
  private var discR = 500 // 唱片圆形半径

  private var hubRingR = 0f      // 唱片中心轮轴圆环半径

  private var hubTransparentR = 0f      // 唱片中心轮轴透明半径

  private var hubRingColor = Color.BLACK      // 唱片中心轮轴圆环颜色

  private var hubTransparentColor = Color.BLACK      // 唱片中心轮轴透明颜色

  private var masksColor = Color.BLACK      // 唱片唱歌时候的阴影颜色

  private lateinit var screenRect: Rect          // 绘制图片的区域

  private lateinit var discRect: Rect //唱片区域

  private lateinit var discBitmap: Bitmap //唱片图片的bitmap

  // 创建属性动画
  private var mRevolveAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
    duration = 20000
    interpolator = LinearInterpolator()
    repeatCount = ValueAnimator.INFINITE
    repeatMode = ValueAnimator.RESTART
    addUpdateListener {
      postInvalidate()
    }
  }

  private lateinit var mAlbumPaint: Paint

  init {
    mAlbumPaint = Paint()

    init(attrs)
  }

  fun init(attrs: AttributeSet?) {
    // Values are read by index in the ArtDiscView styleable. The fallbacks are a ring radius of
    // 10, a transparent radius of 30, a disc radius of 500 and black for the colours.
    val obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ArtDiscView)

    obtainStyledAttributes.apply {
      hubRingR = getDimension(3, 10f)
      hubTransparentR = getDimension(5, 30f)

      hubRingColor = getColor(2, hubRingColor)
      hubTransparentColor = getColor(4, hubTransparentColor)

      masksColor = getColor(1, masksColor)

      discR = getDimension(0, 500f).toInt()
    }
    obtainStyledAttributes.recycle()

    discRect = Rect(0, 0, discR * 2, discR * 2)

    mAlbumPaint.apply {
      // 抗锯齿
      isAntiAlias = true
      // 初始颜色为黑色
      color = Color.BLACK
      // 画笔风格，填充
      style = Paint.Style.FILL
    }

    // Sets discBitmap from a built-in image, so it exists before the first onDraw.
    val bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.album1)
    updateAlbumImg(bitmap)
  }

  fun startAnimation() {
    mRevolveAnimator.start()
  }

  fun stopAnimation() {
    mRevolveAnimator.cancel()
  }

  /**
   * Always rebuilds discBitmap with the current radii and colours. When isDraw is false the view
   * is not redrawn here, so the new image appears on the next redraw.
   */
  fun updateAlbumImg(bitmap: Bitmap, isDraw: Boolean = false) {
    discBitmap = AlbumInterface.getArtDisc(bitmap, discR, hubRingColor, hubRingR, hubTransparentColor, hubTransparentR, masksColor)

    if (isDraw) {
      Handler(Looper.getMainLooper()).post {
        postInvalidate()
      }
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    // Computed only on the first measure; later size changes keep that first square. For example,
    // 800 by 600 gives squareR 600 and the rectangle (100, 0, 700, 600).
    if (!this::screenRect.isInitialized) {
      val squareR = measuredWidth.coerceAtMost(measuredHeight)

      val leftOffSet = (measuredWidth - squareR) / 2 //左边偏移
      val topOffSet = (measuredHeight - squareR) / 2 //顶部偏移

      val rightOffSet = (measuredWidth + squareR) / 2
      val bottomOffSet = (measuredHeight + squareR) / 2

      screenRect = Rect(leftOffSet, topOffSet, rightOffSet, bottomOffSet)
    }
  }

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)

    canvas?.let {
      // Rotating about the centre of screenRect before drawBitmap spins the disc in place.
      it.rotate(mRevolveAnimator.animatedValue as Float, screenRect.exactCenterX(), screenRect.exactCenterY())
    }

    canvas?.let {
      it.drawBitmap(discBitmap, discRect, screenRect, mAlbumPaint)
    }
  }
}
