/*
 * A dialog with a toggle image and cancel/confirm buttons that reports the user's choice to a
 * RosterListener. Cancel reports to onAddBlackRoster only when the toggle is on, confirm always
 * reports to onAddWhiteRoster, and both then dismiss.
 */
package com.ralroza.lyricmusic.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.ralroza.lyricmusic.R

/**
 * 蓝牙设备连接弹窗
 */
class BluetoothDevConnectDialog(
    mContext: Context,
    var mRosterListener: RosterListener
) : Dialog(mContext, R.style.Lyric_Settings) {

    private var tvCancel: View? = null
    private var tvConfirm: View? = null
    /**
     * This starts false for each instance and is not reset on later show() calls, since onCreate
     * runs once per dialog.
     */
    private var isOpenBlackRoster = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_bt_connect, null)
        setContentView(view)
        val ivSwitchTag: ImageView = view.findViewById(R.id.iv_switch_tag)
        tvCancel = view.findViewById(R.id.tv_cancel)
        tvConfirm = view.findViewById(R.id.tv_confirm)
        // Each click flips the flag and swaps the image to match, then puts focus back on the
        // toggle.
        ivSwitchTag.setOnClickListener {
            isOpenBlackRoster = !isOpenBlackRoster
            ivSwitchTag.setImageResource(if (isOpenBlackRoster) R.drawable.circle_select_t else R.drawable.circle_frame)
            ivSwitchTag.requestFocus()
        }
        // With the toggle off, cancel just dismisses and the listener is not called.
        tvCancel?.setOnClickListener {
            if (isOpenBlackRoster) {
                mRosterListener.onAddBlackRoster(this@BluetoothDevConnectDialog)
            }
            dismiss()
        }
        tvConfirm?.setOnClickListener {
            mRosterListener.onAddWhiteRoster(this@BluetoothDevConnectDialog)
            dismiss()
        }
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Focus is requested after super.show(), because the first show triggers onCreate, and
     * tvConfirm is null until onCreate has run.
     */
    override fun show() {
        super.show()
        tvConfirm?.requestFocus()
    }

    interface RosterListener {
        fun onAddBlackRoster(dialog: Dialog)
        fun onAddWhiteRoster(dialog: Dialog)
    }

}
