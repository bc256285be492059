/*
 * A clock layout that inflates hour, minute and date text views into itself and fills them from
 * BaseClockLayout's time and date callbacks. Each text change is posted as a coroutine on the main
 * dispatcher inside a scope owned by the view. Detaching cancels only the pending children, so the
 * scope's SupervisorJob stays active for later updates. initContent must run before any callback,
 * because the views are lateinit.
 */
package com.ralroza.lyricmusic.view.clock.fixed

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.manager.TimeControl
import com.ralroza.lyricmusic.ui.base.BaseClockLayout
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class QuantumClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BaseClockLayout(context, attrs, defStyleAttr) {

    internal lateinit var mHourView: TextView
    internal lateinit var mMinView: TextView
    private lateinit var mDateView: TextView

    /**
     * SupervisorJob keeps one failed update from cancelling the scope and blocking every later
     * launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun initContent() {
        super.initContent()
        initView()
    }

    private fun initView() {
        // Inflating with this as root attaches the layout and returns this, so the lookups below
        // search the whole clock.
        val view = LayoutInflater.from(context).inflate(R.layout.view_quantum_clock, this)
        mHourView = view.findViewById(R.id.tv_hour)
        mMinView = view.findViewById(R.id.tv_min)
        mDateView = view.findViewById(R.id.tv_date)
    }

    override fun onTimeUpdate(formattedTime: String) {
        coroutineScope.launch {
            try {
                // For example, "09:45" splits into "09" and "45". A string with any other number
                // of colon-separated parts leaves both views unchanged.
                val times = formattedTime.split(":")
                if (times.size == 2) {
                    mHourView.text = times[0]
                    mMinView.text = times[1]
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDateUpdate(formattedDate: String) {
        // Month, day and weekday come from the current Calendar. Calendar.MONTH is zero-based, so
        // March reads 2 and is shown as 3.
        val calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DATE)
        val weekdayName = TimeControl.getWeekCN(calendar)
        
        // The values are captured before launching, so the text reflects the moment of the
        // callback rather than when the coroutine runs.
        coroutineScope.launch {
            mDateView.text =
                context.getString(R.string.date_month_day, month.toString(), day.toString(), weekdayName)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only pending updates are cancelled; the scope stays usable after reattach.
        coroutineScope.coroutineContext.cancelChildren()
    }
}
