/*
 * Shows the time as two flip-digit views, hour and minute, over a background image. After
 * initContent inflates the layout and paints the background with a solid color chosen by device
 * config, each switch of the layer to VISIBLE (or a refreshImage call while visible) loads the
 * clock image on a main-dispatcher coroutine and swaps it in, falling back to that color. Time
 * strings are split on ":" and pushed to the two flip views on the same scope, while date updates
 * are ignored.
 */
package com.ralroza.lyricmusic.view.clock.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.ImageManager
import com.ralroza.lyricmusic.ui.base.BaseClockLayout
import com.ralroza.lyricmusic.view.clock.flip.FlipClockView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import utils.MyViewUtil

class ImageClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseClockLayout(context, attrs, defStyleAttr) {
    lateinit var mClockHourView: FlipClockView
    lateinit var mClockMinuteView: FlipClockView
    private lateinit var mImageBackground: ImageView
    private var isDefaultImage = true
    /**
     * Launches run on the main dispatcher so view changes happen on the UI thread, and the
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Used both as the fixed background and as the fallback image in refreshData; it is lateinit,
     * so refreshData before initContent would throw.
     */
    private lateinit var colorDrawable: ColorDrawable

    override fun initContent() {
        super.initContent()
        initView()
    }

    private fun initView() {
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_image_clock, this)
        mClockHourView = rootView.findViewById<FlipClockView>(R.id.v_flip_clock_hour)
        mClockMinuteView = rootView.findViewById<FlipClockView>(R.id.v_flip_clock_min)
        mImageBackground = rootView.findViewById<ImageView>(R.id.iv_bg)
        // The solid color depends on the device config: one color for A3/A5 configs, another for
        // all others.
        colorDrawable = if (DevModel.getDevHxType().isA3OrA5Config()) {
            ColorDrawable(ContextCompat.getColor(context, R.color.fcdded5))
        } else {
            ColorDrawable(ContextCompat.getColor(context, R.color.f013DB7))
        }
        mImageBackground.background = colorDrawable
        mImageBackground.setImageDrawable(colorDrawable)
    }

    override fun onLayerVisibilityWillChange(visibility: Int) {
        super.onLayerVisibilityWillChange(visibility)
        if (visibility == View.VISIBLE) {
            refreshData()
        }
    }

    /**
     * Reloads only when this view itself is VISIBLE; otherwise the image waits for the next
     * visibility change to VISIBLE.
     */
    fun refreshImage() {
        if (this.visibility == View.VISIBLE) {
            refreshData()
        }
    }

    private fun refreshData() {
        coroutineScope.launch {
            val bitmap: Bitmap? =
                try {
                    // Any exception while opening the image yields null, so the color fallback
                    // below applies.
                    MyViewUtil.openImage(ImageManager.getClockImagePath())
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            // Fall back to the plain color when no custom clock image can be loaded
            if (bitmap == null) {
                isDefaultImage = true
                mImageBackground.setImageDrawable(colorDrawable)
            } else {
                isDefaultImage = false
                mImageBackground.setImageBitmap(bitmap)
            }
        }
    }

    override fun onTimeUpdate(formattedTime: String) {
        coroutineScope.launch {
            try {
                val split = formattedTime.split(":")
                // For example, "09:30" splits into "09" and "30"; a string with no colon or with
                // seconds ("09:30:15", three parts) leaves both views unchanged.
                if (split.size == 2) {
                    mClockHourView.nextText(split[0])
                    mClockMinuteView.nextText(split[1])
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDateUpdate(formattedDate: String) {
    }
}
