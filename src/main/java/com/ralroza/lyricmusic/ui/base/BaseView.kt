/*
 * A plain View base with the same behaviour as BaseLayout. It calls initContent once on its first
 * VISIBLE and fires onLayerVisibilityWillChange before, and onLayerVisibilityChanged after, the
 * platform handles a change to its own visibility.
 */
package com.ralroza.lyricmusic.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.View

abstract class BaseView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The flag is public, so clearing it makes the next VISIBLE run initContent again.
     */
    var isInit = false
        set(value) {
            field = value
        }

    open fun initContent() {

    }

    open fun onLayerVisibilityChanged(visibility: Int) {

    }

    open fun onLayerVisibilityWillChange(visibility: Int) {

    }

    private fun goInit() {
        if (isInit) {
            return
        }
        isInit = true
        initContent()
    }



    /**
     * The order is init on VISIBLE, the will-change hook, super, then the changed hook; this
     * applies only when changedView is this view.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (changedView == this) {
            if (visibility == VISIBLE) {
                goInit()
            }
            onLayerVisibilityWillChange(visibility)
        }
        super.onVisibilityChanged(changedView, visibility)
        if (changedView == this) {
            onLayerVisibilityChanged(visibility)
        }
    }
}
