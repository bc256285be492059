/*
 * A ConstraintLayout base that defers content setup until the view is first made VISIBLE. It also
 * splits each change to its own visibility into a hook that runs before the platform handles it
 * and one that runs after.
 */
package com.ralroza.lyricmusic.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

abstract class BaseLayout : ConstraintLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * This guards the one-time initContent call, and the setter is public: setting it to true from
     * outside skips initialization, and resetting it to false lets the next VISIBLE run it again.
     */
    var isInitContent = false
        set(value) {
            field = value
        }

    private fun goInitContent() {
        if (isInitContent) {
            return
        }
        // The flag is set before initContent runs, so a visibility change triggered during
        // initialization cannot start it a second time.
        isInitContent = true
        initContent()
    }

    open fun initContent() {

    }

    open fun onLayerVisibilityChanged(visibility: Int) {

    }

    open fun onLayerVisibilityWillChange(visibility: Int) {

    }

    /**
     * Only changes to this view itself reach the hooks; changes reported for an ancestor go
     * straight to super. Example: the first GONE→VISIBLE runs initContent, then
     * onLayerVisibilityWillChange(VISIBLE), then super, then onLayerVisibilityChanged(VISIBLE),
     * and later shows skip initContent.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (changedView == this) {
            if (visibility == VISIBLE){
                goInitContent()
            }
            onLayerVisibilityWillChange(visibility)
        }
        super.onVisibilityChanged(changedView, visibility)
        if (changedView == this) {
            onLayerVisibilityChanged(visibility)
        }
    }
}
