/*
 * A clock layout that inflates two FlipClockView digits plus week and date labels, and updates
 * them directly from BaseClockLayout's callbacks on the calling thread. Each time string is split
 * into hour and minute, which are passed to each FlipClockView's nextText. The date label shows
 * the formatted date with dots, and the week label is recomputed from the current Calendar.
 */
package com.ralroza.lyricmusic.view.clock.flip

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.manager.TimeControl
import com.ralroza.lyricmusic.ui.base.BaseClockLayout
import java.util.Calendar

class FlipClockLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BaseClockLayout(context, attrs, defStyleAttr) {

    lateinit var weekTv: TextView
    lateinit var dateTv: TextView
    lateinit var hourView: FlipClockView
    lateinit var minView: FlipClockView

    override fun initContent() {
        super.initContent()
        initView()
    }

    fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.clock_flip_layout, this)
        weekTv = view.findViewById(R.id.flip_week_tv)
        dateTv = view.findViewById(R.id.flip_date_tv)
        hourView = view.findViewById(R.id.flip_clock_hour_view)
        minView = view.findViewById(R.id.flip_clock_min_view)
    }

    override fun onTimeUpdate(formattedTime: String) {
        // "00" fills any part the split cannot supply. For "12", the hour becomes "12", times[1]
        // then throws, and the minute stays "00".
        var hour = "00"
        var min = "00"
        try {
            val times = formattedTime.split(":")
            hour = times[0]
            min = times[1]
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // nextText is called every tick, even when the value has not changed.
        hourView.nextText(hour)
        minView.nextText(min)
    }

    override fun onDateUpdate(formattedDate: String) {
        // Every hyphen becomes a dot; the rest of the string is kept as given.
        val newDate = formattedDate.replace('-', '.')

        weekTv.text = TimeControl.getWeekCN(Calendar.getInstance())
        dateTv.text = newDate
    }
}
