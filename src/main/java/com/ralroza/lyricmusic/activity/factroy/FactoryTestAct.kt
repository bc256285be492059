/*
 * Runs a factory burn-in screen that loops audio clips, counts down the test time and cycles
 * colors across the layout. Audio goes through one reused MediaPlayer held by FactoryTestPlay,
 * whose completion callback calls playCompletion to choose the next clip, either cycling or fixed
 * by the layout radio group. onStart starts playback, the countdown and a coroutine color carousel
 * that steps every three seconds. D-pad keys on four value fields step brightness, contrast,
 * saturation and hue by 10 within 0..255 and push them through ApiUtils. onDestroy reads the timer
 * that startCountDown creates, so it relies on onStart having run first, and it tears down the
 * listeners, timer, scope and player.
 */
package com.ralroza.lyricmusic.activity.factroy

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.ToastUtils
import com.ralroza.lyricmusic.activity.base.BaseMainActivity
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.constant.Constants
import com.ralroza.lyricmusic.manager.TimeControl
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import utils.ApiUtils
import utils.ColorTemperature

/**
 * As a TimeControl listener it writes time and date into the header, and as a Bluetooth listener
 * it updates the connection label.
 */
class FactoryTestAct : BaseMainActivity(), TimeControl.TimeListener,
    BluetoothConnectManager.BluetoothListener {

    lateinit var layoutFactory: View
    private lateinit var tvTime: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvBluetooth: TextView
    
    // 亮度、对比度、饱和度、色调
    private lateinit var tvBrightness: TextView
    private lateinit var tvContrast: TextView
    private lateinit var tvSaturation: TextView
    private lateinit var tvHue: TextView
    
    /**
     * These cache what was last sent to ApiUtils. The update methods compare against them, so from
     * the starting 0 a left press clamps to 0 and sends nothing.
     */
    private var brightnessValue = 0
    private var contrastValue = 0
    private var saturationValue = 0
    private var hueValue = 0
    
    /**
     * All six views show the same countdown text, and the list is filled in onCreate before any
     * timer tick can touch it.
     */
    private val tvCountDown = ArrayList<TextView>()
    private lateinit var mCountDownTimer: CountDownTimer

    //轮播所用
    private val ivCarousel = ArrayList<ImageView>()
    
    // 颜色Drawable列表
    private val colorDrawableList = ArrayList<ColorDrawable>()
    
    /**
     * The IO dispatcher with SupervisorJob hosts the carousel loop, and cancelling it in onDestroy
     * ends the loop at its next delay or withContext suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // -1：按顺序循环播放，否则固定播放对应序号
    private var curPlayMode = 0
    /**
     * Starting at -1 lets the first pre-increment in cycling mode land on clip 0.
     */
    private var curPlayIndex = -1
    private lateinit var mediaPlay: FactoryTestPlay
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_factory_test)
        // The function references make every finished clip call playCompletion, which chains
        // playback, and every reported failure shows a toast.
        mediaPlay = FactoryTestPlay(this, ::playCompletion, ::playError)

        //预先加载颜色
        for (number in COLOR_LIST) {
            // Each color is resolved once into a drawable whose list position matches COLOR_LIST,
            // so the carousel can index both by the same number.
            colorDrawableList.add(ColorDrawable(ContextCompat.getColor(this, number)))
        }
        tvCountDown.apply {
            add(findViewById(R.id.tv_test1))
            add(findViewById(R.id.tv_test2))
            add(findViewById(R.id.tv_test3))
            add(findViewById(R.id.tv_test4))
            add(findViewById(R.id.tv_test5))
            add(findViewById(R.id.tv_test6))
        }
        ivCarousel.apply {
            add(findViewById(R.id.iv_test1))
            add(findViewById(R.id.iv_test2))
            add(findViewById(R.id.iv_test3))
            add(findViewById(R.id.iv_test4))
            add(findViewById(R.id.iv_test5))
            add(findViewById(R.id.iv_test6))
        }
        layoutFactory = findViewById(R.id.layout_factory)
        tvTime = findViewById(R.id.tv_time)
        tvDate = findViewById(R.id.tv_date)
        tvBluetooth = findViewById(R.id.tv_bluetooth)
        tvBrightness = findViewById(R.id.tv_brightness)
        tvContrast = findViewById(R.id.tv_contrast)
        tvSaturation = findViewById(R.id.tv_saturation)
        tvHue = findViewById(R.id.tv_hue)
        
        TimeControl.registerListener(this)
        udpConfig()
        // Each button's tag must parse as an Int: -1 selects cycling, and any other value is used
        // as an index into fileName. Playback restarts at once.
        findViewById<RadioGroup>(R.id.rg_layout).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // RadioGroup reports -1 when the selection is cleared, so nothing changes then.
                if (checkedId != -1) {
                    val s = findViewById<View>(checkedId).tag.toString()
                    curPlayMode = s.toInt()
                    playCompletion()
                }
            }
        })
        findViewById<View>(R.id.tv_exit).setOnClickListener { finish() }
        val view = findViewById<View>(R.id.tv_setting)
        view.setOnClickListener { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        BluetoothConnectManager.addBluetoothListener(this)
        val rgColorT = findViewById<RadioGroup>(R.id.rg_color_t)
        // The color temperature group is only active on devices DevModel allows. The focus links
        // let D-pad right from Settings enter rb_color1 and D-pad left from rb0 reach rb_color3.
        if (DevModel.isShowFactoryHue()) {
            rgColorT.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    if (checkedId != -1) {
                        val s = findViewById<View>(checkedId).tag.toString()
                        switchHue(s.toInt())
                    }
                }
            })
            view.setNextFocusRightId(R.id.rb_color1)
            findViewById<View>(R.id.rb0).setNextFocusLeftId(R.id.rb_color3)
        } else {
            rgColorT.visibility = View.GONE
        }

        initHueView()
    }
    
    private fun initHueView() {
        // A click, such as the center key, moves focus down the chain brightness, contrast,
        // saturation, hue, then rb_color3.
        tvBrightness.setOnClickListener { tvContrast.requestFocus() }
        tvContrast.setOnClickListener { tvSaturation.requestFocus() }
        tvSaturation.setOnClickListener { tvHue.requestFocus() }
        tvHue.setOnClickListener { findViewById<View>(R.id.rb_color3).requestFocus() }

        tvBrightness.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                return@setOnKeyListener false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // 减少亮度
                    updateBrightnessValue(brightnessValue - 10)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // 增加亮度
                    updateBrightnessValue(brightnessValue + 10)
                    true
                }
                else -> false
            }
        }

        tvContrast.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                return@setOnKeyListener false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // 减少对比度
                    updateContrastValue(contrastValue - 10)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // 增加对比度
                    updateContrastValue(contrastValue + 10)
                    true
                }
                else -> false
            }
        }

        tvSaturation.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                return@setOnKeyListener false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // 减少饱和度
                    updateSaturationValue(saturationValue - 10)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // 增加饱和度
                    updateSaturationValue(saturationValue + 10)
                    true
                }
                else -> false
            }
        }

        tvHue.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                return@setOnKeyListener false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // 减少色调
                    updateHueValue(hueValue - 10)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // 增加色调
                    updateHueValue(hueValue + 10)
                    true
                }
                else -> false
            }
        }
    }
    
    // 更新亮度值
    private fun updateBrightnessValue(newValue: Int) {
        // Clamping keeps the value in 0..255. For example 250+10=260 becomes 255, and 0-10=-10
        // becomes 0.
        val adjustedValue = max(min(newValue, SETTING_MAX_VALUE), SETTING_MIN_VALUE)
        // The platform call and label update happen only on a real change, so pressing past a
        // limit resends nothing.
        if (adjustedValue != brightnessValue) {
            brightnessValue = adjustedValue
            tvBrightness.text = brightnessValue.toString()
            ApiUtils.setBrightness(brightnessValue)
        }
        Timber.v("brightnessValue --- > $brightnessValue")
    }
    
    // 更新对比度值
    private fun updateContrastValue(newValue: Int) {
        val adjustedValue = max(min(newValue, SETTING_MAX_VALUE), SETTING_MIN_VALUE)
        if (adjustedValue != contrastValue) {
            contrastValue = adjustedValue
            tvContrast.text = contrastValue.toString()
            ApiUtils.setContrast(contrastValue)
        }
        Timber.v("contrastValue --- > $contrastValue")
    }
    
    // 更新饱和度值
    private fun updateSaturationValue(newValue: Int) {
        val adjustedValue = max(min(newValue, SETTING_MAX_VALUE), SETTING_MIN_VALUE)
        if (adjustedValue != saturationValue) {
            saturationValue = adjustedValue
            tvSaturation.text = saturationValue.toString()
            ApiUtils.setSaturation(saturationValue)
        }
        Timber.v("saturationValue --- > $saturationValue")
    }
    
    // 更新色调值
    private fun updateHueValue(newValue: Int) {
        val adjustedValue = max(min(newValue, SETTING_MAX_VALUE), SETTING_MIN_VALUE)
        if (adjustedValue != hueValue) {
            hueValue = adjustedValue
            tvHue.text = hueValue.toString()
            ApiUtils.setHue(hueValue)
        }
        Timber.v("myHueValue --- > $hueValue")
    }


    companion object {
        /**
         * This is computed once when the companion loads. R1 configs get 144 h = 518,400,000 ms,
         * and others get 2 h = 7,200,000 ms.
         */
        var FACTORY_TEST_COUNT_DOWN =
            if (DevModel.getDevHxType().isR1Config()) 144 * 3600 * 1000L else 2 * 3600 * 1000L
        const val COUNT_DOWN_INTERVAL_TIME = 1000L
        const val SWITCH_IMAGE_INTERVAL = 3000L // 每隔3秒切换一次
        //自定义颜色列表 背景颜色
        var COLOR_LIST: List<Int> = listOf(
            R.color.red_ty, R.color.blue, R.color.yellow, R.color.white, R.color.lime, R.color.kff6600
        )
        /**
         * These are relative paths resolved through Constants.getAssembleDeviceFile. With five
         * entries, cycling mode walks indices 0..4.
         */
        var fileName: List<String> = listOf(
            "factory/01.flac",
            "factory/02.flac",
            "factory/03.flac",
            "factory/04.flac",
            "factory/05.mp3"
        )
        // 色调设置取值范围
        const val SETTING_MAX_VALUE = 255
        const val SETTING_MIN_VALUE = 0
    }

    /**
     * Index 0 sets the color temperature to neutral and leaves the four cached values untouched.
     * Indices 1 and 2 apply fixed presets through the update methods, which also refresh the
     * labels. Any other index does nothing.
     */
    private fun switchHue(hueIndex: Int) {
        when (hueIndex) {
            0 -> {
                ApiUtils.setColorTemperature(ColorTemperature.NEUTRAL)
                Timber.v("设置了原色")
            }

            1 -> {
                // 暖色，数字小
                updateBrightnessValue(50)
                updateContrastValue(50)
                updateSaturationValue(100)
                updateHueValue(45)
                Timber.v("设置了暖色")
            }

            2 -> {
                updateBrightnessValue(40)
                updateContrastValue(40)
                updateSaturationValue(70)
                updateHueValue(255)
                Timber.v("设置了冷色")
            }
        }
    }

    internal fun playCompletion() {
        if (curPlayMode == -1) {
            // The prefix increment writes before the modulo is stored. From index 4 this gives 5 %
            // 5 = 0, wrapping back to the first clip.
            curPlayIndex = ++curPlayIndex % fileName.size
        } else {
            // In fixed mode the same clip is replayed each time it completes.
            curPlayIndex = curPlayMode
        }
        // This is reached from onStart, from the layout radio group and from each completion, so
        // every call restarts playback.
        mediaPlay.play(Constants.getAssembleDeviceFile(fileName[curPlayIndex]))
    }

    internal fun playError() {
        ToastUtils.message(this, "播放失败了")
    }

    private fun udpConfig() {
        // The fixed volume and device brightness are applied once in onCreate, before any playback
        // starts.
        ConstData.setHxVolume(20)
        ConstData.devSetBrightness(100)
    }

    /**
     * onStart runs on every return to the foreground. Playback is re-picked each time, while the
     * countdown and carousel guards keep only one instance of each running.
     */
    override fun onStart() {
        super.onStart()
        playCompletion()
        startCountDown()
        startCarousel()
    }

    /**
     * The flag is never cleared, so the countdown runs once per activity instance, even across
     * stop and start.
     */
    private var isStartCountDown = false

    fun startCountDown() {
        if (isStartCountDown) {
            return
        }
        isStartCountDown = true
        val timerTask = object : CountDownTimer(FACTORY_TEST_COUNT_DOWN, COUNT_DOWN_INTERVAL_TIME) {
            override fun onTick(l: Long) {
                // For example, l = 7,199,000 gives s = 7199, which is 1 h 59 m 59 s, shown as
                // "01:59:59". In the 144 h case the hours value can exceed two digits, and %02d
                // only pads.
                val s = l / 1000;
                val hour = (s / 3600).toInt()
                val minute = ((s % 3600) / 60).toInt()
                val sec = (s % 60).toInt()
                val countTime = String.format(
                    "%02d:%02d:%02d", hour, minute, sec
                )
                // The timer is started from onStart on the main thread, so ticks arrive there, and
                // runOnUiThread runs the update directly.
                runOnUiThread {
                    tvCountDown.forEach {
                        it.text = countTime
                    }
                }

            }

            // When time runs out every label shows the completion text and the player is stopped
            // and reset. A stopped clip never completes, so playCompletion is not called again.
            override fun onFinish() {
                tvCountDown.forEach {
                    it.text = "老化完成"
                }
                mediaPlay.stop()
            }
        }.start()
        mCountDownTimer = timerTask
    }


    /**
     * Starting at -1 makes the first carousel step show color 0.
     */
    private var currentColorIndex = -1 // 当前颜色索引
    private var carouselJob: Job? = null

    fun startCarousel() {
        // A still-active job from an earlier onStart is kept. Nothing cancels it on stop, so it
        // runs until onDestroy cancels the scope.
        if (carouselJob?.isActive == true) {
            return
        }
        carouselJob = scope.launch {
            while (true) {
                // The index is advanced on the IO thread, and only the view changes are switched
                // to Main.
                currentColorIndex = (currentColorIndex + 1) % COLOR_LIST.size
                withContext(Dispatchers.Main) {
                    // 更新背景颜色
                    layoutFactory.background = colorDrawableList[currentColorIndex]

                    // 更新ImageView列表的图片资源
                    ivCarousel.forEachIndexed { index, imageView ->
                        val imageIndex = (currentColorIndex + index) % COLOR_LIST.size
                        imageView.setImageDrawable(colorDrawableList[imageIndex])
                    }
                }
                delay(SWITCH_IMAGE_INTERVAL)
            }
        }
    }


    /**
     * Back only logs and does not call super, so the screen can only be left through tv_exit.
     */
    override fun onBackPressed() {
        Timber.v("没有返回按钮")
    }

    override fun onTimeUpdate(formattedTime: String) {
        tvTime.text = formattedTime
    }

    override fun onDateUpdate(formattedDate: String) {
        tvDate.text = formattedDate
    }

    /**
     * Listeners are removed first so no time or Bluetooth callback writes to the views during
     * teardown. The player is released last.
     */
    override fun onDestroy() {
        TimeControl.unregisterListener(this)
        BluetoothConnectManager.removeBluetoothListener(this)
        mCountDownTimer.cancel()
        scope.cancel()
        mediaPlay.destroy()
        super.onDestroy()
    }

    /**
     * An empty device name falls back to the generic connected text.
     */
    override fun updateBluetoothInfo(isConnect: Boolean, bluetoothName: String) {
        if (isConnect) {
            tvBluetooth.text = if (bluetoothName.isEmpty()) {
                "蓝牙已连接"
            } else {
                "连接蓝牙:" + bluetoothName
            }
        } else {
            tvBluetooth.text = "蓝牙未连接"
        }
    }

    /// mediaPlay
    class FactoryTestPlay(
        var mContext: Context, var completionListener: () -> Unit,
        var errorListener: () -> Unit,
    ) {
        /**
         * This is created lazily by getMediaPlayer and set back to null by releaseMediaPlayer, so
         * the next play builds a fresh instance with its listeners attached.
         */
        private var mediaPlayerMusic: MediaPlayer? = null
        private lateinit var curPath: String
        private fun getMediaPlayer(): MediaPlayer {
            // 复用单例MediaPlayer，避免重复创建/释放
            if (mediaPlayerMusic == null) {
                // The prepared listener starts playback, so play only needs prepareAsync. The
                // listeners reach the activity only through the two callbacks passed in.
                mediaPlayerMusic = MediaPlayer().apply {
                    // 监听准备就绪（准备完成后自动播放）
                    setOnPreparedListener { mp ->
                        Timber.v("准备完成，开始播放")
                        mp.start()
                    }
                    // 监听播放完成
                    setOnCompletionListener { mp ->
                        Timber.v("播放完成，准备下一首")
                        completionListener.invoke()
                    }
                    // 监听错误
                    setOnErrorListener { mp, what, extra ->
                        Timber.e("播放错误：what=$what, extra=$extra")
                        errorListener.invoke()
                        // Returning true also stops MediaPlayer from calling the completion
                        // listener after the error, so a failed clip does not advance playback.
                        true // true表示已处理错误
                    }
                }
            }
            return mediaPlayerMusic!!
        }

        fun play(path: String?) {
            // A null or blank path is reported as an error without creating or touching the
            // player.
            if (path.isNullOrBlank()) {
                Timber.e("播放路径为空，无法播放")
                errorListener.invoke()
                return
            }
            curPath = path
            val mp = getMediaPlayer()
            // 停止当前播放（避免交叉播放）
            if (mp.isPlaying) {
                mp.stop()
            }
            try {
                // reset returns the player to the Idle state, which setDataSource requires,
                // whatever state the previous clip left it in.
                mp.reset() // 重置状态，避免前序播放的缓存影响
                mp.setDataSource(curPath) // 设置数据源（核心参数）
                mp.prepareAsync()
            } catch (e: IOException) {
                Timber.e(e, "设置数据源失败：$curPath（文件不存在或无权限）")
                handlePlayError() // 捕获IOException
            } catch (e: IllegalStateException) {
                // 状态异常（如在Error状态下调用）
                Timber.e(e, "MediaPlayer状态异常，无法设置数据源")
                handlePlayError()
            } catch (e: Exception) {
                // 其他异常（如运行时异常）
                Timber.e(e, "播放未知错误：$curPath")
                handlePlayError()
            }
        }

        /**
         * This flag limits the synchronous retry in handlePlayError to a single attempt.
         */
        private var isRetrying = false

        /**
         * The player may be in the Error state, so it is dropped and curPath is tried once more with
         * a new instance; if that also fails the error listener is called.
         */
        private fun handlePlayError() {
            releaseMediaPlayer()
            if (isRetrying) {
                errorListener.invoke()
                return
            }
            isRetrying = true
            // If the retried play throws again, it re-enters handlePlayError, sees the flag set
            // and calls errorListener. Clearing the flag afterwards gives the next play its own
            // retry. Errors reported later through OnErrorListener skip this path.
            play(curPath)
            isRetrying = false
        }

        private fun releaseMediaPlayer() {
            // The listeners are detached before release so no callback reaches the activity from
            // the discarded instance.
            mediaPlayerMusic?.apply {
                stop()
                reset()
                setOnPreparedListener(null)
                setOnCompletionListener(null)
                setOnErrorListener(null)
                release() // 释放资源（最后步骤）
            }
            mediaPlayerMusic = null
        }

        fun stop() {
            // 停止播放，不清空数据源或释放资源
            mediaPlayerMusic?.apply {
                // The instance is kept and left in Idle, so the next play reuses it without
                // reallocating.
                stop()
                reset() // 清空状态，准备下一次播放
            }
        }

        /**
         * 销毁播放器
         */
        fun destroy() {
            // After this a later play would build a new player, since releaseMediaPlayer leaves
            // the field null.
            releaseMediaPlayer()
        }
    }
}
