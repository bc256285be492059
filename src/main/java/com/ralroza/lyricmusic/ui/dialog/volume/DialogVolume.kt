/*
 * Shows the stored DSP volume in a dialog that is driven by keys and closes itself three seconds
 * after the last change. Each change passes through getVolume, which steps and rounds the value.
 * showVolumeDialog then stores the value in ConstData, redraws the views through setVolumeLayout
 * and sends a BLE message if the value changed. isCheckMute must be set before show(), because
 * onStart reads it to choose between a mute check and a plain redisplay. A Handler message with
 * what = HIDE carries out the timed dismissal.
 */
package com.ralroza.lyricmusic.ui.dialog.volume

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.Utils
import com.ralroza.lyricmusic.view.volume.VolumeView
import timber.log.Timber

class DialogVolume(context: Context) : Dialog(context, R.style.Lyric_Settings) {
    val TAG = "DialogVolume"

    lateinit var layout: View

    // 标记是否是主页面查看音量值
    var isMainActivity = false
    // 标记是否是判断是否静音键
    var isCheckMute = false

    override fun show() {
        Timber.v("show")
        val alertWindow = this.window
        // The window stays not focusable through super.show() and the navigation-bar hiding, and
        // focusable is restored only after both.
        Utils.setNotFocusable(alertWindow)
        super.show()
        Utils.hideNavigationBar(alertWindow)
        Utils.clearNotFocusable(alertWindow)
        // Dropping the pending HIDE first means a repeated show() restarts the full 3000 ms, so an
        // earlier countdown cannot close the dialog sooner.
        handle.removeMessages(HIDE)
        handle.sendEmptyMessageDelayed(HIDE, 3000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.v("onCreate")
        layout = LayoutInflater.from(context)
            .inflate(R.layout.dialog_volume_sansui, null)
        setContentView(layout)
    }

    override fun onStart() {
        super.onStart()
        Timber.v(
            "onStart"
        )
        if (isCheckMute) {
            checkVolumeMute()
        } else {
            // Type 2 does not step, so opening without the mute check only snaps the stored volume
            // down to a multiple of 5 and shows it.
            showVolumeDialog(2)
        }
    }

    /**
     * Type 0 steps down by 5 and stops at 0, type 1 steps up by 5 and stops at 100, and any other
     * type keeps the value. The result is then floored to a multiple of 5. For example, 37 with
     * type 1 becomes 42 and is returned as 40, and 3 with type 0 becomes -2, which is clamped to
     * 0.
     */
    private fun getVolume(type: Int): Int {
        var volume = ConstData.getDspVolume()
        when (type) {
            0 -> {
                if (volume > 0) {
                    volume -= 5
                }
                if (volume < 0) {
                    volume = 0
                }
            }

            1 -> {
                if (volume < 100) {
                    volume += 5
                }
                if (volume > 100) {
                    volume = 100
                }
            }

            else -> {}
        }
        val result = volume / 5 * 5
        return result
    }

    // 主动获取音量--- 更新UI
    private fun setVolumeLayout(vol: Int) {
        // Reads layout, so this must not run before onCreate has inflated it.
        val vol_view = layout.findViewById<VolumeView>(R.id.volume_id)
        vol_view.setFlag(1)
        vol_view.setValue(vol)
        vol_view.invalidate()
        val volico_view = layout.findViewById<ImageView>(R.id.volume_ico)
        volico_view.setImageResource(
            if (vol == 0) {
                R.drawable.sansui_vol1
            } else {
                R.drawable.sansui_vol2
            }
        )
    }

    fun updateVolumeView() {
        val vol = ConstData.getDspVolume()
        setVolumeLayout(vol)
    }

    // 处理音量增减
    private fun showVolumeDialog(type: Int) {
        // Read before the write, so the BLE message goes out only when the value changes. At 100
        // with type 1 nothing is sent.
        val oldVol = ConstData.getDspVolume()
        val vol = getVolume(type)
        ConstData.setDeviceDspVolume(vol)
        setVolumeLayout(vol)
        if (oldVol != vol) {
            Utils.sendBleMessage("vol:" + ConstData.getDspVolume())
        }
    }

    // 处理静音按钮
    private fun checkVolumeMute() {
        val isMute = ConstData.updateDspMute()
        Timber.v("isMute ===$isMute")
        // When muted, the display is forced to 0 and the stored volume is left untouched.
        if (isMute) {
            setVolumeLayout(0)
        } else {
            showVolumeDialog(2)
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var isOutTime = true
        when (keyCode) {
            KeyEvent.KEYCODE_1 -> {//音量减
                showVolumeDialog(0)
            }

            KeyEvent.KEYCODE_2 -> {//音量加
                showVolumeDialog(1)
            }

            KeyEvent.KEYCODE_3 -> {//静音
                checkVolumeMute()
            }

            else -> {
                // Outside the main screen, any other key closes the dialog and returns early,
                // which skips the timer restart below.
                if (!isMainActivity) {
                    this.dismiss()
                    return super.onKeyDown(keyCode, event)
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {//音量减
                        showVolumeDialog(0)
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {//音量加
                        showVolumeDialog(1)
                    }

                    else -> {
                        // Cleared so that a key which closes the dialog does not queue a new HIDE.
                        isOutTime = false
                        this.dismiss()
                    }
                }
            }
        }

        if (isOutTime) {
            handle.removeMessages(HIDE)
            handle.sendEmptyMessageDelayed(HIDE, 3000)
        }

        return super.onKeyDown(keyCode, event)
    }


    /**
     * The no-argument Handler constructor binds the handler to the looper of the thread that
     * creates the dialog.
     */
    var handle: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == HIDE) {
                this@DialogVolume.dismiss()
            }
        }
    }

    companion object {
        const val HIDE = 0
    }
}
