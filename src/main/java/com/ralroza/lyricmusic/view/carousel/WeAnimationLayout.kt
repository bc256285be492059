/*
 * A frame container that holds a WeAnimation, forwards play and stop to it, and hands it the
 * layout's measured size. The size is passed during measurement until a measurement with non-zero
 * height has been seen.
 */
package com.ralroza.lyricmusic.view.carousel

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

open class WeAnimationLayout : FrameLayout {
    val TAG = "WeAnimationLayout"
    var weAnimation: WeAnimation? = null
    private var isInitWH = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context,attrs,defStyleAttr,0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    fun playAnimation() {
        weAnimation?.play()
    }


    fun stopAnimation() {

        weAnimation?.stop()

        // Clears any background to transparent when playback stops.
        setBackgroundColor(0)
    }



    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if(!isInitWH){
            weAnimation?.apply {
                w = measuredWidth.toFloat()
                h = measuredHeight.toFloat()
            }
            // Stays false after a zero-height pass, so the size is re-sent on the next measure.
            // After that, later size changes are no longer forwarded.
            isInitWH = measuredHeight!=0
        }
    }
}
