/*
 * Shows a long toast near the bottom of the screen using the view_toast layout. Each overload
 * inflates a fresh view and cancels the toast kept in mToast. It then builds, stores and shows a
 * new one, so only the latest message stays up. The overloads without a context use the App
 * instance.
 */
package com.ralroza.lyricmusic

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.ralroza.lyricmusic.application.App
import com.ralroza.lyricmusic.common.DevModel

/**
 * Toast工具类
 */
object ToastUtils {

    private var mToast: Toast? = null

    /**
     * Vertical offset in pixels passed to setGravity: 150 when DevModel.isA6OrA8Config() is true,
     * else 80; it is set once, when the object is first used.
     */
    private var mYOffset = if(DevModel.isA6OrA8Config()) 150 else 80

    fun message(message: String) {
        message(App.getInstance(), message)
    }

    fun message(resId: Int) {
        message(App.getInstance(), resId)
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param text
     */
    fun message(context: Context?, text: String?) {
        // A null context shows nothing and leaves any current toast on screen.
        if (null == context) {
            return
        }
        val inflate = LayoutInflater.from(context)
        val vToast = inflate.inflate(R.layout.view_toast, null)

        mToast?.cancel()

        val tvToast = vToast.findViewById<AppCompatTextView>(R.id.message)

        // A null text still shows the toast, with its text view hidden.
        if (text != null) {
            tvToast.visibility = View.VISIBLE
            tvToast.text = text
        } else {
            tvToast.visibility = View.GONE
        }

        mToast = Toast(context)
        mToast!!.duration = Toast.LENGTH_LONG
        mToast!!.view = vToast
        mToast!!.setGravity(Gravity.BOTTOM, 0, mYOffset)
        mToast!!.show()
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param resId
     */
    fun message(context: Context?, resId: Int) {
        if (null == context) {
            return
        }
        val text = context.getString(resId)
        val inflate = LayoutInflater.from(context)
        val vToast = inflate.inflate(R.layout.view_toast, null)

        mToast?.cancel()

        val tvToast = vToast.findViewById<AppCompatTextView>(R.id.message)
        tvToast.visibility = View.VISIBLE
        tvToast.text = text

        mToast = Toast(context)
        mToast!!.duration = Toast.LENGTH_LONG
        mToast!!.view = vToast
        mToast!!.setGravity(Gravity.BOTTOM, 0, mYOffset)
        mToast!!.show()
    }
}
