/*
 * Builds a clock face of a time label over an animated globe, inflated when the base class asks
 * for content; time strings update the label, and layer visibility starts or stops the globe's
 * spin.
 */
package com.ralroza.lyricmusic.view.clock.earth

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.ui.base.BaseClockLayout

class EarthClockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseClockLayout(context, attrs, defStyleAttr) {

    private lateinit var mTvTime: TextView
    private lateinit var mEarthGifView: EarthGifView

    override fun initContent() {
        super.initContent()
        initView()
    }

    fun initView() {
        val rootView = LayoutInflater.from(context).inflate(R.layout.layout_earth_clock, this)
        mTvTime = rootView.findViewById(R.id.tv_time)
        mEarthGifView = rootView.findViewById(R.id.v_earth_gif)
    }

    override fun onLayerVisibilityChanged(visibility: Int) {
        super.onLayerVisibilityChanged(visibility)
        // Visibility can change before initContent has inflated the globe, so the lateinit field
        // is checked first.
        if (this::mEarthGifView.isInitialized) {
            if (visibility == View.VISIBLE) {
                mEarthGifView.startAnimator()
            } else {
                mEarthGifView.stopAnimator()
            }
        }
    }

    override fun onTimeUpdate(formattedTime: String) {
        // post runs the text change on the view's UI thread, whichever thread delivered the time.
        post {
            mTvTime.text = formattedTime
        }
    }

    override fun onDateUpdate(formattedDate: String) {

    }
}
