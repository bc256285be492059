/*
 * A full-screen dialog shown once activation completes. The window is sized to fill the screen
 * with system bars hidden, and a hint line is formatted with Constants.HX_BT_NAME. Any key press
 * dismisses the dialog.
 */
package com.ralroza.lyricmusic.ui.dialog.activate

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.constant.Constants

class DialogActivateComplete(context: Context) : Dialog(context, R.style.Lyric_Settings) {

    init {
        // Set in init so that the pop animation is already in place when the dialog is first
        // shown.
        this.window?.setWindowAnimations(R.style.dialog_pop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_FULLSCREEN together with hiding the navigation and status bars keeps the dialog
        // covering the whole screen.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window!!.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        val viewGroup = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The window and the inflated content are both MATCH_PARENT on each axis, so the content
        // fills the whole display.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_activate_complete, null)
        setContentView(view, viewGroup)
    }

    override fun onStart() {
        super.onStart()
        // Setting the text in onStart refreshes it on every show, with the constant substituted
        // into the str_hint_play format string.
        findViewById<TextView>(R.id.tv_hint_play).text =
            context.getString(R.string.str_hint_play, Constants.HX_BT_NAME)
    }

    /**
     * Any key dismisses the dialog when it is showing and is still passed to super; for example,
     * Back dismisses here first and then goes through the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (this.isShowing)
            this.dismiss()
        return super.onKeyDown(keyCode, event)
    }
}
