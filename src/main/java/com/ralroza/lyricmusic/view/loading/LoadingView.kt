/*
 * Draws a drawable spinning about the view's centre while the view's layer is visible. An infinite
 * linear animator sweeps 0 to 360 every two seconds, and each tick only invalidates. onDraw then
 * rotates the canvas by the animator's current value before drawing the icon. The icon's bounds
 * are centred from the stored icon size when the view is resized, when the icon is replaced, or
 * when a positive size is set.
 */
package com.ralroza.lyricmusic.view.loading

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.ui.base.BaseView

class LoadingView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : BaseView(context, attrs, defStyleAttr), ValueAnimator.AnimatorUpdateListener {

	private var mRotateIcon: Drawable
	private var mRotateIconWidth: Float = 50f
	private var mRotateIconHeight: Float = 50f
	private lateinit var mAnimation: ValueAnimator

	init {
		val ta = context.obtainStyledAttributes(attrs, R.styleable.LoadingView)
		// Falls back to the bundled loading drawable when the layout gives no icon; width and
		// height default to 50 pixels when the attributes are absent.
		mRotateIcon =
			ta.getDrawable(R.styleable.LoadingView_loading_icon) ?: ContextCompat.getDrawable(
				context, R.drawable.ic_loading
			)!!
		mRotateIconWidth = ta.getDimension(R.styleable.LoadingView_loading_icon_w, mRotateIconWidth)
		mRotateIconHeight =
			ta.getDimension(R.styleable.LoadingView_loading_icon_h, mRotateIconHeight)
		ta.recycle()
		mAnimation = ValueAnimator.ofFloat(0f, 360f).apply {
			repeatCount = ValueAnimator.INFINITE
			duration = 2000L
			interpolator = LinearInterpolator()
			addUpdateListener(this@LoadingView)
		}

	}

	/**
	 * The spin runs only while the layer is visible; any other visibility cancels it, so no
	 * invalidations are queued while hidden.
	 */
	override fun onLayerVisibilityChanged(visibility: Int) {
		super.onLayerVisibilityChanged(visibility)
		if (visibility == View.VISIBLE) {
			mAnimation.start()
		} else {
			mAnimation.cancel()
		}
	}

	fun setRotateIconSize(width: Float, height: Float) {
		mRotateIconWidth = width
		mRotateIconHeight = height
		// A zero or negative size is still stored, but the bounds stay as they were until the next
		// resize or icon change.
		if (width > 0f && height > 0f) {
			val start = (this.width - width) / 2
			val top = (this.height - height) / 2
			mRotateIcon.setBounds(
				start.toInt(), top.toInt(), ((start + width).toInt()), (top + height).toInt()
			)
			invalidate()
		}
	}

	fun setRotateIcon(drawable: Drawable) {
		mRotateIcon = drawable
		val start = (this.width - mRotateIconWidth) / 2
		val top = (this.height.toFloat() - mRotateIconHeight) / 2
		mRotateIcon.setBounds(
			start.toInt(), top.toInt(),
			(start + mRotateIconWidth).toInt(), (top + mRotateIconHeight).toInt()
		)
		invalidate()
	}

	override fun onAnimationUpdate(animation: ValueAnimator) {
		invalidate()
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// Centres the icon, so a 200 by 200 view with a 50 by 50 icon gets bounds 75, 75, 125,
		// 125.
		val start = (w - mRotateIconWidth) / 2
		val top = (h - mRotateIconHeight) / 2
		mRotateIcon.setBounds(
			start.toInt(), top.toInt(),
			(start + mRotateIconWidth).toInt(), (top + mRotateIconHeight).toInt()
		)

	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		canvas.save()
		val f = mAnimation.animatedValue as Float
		canvas.rotate(f, (width / 2).toFloat(), (height / 2).toFloat())
		mRotateIcon.draw(canvas)
		canvas.restore()
	}
}
