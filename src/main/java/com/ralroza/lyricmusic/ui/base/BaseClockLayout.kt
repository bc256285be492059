/*
 * A ConstraintLayout base for clock views that registers with TimeControl as a TimeListener before
 * the layout becomes visible. It unregisters once it is no longer visible or when it leaves the
 * window. The two time callbacks are empty here.
 */
package com.ralroza.lyricmusic.ui.base

import android.content.Context
import android.util.AttributeSet
import com.ralroza.lyricmusic.manager.TimeControl
import com.ralroza.lyricmusic.manager.TimeControl.TimeListener

open class BaseClockLayout : BaseLayout, TimeListener {
    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    public override fun initContent() {
        super.initContent()
    }

    /**
     * This runs after the platform has applied the change, and any value other than VISIBLE
     * (INVISIBLE or GONE) drops the registration.
     */
    override fun onLayerVisibilityChanged(visibility: Int) {
        super.onLayerVisibilityChanged(visibility)
        if (visibility != VISIBLE) {
            TimeControl.unregisterListener(this)
        }
    }

    /**
     * BaseLayout calls this before super.onVisibilityChanged, so the listener is registered by the
     * time the view is actually shown.
     */
    override fun onLayerVisibilityWillChange(visibility: Int) {
        super.onLayerVisibilityWillChange(visibility)
        if (visibility == VISIBLE) {
            TimeControl.registerListener(this)
        }
    }

    /**
     * Detaching from the window does not go through the visibility hooks, so without this the
     * registration with TimeControl would outlive the view.
     */
    override fun onDetachedFromWindow() {
        TimeControl.unregisterListener(this)
        super.onDetachedFromWindow()
    }

    /**
     * Both callbacks do nothing here; because the class is open, a subclass can override them to
     * display the strings.
     */
    override fun onDateUpdate(formattedDate: String) {

    }

    override fun onTimeUpdate(formattedTime: String) {

    }
}
