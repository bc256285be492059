/*
 * A dialog that loads the user agreement text from an asset file and lets D-pad right/left scroll
 * it. The confirm button is revealed once scrolling nears the end. Enter then calls
 * accomplishListener, but only after the button has been revealed.
 */
package com.ralroza.lyricmusic.ui.dialog.activate

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.ralroza.lyricmusic.R
import timber.log.Timber

class DialogUserAgreement(context: Context, var accomplishListener: View.OnClickListener) :
    Dialog(context, R.style.Lyric_Settings) {

    companion object {
        const val TAG = "DialogUserAgreement"
        /**
         * The number of pixels scrolled for each D-pad press.
         */
        const val SCROLL_BY_Y_DISTANCE = 200
    }

    lateinit var sb: StringBuilder
    lateinit var layout: View
    lateinit var scrollView: ScrollView
    lateinit var btnView: View
    lateinit var userAgreementTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = LayoutInflater.from(context).inflate(R.layout.dialog_user_argeement, null)
        setContentView(layout)
    }

    override fun onStart() {
        super.onStart()

        // The asset is read only once per instance; if reading fails, the stack trace is printed
        // and whatever was appended so far (possibly nothing) is shown.
        if (!::sb.isInitialized) {
            sb = StringBuilder()
            try {
                // Each line gets a trailing "\n", so the text keeps its line breaks, and use
                // closes the reader even when an error is thrown.
                context.assets.open("hx_user_agrmnt.txt").bufferedReader().use { reader ->
                    reader.forEachLine { line ->
                        Timber.v("line == $line")
                        sb.append(line).append("\n")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // onCreate has already set layout by this point, and the views are looked up again on
        // every start.
        userAgreementTv = layout.findViewById(R.id.tv_user_argeement)
        userAgreementTv.setLineSpacing(4.0f, 1.0f)
        btnView = layout.findViewById<View>(R.id.tv_user_btn)
        scrollView = layout.findViewById(R.id.user_scroll_view)

        userAgreementTv.text = sb
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                scrollView.smoothScrollBy(0, SCROLL_BY_Y_DISTANCE)
                // scrollY has not moved yet while the smooth scroll runs, so the distance is added
                // to predict where it will end. Example: text height 1000 and view height 400 give
                // a limit of 600, so at scrollY 400, 400+200 ≥ 600 reveals the button, and it then
                // stays visible.
                if (btnView.visibility != View.VISIBLE
                    && scrollView.scrollY + SCROLL_BY_Y_DISTANCE
                    >= userAgreementTv.measuredHeight - scrollView.height
                ) {
                    btnView.visibility = View.VISIBLE
                }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                scrollView.smoothScrollBy(0, -SCROLL_BY_Y_DISTANCE)
            }

            KeyEvent.KEYCODE_ENTER -> {
                // Until the button is visible, Enter does nothing beyond the default handling.
                if (btnView.visibility == View.VISIBLE) {
                    accomplishListener.onClick(btnView)
                }
            }
        }

        // Every key, including the ones handled above, still goes to super, so Back keeps its
        // default behaviour.
        return super.onKeyDown(keyCode, event)
    }
}
