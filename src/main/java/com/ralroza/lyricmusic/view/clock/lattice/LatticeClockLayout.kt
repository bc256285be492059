/*
 * Draws the time as four separate lattice digit views and shows date and weekday text. After
 * initContent inflates the layout, onTimeUpdate reads hour and minute from fixed character
 * positions, splits each into tens and ones digits, and posts the digit updates to the view's
 * message queue. onDateUpdate rewrites dashes to slashes and takes the weekday from the current
 * calendar through TimeControl.
 */
package com.ralroza.lyricmusic.view.clock.lattice

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.manager.TimeControl
import com.ralroza.lyricmusic.ui.base.BaseClockLayout
import java.util.Calendar

class LatticeClockLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseClockLayout(context, attrs, defStyleAttr) {
    private lateinit var mHourTensView: LatticeNumberView
    private lateinit var mHourOnesView: LatticeNumberView
    private lateinit var mMinTensView: LatticeNumberView
    private lateinit var mMinOnesView: LatticeNumberView
    private lateinit var mTvDate: TextView
    private lateinit var mTvWeek: TextView

    override fun initContent() {
        super.initContent()
        initView()
    }

    /**
     * Must run before any time or date update, since the lateinit views it assigns are used there.
     */
    fun initView() {
        val rootView = LayoutInflater.from(context).inflate(R.layout.layout_lattice_clock, this)
        mHourTensView = rootView.findViewById(R.id.v_hour_tens)
        mHourOnesView = rootView.findViewById(R.id.v_hour_ones)
        mMinTensView = rootView.findViewById(R.id.v_min_tens)
        mMinOnesView = rootView.findViewById(R.id.v_min_ones)
        mTvWeek = rootView.findViewById(R.id.tv_week)
        mTvDate = rootView.findViewById(R.id.tv_date)
    }

    override fun onTimeUpdate(formattedTime: String) {
        super.onTimeUpdate(formattedTime)
        var hour: Int = 0
        var minute: Int = 0
        // Expects "HH:mm"; on parse failure the digits fall back to 0
        try {
            // For "14:07", hour reads chars 0–1 as 14 and minute chars 3–4 as 7; the separator is
            // not checked, and if only the minute fails, the parsed hour is kept.
            hour = formattedTime.substring(0, 2).toInt()
            minute = formattedTime.substring(3, 5).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Posted to the view's message queue; for 14:07 the digits become "1", "4", "0", "7".
        post {
            mHourTensView.setText((hour / 10).toString())
            mHourOnesView.setText((hour % 10).toString())
            mMinTensView.setText((minute / 10).toString())
            mMinOnesView.setText((minute % 10).toString())
        }
    }

    override fun onDateUpdate(formattedDate: String) {
        mTvDate.text = formattedDate.replace('-', '/')
        // The weekday comes from the current time, not from formattedDate.
        mTvWeek.text = TimeControl.getWeekCN(Calendar.getInstance())
    }
}
