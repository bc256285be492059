/*
 * RecyclerView adapter that renders Wi-Fi entries as rows with the network name and either a
 * connected tip or a signal icon plus lock icon. The caller sets wifiList and listener. Each
 * holder copies the listener once, when it is created. isWhiteStyle is read once, when the adapter
 * is built, and picks between the plain drawables and their "_w" variants for every row. A row
 * click reports only the adapter position, so the caller maps it back to its own list.
 */
package com.ralroza.lyricmusic.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.service.wifi.WifiController
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings

import timber.log.Timber

class HuaxvWifiAdapter : RecyclerView.Adapter<HuaxvWifiAdapter.WifiHolder>() {
    val TAG = "HuaxvWifiAdapter"
    /**
     * A null list yields zero items, and RecyclerView only sees a replaced list after a notify
     * call.
     */
    var wifiList: List<WifiController.HandlerWifiInfo>? = null
    /**
     * Evaluated once at construction, so a later style change only shows up if this field is
     * reassigned.
     */
    var isWhiteStyle: Boolean = DevModel.isWhiteWindowStyle()

    /**
     * Copied into holders only in onCreateViewHolder, so set it before the list is first shown, or
     * existing holders keep the old value.
     */
    var listener: DialogSettings.OnItemClickListener? = null

    /**
     * 互相依存: Holder构造方法 ---> Adapter::onCreateViewHolder
     */
    class WifiHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvWifiName: TextView = itemView.findViewById(R.id.tv_wifi_name)
        var vLockIc: View = itemView.findViewById(R.id.v_wifi_lock)
        var vWifiVol: View = itemView.findViewById(R.id.v_wifi_vol)
        var tvWifiTip: TextView = itemView.findViewById(R.id.tv_wifi_tip)

        var listener: DialogSettings.OnItemClickListener? = null

        init {
            //item 的点击事件
            itemView.setOnClickListener {
                // With no listener attached, clicks are silently ignored.
                listener?.let { listener ->
                    val pos: Int = this.adapterPosition
                    // NO_POSITION occurs while the holder is being removed or before layout
                    // settles, so no click is reported then.
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onItemClick(pos)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.huaxv_item_wifi, parent, false)
        return WifiHolder(view).apply {
            // This copy is the only way a holder receives the click listener.
            this@HuaxvWifiAdapter.listener?.let { this.listener = it }
        }
    }

    override fun getItemCount(): Int = this.wifiList?.size ?: 0

    override fun onBindViewHolder(holderX: WifiHolder, position: Int) {
        // A null list only logs, but an index past the list's end throws from get.
        val item = wifiList?.get(position)
        item?.let {
            holderX.tvWifiName.text = it.SSID

            //是否连接
            if (it.state == WifiController.WifiState.CONNECT) {
                // A connected network shows the tip alone and hides both the strength and lock
                // icons.
                holderX.tvWifiTip.visibility = View.VISIBLE
                holderX.vWifiVol.visibility = View.GONE
                holderX.vLockIc.visibility = View.GONE
            } else {
                holderX.tvWifiTip.visibility = View.GONE
                //未连接
                holderX.vWifiVol.visibility = View.VISIBLE
                //强度
                val identity = when (it.wifiVol) {
                    // A null strength maps to 0 and falls through to the fallback icon below,
                    // after logging.
                    null -> 0
                    WifiController.WifiVol.EXCELLENT -> 1//极好
                    WifiController.WifiVol.GOOD -> 2//很好
                    WifiController.WifiVol.MODERATE -> 3//中等
                    WifiController.WifiVol.WEAK -> 4//微弱
                    WifiController.WifiVol.VERY_WEAK -> 5//极弱
                    else -> -1
                }
                // EXCELLENT and GOOD share level1, MODERATE uses level2, WEAK and VERY_WEAK share
                // level3. For example, GOOD with isWhiteStyle false gives wifi_hx_level1_w.
                val volIc = when (identity) {
                    1, 2 -> {
                        if (isWhiteStyle) {
                            R.drawable.wifi_hx_level1
                        } else {
                            R.drawable.wifi_hx_level1_w
                        }
                    }

                    3 -> {
                        if (isWhiteStyle) {
                            R.drawable.wifi_hx_level2
                        } else {
                            R.drawable.wifi_hx_level2_w
                        }
                    }

                    4, 5 -> {
                        if (isWhiteStyle) {
                            R.drawable.wifi_hx_level3
                        } else {
                            R.drawable.wifi_hx_level3_w
                        }
                    }

                    else -> {
                        // Unmatched codes, including 0 from a null strength, fall back to the
                        // weakest-signal icon.
                        Timber.v("没找到对应强度")
                        if (isWhiteStyle) {
                            R.drawable.wifi_hx_level3
                        } else {
                            R.drawable.wifi_hx_level3_w
                        }
                    }
                }
                holderX.vWifiVol.setBackgroundResource(volIc)

                //密码锁
                holderX.vLockIc.visibility = if (it.haveLock) View.VISIBLE else View.GONE
                // The lock drawable is set even when the icon is hidden, so a recycled row needs
                // no extra reset.
                holderX.vLockIc.setBackgroundResource(
                    if (isWhiteStyle) R.drawable.wifi_hx_lock else R.drawable.wifi_hx_lock_w
                )
            }
        } ?: Timber.v("获取到空数据了")

    }
}
