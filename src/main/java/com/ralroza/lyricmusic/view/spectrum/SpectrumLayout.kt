/*
 * Hosts a spectrum view, a blurred background and two rounded album covers, and switches which are
 * shown and which line style the spectrum draws. init() binds the child views, loads a random
 * bundled cover on an IO coroutine and, when DevModel allows, registers a MusicManager callback
 * that reloads the cover per result. Every cover goes through loadAlbumBitmap, which builds two
 * tinted rounded copies and a masked copy on the calling dispatcher, then sets the covers and a
 * Glide-blurred background on the main thread. The view must be attached to a lifecycle owner
 * before init(), since lifecycleScope throws otherwise.
 */
package com.ralroza.lyricmusic.view.spectrum

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.bumptech.glide.Glide
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.application.App
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.MusicManager
import com.ralroza.lyricmusic.view.BlurTransformation
import com.ralroza.lyricmusic.view.album.AlbumInterface
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 频谱View
 *
 */

class SpectrumLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 播放器频谱View
     */
    lateinit var spectrumView: SpectrumView
    /**
     * Bound only in init(); reading them earlier throws because they are lateinit.
     */
    lateinit var imgBg: ImageView
    lateinit var imgSpecAlbum: ImageView
    lateinit var imgSpecAlbumW: ImageView

    /**
     * 当前线型在轮询列表中的位置
     */
    var mIndex = 0

    /**
     * 频谱线型列表
     */
    var mPollingList : IntArray? = null
    /**
     * Starts at 1, so setSpecLayoutMode(1) as a first call changes no visibility and keeps the
     * layout's own defaults.
     */
    var mMode =  1
    /**
     * 1 means each switch picks a random line type; 2 means the type is taken in turn from
     * mPollingList.
     */
    var mLineType = 1

    fun init() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_spectrum, this)
        spectrumView = view.findViewById(R.id.view_spectrum)
        imgBg = view.findViewById(R.id.img_bg)
        imgSpecAlbum = view.findViewById(R.id.img_spec_album)
        imgSpecAlbumW = view.findViewById(R.id.img_spec_album_w)
        // Runs on IO because loadAlbumBitmap does its bitmap work on the caller's dispatcher and
        // only switches to Main for view updates.
        lifecycleScope.launch(Dispatchers.IO) {
            loadDefaultAlbum()
        }
        if (DevModel.isHaveSpectrumAlbum())
        {
            addMusicManagerCallback()
        }
    }

    /**
     * Resolved from the view tree on every access, so it throws IllegalStateException whenever the
     * view has no LifecycleOwner at that moment.
     */
    private val lifecycleScope: CoroutineScope
        get() {
            val lifecycleOwner = ViewTreeLifecycleOwner.get(this)
            return lifecycleOwner?.lifecycleScope
                ?: throw IllegalStateException("View 未关联到 LifecycleOwner")
        }

    fun addMusicManagerCallback() {
        // Each call adds another callback, so calling this twice reloads the cover twice per
        // result.
        MusicManager.addCallback {
            lifecycleScope.launch(Dispatchers.IO) {
                // Only code 200 with a cover shows it. Anything else falls back to a random bundled
                // album.
                val bitmap = it.data
                if (it.code == 200 && bitmap != null) {
                    loadAlbumBitmap(bitmap)
                } else {
                    loadDefaultAlbum()
                }
            }
        }
    }

    suspend fun loadDefaultAlbum() {
        // Picks uniformly among the bundled covers; an empty resource array makes nextInt throw.
        val index = Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)
        val resourceId = AlbumType.ALBUM_RESOURCE_ID[index]
        val drawable = resources.getDrawable(resourceId)
        loadAlbumBitmap(drawable.toBitmap())

    }

    suspend fun loadAlbumBitmap(bitmap: Bitmap) {

        // Both covers are 318x318 with corner radius 50 and differ only in overlay color; mode 1
        // shows the second, any other mode the first.
        val bitmapDeal1 = AlbumInterface.getRoundedCornerBitmap(
            bitmap,
            318,
            318,
            50,
            "#26000000"
        )
        val bitmapDeal2 = AlbumInterface.getRoundedCornerBitmap(
            bitmap,
            318,
            318,
            50,
            "#1Affffff"
        )
        val blackBitmap = AlbumInterface.addGrayscaleMask(
            bitmap,
            "#0D000000"
        )

        // Only the view updates sit inside the try; a failure in the bitmap processing above
        // reaches the launching coroutine instead.
        try {

            withContext(Dispatchers.Main) {

                imgSpecAlbum.setImageBitmap(bitmapDeal1)
                imgSpecAlbumW.setImageBitmap(bitmapDeal2)
            }
            updateBgImage(blackBitmap)
        } catch (e: Exception) {

            Timber.e(e, "加载图片失败")

        }
    }

    /**
     * 更新背景图
     */
    private suspend fun updateBgImage(blackBitmap: Bitmap) {
        // The request is built off the main thread and only into() runs on Main; the placeholder
        // keeps the current background visible until the blurred one is ready.
        val requestBuilder = Glide.with(this)
            .load(blackBitmap)  // 加载指定的 Bitmap
            .placeholder(imgBg.drawable)  // 保留旧背景
            .override(1280, 720)
            .transform(BlurTransformation(20, 6))
            .dontAnimate()
            .skipMemoryCache(false)  // 启用内存缓存

        withContext(Dispatchers.Main) {
            requestBuilder.into(imgBg)  // 使用构建好的请求加载图片
        }
    }


    /**
     * 设置频谱View模式
     */
    fun setSpecLayoutMode(mode: Int) {
        Timber.v("setSpecLayoutMode mode=$mode")
        // Repeating the current mode does nothing.
        if (mode != mMode) {
            mMode = mode
            if (mode == 1) {
                imgBg.visibility = GONE
                imgSpecAlbumW.visibility = VISIBLE
                imgSpecAlbum.visibility = GONE
            } else {
                imgBg.visibility = VISIBLE
                imgSpecAlbumW.visibility = GONE
                imgSpecAlbum.visibility = VISIBLE
            }
        }
    }

    /**
     * 设置频谱View可见性
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }

    fun setLineVisibility(isShow: Boolean) {
        Timber.v("setSpecLayoutVisibility isShow=$isShow")

        // Launched without a dispatcher, so the change runs on the lifecycle scope's main
        // dispatcher whatever thread calls this.
        lifecycleScope.launch{
            if (isShow) {
                spectrumView.visibility = VISIBLE
            } else {
                spectrumView.visibility = GONE
            }
        }
    }

    /**
     * 设置频谱线型
     */
    fun setLineType(values: IntArray) {
        // A first value of 1 selects random mode; any other list is stored for polling. An empty
        // array throws here.
        if (values[0] == 1) {
            mLineType = 1
        } else {
            mLineType = 2
            // Shifts every entry down by 2 in the caller's own array, so [3,4] becomes enum
            // indices [1,2]; the caller's array is changed too.
            for (i in values.indices) {
                values[i]=values[i]-2
            }
            mIndex = 0
            mPollingList = values
        }
        changeSpectrumLineType()
    }


    /**
     * 切换频谱线型
     */
    private fun changeSpectrumLineType() {
        if (mLineType == 1) {
            spectrumView.switchRandomLineType()
        } else {
            var lineType = SpectrumTypeEnum.THIN_ROUND
            if (mPollingList != null) {
                // Takes the entry at mIndex and advances cyclically: with [1,2], successive calls
                // use values()[1], values()[2], values()[1]; an out-of-range entry throws.
                lineType = SpectrumTypeEnum.values()[mPollingList!![mIndex]]
                mIndex = (mIndex + 1) % mPollingList!!.size
            }
            spectrumView.switchLineType(lineType)
        }
    }

    companion object {
        val TAG = "SpectrumLayout"
        /**
         * Loaded once, when the companion is first used, on whichever thread touches it first.
         */
        val readHighListFromAssets1: ArrayList<IntArray> = readHighListFromAssets("audio")
        val readHighListFromAssets2: ArrayList<IntArray> = readHighListFromAssets("audio2")
        val readHighListFromAssets3: ArrayList<IntArray> = readHighListFromAssets("audio3")

        private fun readHighListFromAssets(name: String): ArrayList<IntArray> {
            val high: ArrayList<IntArray> = ArrayList()
            val manager = App.getInstance().assets
            try {
                val reader = BufferedReader(InputStreamReader(manager.open(name), Charsets.UTF_8))
                reader.forEachLine {
                    // Each line splits on commas and each field is trimmed and parsed, so "1, 2,3"
                    // gives [1,2,3]; on an open or parse error the trace is printed and the rows
                    // read so far are returned.
                    val data: List<String> = it.split(",")
                    high.add(data.map { it.trim().toInt() }.toIntArray())
                }
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return high;
        }
    }

}
