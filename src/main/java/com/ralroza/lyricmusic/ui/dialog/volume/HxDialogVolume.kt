/*
 * Shows the device volume in a dialog, through a SeekBar, a VolumeView or both depending on the
 * layout, and closes it four seconds after the last change. Each volume or mute change, and each
 * show, ends with showVolume reading ConstData afresh and restartDismissDelay replacing the
 * pending dismissal coroutine. onCreate picks the layout once from DevModel.isWhiteWindowStyle(),
 * and showVolume checks the same flag again to pick the icon drawables.
 */
package com.ralroza.lyricmusic.ui.dialog.volume

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.view.volume.VolumeView
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class HxDialogVolume(val mContext: Context) : Dialog(mContext, R.style.Lyric_Settings) {
    // 标记是否是主页面查看音量值
    var isMainActivity = false
    /**
     * Main-thread scope for the dismissal coroutine, and dismissJob holds the one that is pending.
     */
    private val coroutineScope = MainScope()
    private var dismissJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //a3白色高亮窗口使用
        val layout: View = if (DevModel.isWhiteWindowStyle()) {
            LayoutInflater.from(mContext).inflate(R.layout.dialog_volume_a3, null)
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.dialog_volume, null)
        }
        setContentView(layout)
        showVolume()
    }

    override fun show() {
        super.show()
        // onCreate runs on the first show only; a dialog shown again (mute key, volume changed
        // while it was closed) shows the current value too.
        showVolume()
        restartDismissDelay()
    }

    // 主动获取音量--- 更新UI
    fun updateVolumeView() {
        showVolume()
        restartDismissDelay()
    }

    private fun showVolume() {
        // When muted the dialog shows 0, so the icon switches to its off drawable while the stored
        // volume is kept.
        val vol = if (ConstData.isDspMute()) 0 else ConstData.getDspVolume()
        Timber.i("Volume === %s", vol)

        val volume_seekbar = findViewById<SeekBar>(R.id.volume_seek_bar)
        // Safe calls are used because a layout may lack the SeekBar or the VolumeView. The icon
        // below is not null-checked, so both layouts must contain volume_ico.
        volume_seekbar?.let { seekbar ->
            seekbar.progress = vol
            seekbar.isFocusable = false
        }

        val volume_view = findViewById<VolumeView>(R.id.volume_id)
        volume_view?.let { view ->
            view.setValue(vol)
            view.invalidate()
        }

        val volico_view = findViewById<View>(R.id.volume_ico)
        volico_view.setBackgroundResource(
            if (vol == 0) {
                if (DevModel.isWhiteWindowStyle()) {
                    R.drawable.huaxv_vol_off
                } else {
                    R.drawable.mute1
                }
            } else {
                if (DevModel.isWhiteWindowStyle()) {
                    R.drawable.huaxv_vol
                } else {
                    R.drawable.mute2
                }
            })
    }

    // 处理静音按钮
    fun checkVolumeMute() {
        // The returned state is only logged, and showVolume reads the mute flag again itself.
        val isMute = ConstData.updateDspMute()
        Timber.i("checkVolumeMute isMute ---> $isMute")
        showVolume()
        restartDismissDelay()
    }

    fun updateVolumeValue(type: Int) {
        // Key handling passes 0 to step down and 1 to step up, and ConstData applies the step.
        ConstData.setHxDevVolume(type)
        showVolume()
        restartDismissDelay()
    }

    // 重启4s - 自动隐藏调节弹窗
    private fun restartDismissDelay() {
        // Cancelling first keeps at most one timer alive, so each change restarts the full 4000 ms
        // and an older timer cannot close the dialog early.
        dismissJob?.cancel()
        dismissJob = coroutineScope.launch {
            delay(4000)
            dismiss()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_1 -> {//音量减
                updateVolumeValue(0)
            }

            KeyEvent.KEYCODE_2 -> {//音量加
                updateVolumeValue(1)
            }

            KeyEvent.KEYCODE_3 -> {//静音
                checkVolumeMute()
            }

            else -> {
                // Outside the main screen, any other key closes the dialog before the key is
                // passed on.
                if (!isMainActivity) {
                    manualDismiss()
                    return super.onKeyDown(keyCode, event)
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {//音量减
                        updateVolumeValue(0)
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {//音量加
                        updateVolumeValue(1)
                    }

                    else -> {
                        manualDismiss()
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun manualDismiss() {
        // Cancelling the timer first stops it from calling dismiss() a second time after a manual
        // close.
        dismissJob?.cancel()
        dismiss()
    }

    override fun dismiss() {
        super.dismiss()
    }
}
