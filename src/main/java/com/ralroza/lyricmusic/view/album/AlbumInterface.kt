/*
 * Declares the contract for album views and a companion of stateless Canvas helpers that compose
 * album art into discs, rounded covers and tinted layers. Each helper builds a new ARGB_8888
 * bitmap or a mutable copy, paints a base shape, then layers the image and overlays with
 * PorterDuff modes. SRC_IN clips the image to the shape, SRC_ATOP tints only pixels that are
 * already opaque, and SRC_OUT clears a central hole. The helpers share no state, and the caller's
 * input bitmaps are only read, never drawn on.
 */
package com.ralroza.lyricmusic.view.album

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.manager.LoadingListener
import kotlin.math.min

/**
 * Implementations expose animation control, visibility toggles and cleanup. The shown code imposes
 * no call order among these members.
 */
interface AlbumInterface {
    val albumType: AlbumType
    fun addMusicManagerCallback()
    fun startAnimate()
    fun stopAnimate()
    fun forceStartAnimate()
    fun invisibleAlbum()
    fun visibleAlbum()
    fun clear()

    /**
     * Nullable, so implementations must handle the case where no listener has been set.
     */
    var loadingListener: LoadingListener?

    companion object {
        // The result is a square of side discR * 2. Only the circle inscribed in it is opaque, and
        // the hub ring and hub-centre circles are drawn over the middle.
        fun getArtDisc(
            originalBitmap: Bitmap,
            discR: Int,
            hubRingColor: Int,
            hubRingR: Float,
            hubTransparentColor: Int,
            hubTransparentR: Float,
            masksColor: Int
        ): Bitmap {
            val bitmapPaint = Paint()
            bitmapPaint.isAntiAlias = true
            bitmapPaint.color = Color.BLACK

            val discDiameter = discR * 2
            val artDisc = Bitmap.createBitmap(discDiameter, discDiameter, Bitmap.Config.ARGB_8888)
            val artDiscCanvas = Canvas(artDisc)

            // This center-crops the largest square from the source. For a 300x200 image,
            // minDiameter is 200 and src is (50,0,250,200).
            val minDiameter = min(originalBitmap.width, originalBitmap.height)
            val src = Rect(
                (originalBitmap.width - minDiameter) / 2,
                (originalBitmap.height - minDiameter) / 2,
                (originalBitmap.width + minDiameter) / 2,
                (originalBitmap.height + minDiameter) / 2
            )
            val dst = Rect(0, 0, discDiameter, discDiameter)
            // The opaque black circle is the shape that the next SRC_IN draw keeps. Without it,
            // SRC_IN would leave the bitmap fully transparent.
            artDiscCanvas.drawCircle(discR.toFloat(), discR.toFloat(), discR.toFloat(), bitmapPaint)

            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            artDiscCanvas.drawBitmap(originalBitmap, src, dst, bitmapPaint)

            bitmapPaint.color = masksColor
            // SRC_ATOP tints only the opaque disc pixels, so the corners outside the circle stay
            // transparent even though a full rectangle is drawn.
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            artDiscCanvas.drawRect(dst, bitmapPaint)

            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            bitmapPaint.color = hubRingColor
            artDiscCanvas.drawCircle(discR.toFloat(),discR.toFloat(),hubRingR,bitmapPaint)

            // Because the mode is still SRC_OVER, this colour blends over the ring. It does not
            // clear the centre.
            bitmapPaint.color = hubTransparentColor
            artDiscCanvas.drawCircle(discR.toFloat(),discR.toFloat(),hubTransparentR,bitmapPaint)
            return artDisc
        }

        // The original image is cropped to the target's aspect ratio and painted only where the
        // target is opaque, then tinted. The tinted result is centred onto a copy of
        // topFloorBitmap. masksColor must be a string that Color.parseColor accepts, or parseColor
        // throws IllegalArgumentException.
        fun getCompositeBitmap(
            originalAlbumBitmap: Bitmap,
            targetAlbumBitmap: Bitmap,
            topFloorBitmap: Bitmap,
            masksColor: String
        ): Bitmap {
            val targetHeight = targetAlbumBitmap.height
            val targetWidth = targetAlbumBitmap.width
            val originalHeight = originalAlbumBitmap.height
            val originalWidth = originalAlbumBitmap.width
            // This mutable copy keeps the caller's target unchanged and is recycled once it has
            // been drawn.
            val intermediateFloor = targetAlbumBitmap.copy(targetAlbumBitmap.config, true)
            val intermediateCanvas = Canvas(intermediateFloor)
            val bitmapPaint = Paint()
            bitmapPaint.isAntiAlias = true
            bitmapPaint.color = Color.BLACK

            val originWScale = originalWidth.toFloat() / targetWidth.toFloat()
            val originHScale = originalHeight.toFloat() / targetHeight.toFloat()
            // The smaller ratio gives the largest region of the original with the target's aspect.
            // For a 1000x500 original and a 200x200 target, the scales are 5 and 2.5, so baseScale
            // is 2.5. The crop is then 500x500 with margins 250 and 0, so src is (250,0,750,500).
            val baseScale = min(originWScale, originHScale)
            val rectSW = targetWidth.toFloat() * baseScale
            val rectSH = targetHeight.toFloat() * baseScale
            val marginWS = (originalWidth.toFloat() - rectSW) / 2.toFloat()
            val marginHS = (originalHeight.toFloat() - rectSH) / 2.toFloat()
            val src =Rect(marginWS.toInt(),marginHS.toInt(),((originalWidth.toFloat() + rectSW) / 2.toFloat()).toInt(),((originalHeight.toFloat() + rectSH) / 2.toFloat()).toInt())
            var dst = Rect(0, 0, intermediateFloor.width, intermediateFloor.height)

            bitmapPaint.color = Color.BLACK
            // SRC_ATOP keeps the target's alpha, so the album art shows only through the target's
            // opaque pixels.
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            intermediateCanvas.drawBitmap(originalAlbumBitmap, src, dst, bitmapPaint)

            bitmapPaint.color = Color.parseColor(masksColor)
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            intermediateCanvas.drawRect(dst, bitmapPaint)

            val finalFloor = topFloorBitmap.copy(topFloorBitmap.config, true)
            val finalCanvas = Canvas(finalFloor)
            bitmapPaint.color = Color.BLACK
            // In the drawn area, DST_ATOP makes the result alpha follow the intermediate layer.
            // The top floor's colour stays where both layers are opaque, and the intermediate
            // shows where the top floor is transparent.
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
            // The intermediate is centred. For a 300-wide top floor and a 200-wide target, the
            // left offset is 50f, and the float division keeps any odd half pixel.
            val leftDstAlbum = (finalFloor.width - targetWidth) / 2.toFloat()
            val topDstAlbum = (finalFloor.height - targetHeight) / 2.toFloat()
            finalCanvas.drawBitmap(intermediateFloor, leftDstAlbum, topDstAlbum,bitmapPaint)
            intermediateFloor.recycle()

            return finalFloor
        }

        // The image is center-cropped into a circle of radius bitmapR, tinted with bitmapMask,
        // then given an aperture disc of radius apertureR. Finally a hole of radius holeR is
        // cleared at the centre.
        fun getCircleAlbumBitmap(
            bitmap: Bitmap,
            bitmapR: Int,
            apertureR: Int,
            holeR: Int,
            apertureColor: String,
            bitmapMask: String
        ): Bitmap {
            val bitmapPaint = Paint()
            bitmapPaint.isAntiAlias = true
            bitmapPaint.color = Color.BLACK
            val rectL = min(bitmap.width, bitmap.height)
            val src = Rect(
                (bitmap.width - rectL) / 2,
                (bitmap.height - rectL) / 2,
                (bitmap.width + rectL) / 2,
                (bitmap.height + rectL) / 2
            )
            val round = Bitmap.createBitmap(bitmapR * 2, bitmapR * 2, Bitmap.Config.ARGB_8888)
            val roundCanvas = Canvas(round)
            val dst = Rect(0, 0, bitmapR * 2, bitmapR * 2)
            roundCanvas.drawCircle(bitmapR.toFloat(), bitmapR.toFloat(), bitmapR.toFloat(), bitmapPaint)

            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // The crop is scaled from rectL to bitmapR * 2. For example, a 400x300 source with
            // bitmapR 100 takes src (50,0,350,300) and scales it by 2/3.
            roundCanvas.drawBitmap(bitmap, src, dst, bitmapPaint)

            bitmapPaint.color = Color.parseColor(bitmapMask)
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            roundCanvas.drawCircle(bitmapR.toFloat(), bitmapR.toFloat(), bitmapR.toFloat(), bitmapPaint)

            bitmapPaint.color = Color.parseColor(apertureColor)
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            roundCanvas.drawCircle(bitmapR.toFloat(), bitmapR.toFloat(), apertureR.toFloat(), bitmapPaint)

            // With SRC_OUT, pixel alpha becomes source alpha times (1 - destination alpha).
            // Wherever the disc is already opaque, the circle therefore comes out transparent,
            // which cuts the hole.
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
            roundCanvas.drawCircle(bitmapR.toFloat(), bitmapR.toFloat(), holeR.toFloat(), bitmapPaint)
            return round
        }

        // The whole source is stretched into width x height with no cropping, clipped to a rounded
        // rectangle. bitmapMask is then stretched over it, landing only on the opaque area.
        fun addBitmapMask(originalBitmap: Bitmap, bitmapMask: Bitmap, height: Int, width: Int, radius: Int): Bitmap {
            val bitmapPaint = Paint()
            bitmapPaint.isAntiAlias = true
            bitmapPaint.color = Color.BLACK

            val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(mask)
            val src = Rect(0, 0, originalBitmap.width, originalBitmap.height)
            val dst = Rect(0, 0, width, height)
            val dstRectF = RectF(dst)
            maskCanvas.drawRoundRect(dstRectF, radius.toFloat(), radius.toFloat(), bitmapPaint)

            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            maskCanvas.drawBitmap(originalBitmap, src, dst, bitmapPaint)

            val srcMask = Rect(0, 0, bitmapMask.width, bitmapMask.height)
            bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            maskCanvas.drawBitmap(bitmapMask, srcMask, dst, bitmapPaint)
            return mask
        }

        // The source is stretched to newW x newH without clipping. A circle of apertureColor is
        // drawn at the centre, then the inner holeR circle is cleared with SRC_OUT.
        fun getAlbumBitmap(bitmap: Bitmap, newW: Int, newH: Int, apertureR: Int, holeR: Int, apertureColor: String): Bitmap {
            val album = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888)
            val albumCanvas = Canvas(album)
            val albumPaint = Paint()
            val srcAlbum = Rect(0, 0, bitmap.width, bitmap.height)
            val dstAlbum = Rect(0, 0, newW, newH)
            albumPaint.isAntiAlias = true
            albumPaint.color = Color.BLACK
            albumCanvas.drawBitmap(bitmap, srcAlbum, dstAlbum, albumPaint)

            // Integer division places the centre at the lower pixel for odd sizes. For example,
            // newW 101 gives 50.
            val centerXAlbum = newW / 2
            val centerYAlbum = newH / 2
            albumPaint.color = Color.parseColor(apertureColor)
            albumCanvas.drawCircle(centerXAlbum.toFloat(), centerYAlbum.toFloat(), apertureR.toFloat(), albumPaint)

            // Until this line the paint has no xfermode, so the aperture above was a plain
            // source-over draw.
            albumPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
            albumCanvas.drawCircle(centerXAlbum.toFloat(), centerYAlbum.toFloat(), holeR.toFloat(), albumPaint)
            return album
        }

