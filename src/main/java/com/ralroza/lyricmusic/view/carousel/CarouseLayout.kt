/*
 * Hosts a WeAnimationLayout inflated from a layout resource and wires a WeAnimation to it. play
 * scans a directory on the IO dispatcher, collects jpg, jpeg and png paths into the animation's
 * list, then starts playback on the main thread. init must run before the other methods because
 * the animation and layout are lateinit. setVisible and setGone pair visibility changes with play
 * and stop.
 */
package com.ralroza.lyricmusic.view.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.ralroza.lyricmusic.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

import java.io.File

class CarouseLayout: LinearLayout {
    constructor(context: Context):this(context,null)
    constructor(context: Context,attrs: AttributeSet?):this(context,attrs,0)
    constructor(context: Context, attrs: AttributeSet?, defStyle:Int):super(context,attrs,defStyle,0)

    val TAG = "CarouseLayout"
    /**
     * Looked up from the view tree on every access. It throws while the view has no lifecycle
     * owner, for example before attachment.
     */
    private val lifecycleScope: CoroutineScope
        get() {
            return ViewTreeLifecycleOwner.get(this)?.lifecycleScope
                ?: throw IllegalStateException("View 未关联到 LifecycleOwner")
        }
    private lateinit var anim: com.ralroza.lyricmusic.view.carousel.WeAnimation
    private lateinit var mWeAniLayout: WeAnimationLayout

    fun init(){
        val view: View = LayoutInflater.from(context).inflate(R.layout.layout_carouse, this)
        mWeAniLayout = view.findViewById(R.id.layout_we_ani)
        anim = WeAnimation(mWeAniLayout)
        mWeAniLayout.weAnimation = anim
    }

    private val directoryPath = "/mnt/sdcard/Download/ng/html/upload/"
    private var playJob: Job? = null
    fun play(){
        // Cancels any earlier scan so repeated calls don't start playback twice.
        playJob?.cancel()
        playJob = lifecycleScope.launch(Dispatchers.IO) {
            Timber.i("addImageConfig")
            // The list is rebuilt on every play, so deleted files drop out.
            anim.imagePaths.clear()
            val directory = File(directoryPath)
            if(directory.exists() && directory.isDirectory) {
                Timber.i("directory.exists()")
                // The extension is lower-cased first, so "PNG" matches. listFiles may return null,
                // which the safe call below skips.
                val files = directory.listFiles { file ->
                    file.isFile && file.extension.lowercase() in arrayOf("jpg", "jpeg", "png")
                }
                files?.forEach { file ->
                    anim.imagePaths.add(file.absolutePath)
                }
            }

            // playAnimation works on views, so it switches back to the main thread.
            withContext(Dispatchers.Main) {

                mWeAniLayout!!.playAnimation()
            }
        }
    }
    fun stop(){
        // Cancels a scan still in progress before stopping, so it cannot start playback after
        // stop.
        playJob?.cancel()
        playJob = null
        mWeAniLayout.stopAnimation()
        clear()
    }

    fun setVisible(){
        visibility = View.VISIBLE
        play()
    }
    fun setGone(){
        visibility = View.GONE
        stop()
    }

    fun clear(){
        anim.imagePaths.clear()
    }
    fun setTimeConfig(time:Long){

        // Scales the value by 1000, e.g. 5 becomes 5000.
        anim.animationDuration = time*1000
    }
}
