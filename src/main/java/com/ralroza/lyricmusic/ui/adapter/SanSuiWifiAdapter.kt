/*
 * RecyclerView adapter for Wi-Fi entries using a second layout set, with no style switch. Unlike
 * the other variant, every row shows the strength icon, and a selected marker marks the connected
 * network. The listener is handed to holders at creation and reports clicked positions.
 */
package com.ralroza.lyricmusic.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.service.wifi.WifiController
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings

import timber.log.Timber

class SanSuiWifiAdapter : RecyclerView.Adapter<SanSuiWifiAdapter.WifiHolder>() {
    val TAG = "SanSuiWifiAdapter"
    var wifiList: List<WifiController.HandlerWifiInfo>? = null

    /**
     * Holders copy this only when they are created, so assign it before the list is displayed.
     */
    var listener: DialogSettings.OnItemClickListener? = null

    /**
     * 互相依存: Holder构造方法 ---> Adapter::onCreateViewHolder
     */
    class WifiHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvWifiName: TextView = itemView.findViewById(R.id.sansui_tv_wifi_name)
        var vLockIc: View = itemView.findViewById(R.id.sansui_v_wifi_lock)
        var vWifiVol: View = itemView.findViewById(R.id.sansui_v_wifi_vol)
        var vSelectedIc: View = itemView.findViewById(R.id.sansui_v_wifi_selected)

        var listener: DialogSettings.OnItemClickListener? = null

        init {
            //item 的点击事件
            itemView.setOnClickListener {
                listener?.let { listener ->
                    val pos: Int = this.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onItemClick(pos)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sansui_item_wifi, parent, false)
        return WifiHolder(view).apply {
            this@SanSuiWifiAdapter.listener?.let { this.listener = it }
        }
    }

    override fun getItemCount(): Int = this.wifiList?.size ?: 0

    override fun onBindViewHolder(holderX: WifiHolder, position: Int) {
        // A null list only logs, and an out-of-range position throws from get.
        wifiList?.get(position)?.let {
            //名字
            holderX.tvWifiName.text = it.SSID

            //是否连接
            holderX.vSelectedIc.visibility = if (it.state == WifiController.WifiState.CONNECT) View.VISIBLE else View.GONE

            //密码锁
            holderX.vLockIc.visibility = if (it.haveLock) View.VISIBLE else View.GONE

            // Null strength becomes 0, which takes the fallback branch below.
            val identity = when (it.wifiVol) {
                null -> 0
                WifiController.WifiVol.EXCELLENT -> 1//极好
                WifiController.WifiVol.GOOD -> 2//很好
                WifiController.WifiVol.MODERATE -> 3//中等
                WifiController.WifiVol.WEAK -> 4//微弱
                WifiController.WifiVol.VERY_WEAK -> 5//极弱
                else -> -1
            }
            //强度
            val volIc = when (identity) {
                1 -> R.drawable.sansui_wifi_focused_val1
                2,
                3 -> R.drawable.sansui_wifi_focused_val2

                4 -> R.drawable.sansui_wifi_focused_val3
                5 -> R.drawable.sansui_wifi_focused_val4
                else -> {
                    // Unmatched codes, including a null strength, get the weakest icon, val4.
                    Timber.v("没找到对应强度")
                    R.drawable.sansui_wifi_focused_val4
                }
            }
            holderX.vWifiVol.setBackgroundResource(volIc)
        } ?: Timber.v("获取到空数据了")

    }
}