        // The parameter order is height before width, which is the reverse of getAlbumBitmap.
        // Callers must pass newH first.
        fun getRoundedCornerBitmap(bitmap: Bitmap, newH: Int, newW: Int, radius: Int, coverColor: String): Bitmap {
            val outerAlbum = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888)
            val outerAlbumCanvas = Canvas(outerAlbum)
            val outerAlbumPaint = Paint()
            val srcAlbum = Rect(0, 0, bitmap.width, bitmap.height)
            val dstAlbum = Rect(0, 0, newW, newH)
            val dstRectF = RectF(dstAlbum)
            // This first rounded rectangle is drawn before anti-aliasing is switched on, using the
            // default black paint. It only serves as the shape for the SRC_IN step.
            outerAlbumCanvas.drawRoundRect(dstRectF, radius.toFloat(), radius.toFloat(), outerAlbumPaint)
            outerAlbumPaint.isAntiAlias = true
            outerAlbumPaint.color = Color.BLACK
            outerAlbumPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // 将原始Bitmap绘制到圆角区域上
            outerAlbumCanvas.drawBitmap(bitmap, srcAlbum, dstAlbum, outerAlbumPaint)

            // The rounded-rect tint uses SRC_ATOP, so colour lands only where the clipped image is
            // opaque.
            outerAlbumPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            outerAlbumPaint.color = Color.parseColor(coverColor)
            outerAlbumCanvas.drawRoundRect(dstRectF,radius.toFloat(),radius.toFloat(),outerAlbumPaint)
            return outerAlbum
        }


        /**
         * 给图像叠加指定颜色的蒙版
         */
        fun addGrayscaleMask(originalBitmap: Bitmap, color: String): Bitmap {
            // Converting to a mutable ARGB_8888 copy allows drawing without touching the original.
            // It also gives an alpha channel whatever the source config was.
            val image = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(image)
            val rect = Rect(0, 0, image.width, image.height)
            val paint = Paint().apply {
                this.color = Color.parseColor(color)
                // SRC_OVER fills the whole rectangle, so unlike the SRC_ATOP tints elsewhere, this
                // colour also covers fully transparent pixels.
                this.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            }
            canvas.drawRect(rect, paint)
            return image
        }

        // The output keeps the source's size. The corners are clipped by radius cornerRadius, and
        // then masksColor is blended inside the same rounded shape.
        fun getRoundedCornerBitmap(
            bitmap: Bitmap,
            cornerRadius: Int,
            masksColor: String
        ): Bitmap {
            val roundedBitmap =
                Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(roundedBitmap)
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            val floatRadius = cornerRadius.toFloat() // 圆角半径
            paint.isAntiAlias = true
            paint.color = Color.BLACK
            canvas.drawRoundRect(rectF, floatRadius, floatRadius, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)


            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            paint.color = Color.parseColor(masksColor)
            // Redrawing the rounded shape, rather than a full rectangle, keeps the clipped corners
            // transparent even though SRC_OVER is used.
            canvas.drawRoundRect(rectF, floatRadius, floatRadius, paint)
            return roundedBitmap
        }

        /**
         * 获取唱片抖动动画角度
         */
        fun jitterBitmapRotate(animatorValue: Float): Float {
            // This produces a triangle wave with period 72 that peaks at 12 when temp is 36. For
            // example, 100 gives temp 28 and an angle of about 9.33, while 50 gives (72 - 50) / 3,
            // about 7.33. Kotlin's % keeps the sign, so a negative input such as -10 returns about
            // -3.33.
            val temp = animatorValue % 72f
            return if (temp < 36f) {
                temp / 3f
            } else {
                (72f - temp) / 3f
            }
        }
    }
}
