/*
 * Shows a full-screen list of Wi-Fi networks for picking one to join. A scan is requested through
 * the callback when the dialog is created and on each refresh click. A spinner stays up until the
 * host passes results to updateWifiList. The host signals a new scan through showWifiLoading,
 * which sets isScanningWifi until the next list arrives. Choosing a network that is not connected
 * opens a password dialog, and the entered SSID and password go back through the callback as one
 * string. Repeated refresh clicks can also close the dialog and ask the host to skip activation.
 */
package com.ralroza.lyricmusic.ui.dialog.network

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.service.wifi.WifiController
import com.ralroza.lyricmusic.ui.adapter.SanSuiWifiAdapter
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings
import com.ralroza.lyricmusic.view.TvRecyclerView

import timber.log.Timber

/**
 * wifi配网 Dialog
 */
class DialogWifi(context: Context, var mOnCallBack: DialogSettings.OnCallBack) : Dialog(context, R.style.Lyric_Settings) {
    val TAG = "DialogWifi"
    /**
     * Starts empty, so item clicks before the first update only log.
     */
    var mWifiList: List<WifiController.HandlerWifiInfo> = ArrayList()
    private lateinit var mWifiAdapter: SanSuiWifiAdapter
    lateinit var layout: View
    lateinit var recyclerView: TvRecyclerView
    private lateinit var rotateAnimation: RotateAnimation
    lateinit var refreshView:View
    lateinit var imgWifiLoading:ImageView
    /**
     * True from showWifiLoading until updateWifiList. While it is true, left/right keys on the
     * refresh view are not consumed.
     */
    private var isScanningWifi = false
    private var mWifiDialog: InputWifiPasswordDialog? = null
    /**
     * Counts refresh clicks and is reset only by a left/right key on the refresh view while not
     * scanning. From zero, the eleventh click still starts a scan, then 11 > 10 closes the dialog
     * and calls skipActivate.
     */
    var skipAction = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar and, through the decor flags, the navigation bar.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        val dm = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            .getMetrics(dm)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout = LayoutInflater.from(context).inflate(R.layout.dialog_wifi, null)
        // MATCH_PARENT params together with the window layout make the content fill the screen.
        setContentView(layout, layoutParams)
        initView()
    }

    private fun initView() {
        recyclerView = findViewById<View>(R.id.id_sansui_wifi_recycler) as TvRecyclerView
        mWifiAdapter = SanSuiWifiAdapter()
        refreshView = findViewById(R.id.sansui_v_wifi_refresh)
        imgWifiLoading = findViewById(R.id.img_wifi_loading)
        // Turns 0 to -360 degrees about the view's centre. A repeat count of -1 means it repeats
        // forever, and the linear interpolator gives a constant speed of one turn per 2000 ms.
        rotateAnimation = RotateAnimation(0f, -360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.interpolator = LinearInterpolator()
        rotateAnimation.repeatCount = -1
        rotateAnimation.duration = 2000

        refreshView.setOnClickListener {
            mOnCallBack.scanWifi()
            skipAction++
            if (skipAction>10){
                dismiss()
                mOnCallBack.skipActivate()
            }
        }

        refreshView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) return@OnKeyListener false
            if (!isScanningWifi) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    skipAction=0
                    recyclerView.toLastItem()
                    return@OnKeyListener true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    skipAction=0
                    recyclerView.toFirstItem()
                    return@OnKeyListener true
                }
            }
            false
        })
        recyclerView.previousView = refreshView // recyclerview上面的view
        recyclerView.nextView = refreshView // recyclerview下面的view
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = mWifiAdapter
        // Debounce for item clicks. A click at 1000 ms and another at 1400 ms (a gap of 400, which
        // is ≤ 500) drops the second; one at 1600 ms is accepted. Clicks within 500 ms of setup
        // are dropped too.
        var lastTime = System.currentTimeMillis()
        mWifiAdapter.listener = object : DialogSettings.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val current = System.currentTimeMillis()
                if (current - lastTime <= 500) return
                lastTime = current
                if (mWifiList.isNotEmpty()) {
                    // The position indexes mWifiList, which updateWifiList assigns together with
                    // the adapter's list.
                    val info = mWifiList[position]
                    if (info.state != WifiController.WifiState.CONNECT) {
                        Timber.v("去输入密码")
                        showSanSuiWifiDialog(info)
                    } else {
                        Timber.v("选中的是当前连接的wifi")
                    }
                } else {
                    Timber.v("数据表为空 出错啦")
                }
            }
        }
        // The first scan starts at once, and the list stays hidden behind the spinner until
        // results arrive.
        mOnCallBack.scanWifi()
        recyclerView.visibility = View.GONE
        imgWifiLoading.visibility = View.VISIBLE
        imgWifiLoading.startAnimation(rotateAnimation)
        refreshView.requestFocus()
    }

    /**
     * 显示wifi输入密码的弹框
     */
    private fun showSanSuiWifiDialog(wifiInfo: WifiController.HandlerWifiInfo) {
        val builder = InputWifiPasswordDialog.Builder(context)
        builder.setHasSSid(true)
        builder.setSSID(wifiInfo.SSID)
        builder.setPositiveButtonClickListener { dialog, which ->
            dialog.dismiss()
            // Reads the SSID and password from InputWifiPasswordDialog's companion, not from
            // wifiInfo. For SSID Home and password abc this sends "wifi:Home", a newline, then
            // "abc".
            val inputStr: String = "wifi:" + InputWifiPasswordDialog.ssid + "\n" + InputWifiPasswordDialog.password
            mOnCallBack.Message(inputStr)
            // Only a confirmed entry clears the reference; the cancel path keeps it.
            mWifiDialog = null
            Timber.v("开始连接")
        }
        builder.setNegativeButtonClickListener { dialog, which ->
            dialog.dismiss()
            Timber.v("取消连接")
        }
        mWifiDialog = builder.create()
        mWifiDialog?.show()
    }

    /**
     * 更新wifi列表
     */
    fun updateWifiList(wifiList: List<WifiController.HandlerWifiInfo>) {
        Timber.v("updateSansSuiWifiInfo")
        // Touches views directly, so it must be called on the main thread, unlike showWifiLoading,
        // which posts its view work.
        refreshView.requestFocus()
        mWifiList = wifiList
        imgWifiLoading.clearAnimation()
        imgWifiLoading.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        mWifiAdapter.wifiList = mWifiList
        // A full reset of the adapter, then scrolling back to the top of the new list.
        mWifiAdapter.notifyDataSetChanged()
        recyclerView.smoothScrollToPosition(0)
        isScanningWifi = false
    }

    /**
     * 显示wifi扫描进度框
     */
    fun showWifiLoading() {
        Timber.v("showWifiLoading")
        // The flag is set at once on the calling thread, while the view changes are posted to the
        // main looper, so any thread may call this.
        isScanningWifi = true
        Handler(Looper.getMainLooper()).post(Runnable {
            imgWifiLoading.visibility = View.VISIBLE
            imgWifiLoading.startAnimation(rotateAnimation)
            recyclerView.visibility = View.GONE
            refreshView.requestFocus()
        })
        Timber.v("showSanSuiWifiLoading End")
    }

    override fun show() {
        super.show()
    }

    override fun dismiss() {
        // Closes the password dialog too, so it does not stay on screen after this one.
        if (mWifiDialog != null) {
            mWifiDialog!!.dismiss()
        }
        super.dismiss()
    }

    /**
     * Left empty so the back key does not close the dialog.
     */
    override fun onBackPressed() {
    }
}
