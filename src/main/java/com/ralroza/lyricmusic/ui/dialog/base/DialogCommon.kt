/*
 * Builds and shows a two-button confirm dialog from a fixed layout, with two ready-made shortcuts:
 * one for the shut-down prompt and one for the format prompt. Builder gathers texts, visibility
 * flags and listeners, then create() wires them onto the inflated views of a new DialogCommon.
 * Both shortcuts go through the one shared companion field. While a dialog is held there, any
 * further shortcut call returns that dialog instead of building another. Each button closes the
 * dialog before calling its own listener.
 */
package com.ralroza.lyricmusic.ui.dialog.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ralroza.lyricmusic.R

/**
 * 仿SDK 的 Dialog
 */
class DialogCommon(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * A theme of 0 makes the Dialog base class fall back to the context's default dialog theme.
     */
    constructor(context: Context) : this(context, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {

        /**
         * Shared by both show functions, so only one of these dialogs is held at a time. It is
         * cleared when the held dialog is dismissed, whichever way it is closed.
         */
        var dialog: Dialog? = null
        /**
         * If a dialog is already held, it is returned as is, with this call's listener ignored. So
         * calling this while the format prompt is open hands back the format prompt.
         */
        fun showShutDownDialog(context: Context, defineListener: View.OnClickListener): Dialog {
            if (dialog != null) return dialog!!
            dialog = Builder(context)
                .setTitle(R.string.dialog_title_hint)
                .setMessage(R.string.shut_down_hint)
                .setOnDismissListener { if (dialog === it) dialog = null }
                .setDefineBtnStr(R.string.action_exit_ok)
                .setNegateBtnStr(R.string.action_exit_cancell)
                .setOnDefineClickListener {
                    // The caller's action runs first, then the field is cleared so the next call
                    // builds a fresh dialog.
                    defineListener.onClick(it)
                    dialog = null
                }
                .setOnNegateClickListener {
                    dialog = null
                }.create()
            dialog?.show()
            return dialog!!
        }

        /**
         * Same flow as the shut-down prompt with a different message, and the same shared field: a
         * held shut-down prompt is returned here unchanged.
         */
        fun showFormatDevDialog(context: Context, defineListener: View.OnClickListener): Dialog {
            if (dialog != null) return dialog!!
            dialog = Builder(context)
                .setTitle(R.string.dialog_title_hint)
                .setMessage(R.string.hint_format)
                .setOnDismissListener { if (dialog === it) dialog = null }
                .setDefineBtnStr(R.string.action_exit_ok)
                .setNegateBtnStr(R.string.action_exit_cancell)
                .setOnDefineClickListener {
                    defineListener.onClick(it)
                    dialog = null
                }
                .setOnNegateClickListener {
                    dialog = null
                }.create()
            dialog?.show()
            return dialog!!
        }
    }

    /**
     * Every setter stores one value and returns this same builder, so calls chain; nothing touches
     * views until create().
     */
    class Builder(var context: Context) {

        /**
         * A replacement layout must contain tv_title, tv_msg, btn_negate and btn_define, since
         * create() uses them with no null checks.
         */
        private var layoutResource: Int = R.layout.dialog_common
        private var title: String? = null
        private var message: String? = null
        private var defineStr: String? = null
        private var negateStr: String? = null

        private var isShowTitle: Boolean = true
        private var isShowMessage: Boolean = true
        private var isShowNegate: Boolean = true
        private var isShowDefine: Boolean = true

        private var defineOnClickListener: View.OnClickListener? = null
        private var negateOnClickListener: View.OnClickListener? = null
        private var cancelOnClickListener: DialogInterface.OnCancelListener? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null

        fun setLayoutResource(resource: Int): Builder = also { layoutResource = resource }

        fun setTitle(title: String): Builder = also { this.title = title }
        /**
         * Resource overloads resolve the string at call time through the builder's context.
         */
        fun setTitle(resId: Int): Builder = also { this.title = context.getString(resId) }

        fun setMessage(message: String): Builder = also { this.message = message }
        fun setMessage(resId: Int): Builder = also { this.message = context.getString(resId) }

        fun setDefineBtnStr(defineStr: String): Builder =
            also { this.defineStr = defineStr }

        fun setDefineBtnStr(resId: Int): Builder = also { this.defineStr = context.getString(resId) }

        fun setNegateBtnStr(negateStr: String): Builder =
            also { this.negateStr = negateStr }

        fun setNegateBtnStr(resId: Int): Builder = also { this.negateStr = context.getString(resId) }

        fun isShowTitle(isShow: Boolean): Builder = also { this.isShowTitle = isShow }

        fun isShowMessage(isShow: Boolean): Builder = also { this.isShowMessage = isShow }

        fun isShowDefineBtn(isShow: Boolean): Builder = also { this.isShowDefine = isShow }

        fun isShowNegateBtn(isShow: Boolean): Builder = also { this.isShowNegate = isShow }

        fun setOnDefineClickListener(listener: View.OnClickListener?): Builder =
            also { this.defineOnClickListener = listener }

        fun setOnNegateClickListener(listener: View.OnClickListener?): Builder =
            also { this.negateOnClickListener = listener }

        fun setOnCancelClickListener(listener: DialogInterface.OnCancelListener): Builder =
            also { this.cancelOnClickListener = listener }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener): Builder =
            also { this.onDismissListener = listener }

        fun create(): DialogCommon {
            // Inflated with no parent, so the root's layout_* attributes in the XML have no parent
            // to apply to.
            val inflate = LayoutInflater.from(context).inflate(layoutResource, null)
            // The style is fixed here; the themed constructor is not reachable through the
            // builder.
            val dialogCommon = DialogCommon(context, R.style.My_Dialog)
            // The wrappers read the builder fields when the event fires, so an unset listener
            // makes the event a no-op.
            dialogCommon.setOnCancelListener { cancelOnClickListener?.onCancel(it) }
            dialogCommon.setOnDismissListener { onDismissListener?.onDismiss(it) }
            dialogCommon.setContentView(inflate)

            val title = inflate.findViewById<TextView>(R.id.tv_title)
            title.visibility = if (isShowTitle) View.VISIBLE else View.GONE
            // Text is overwritten only when set; otherwise the layout's own text stays, and
            // visibility is chosen separately.
            this.title?.let(title::setText)

            val message = inflate.findViewById<TextView>(R.id.tv_msg)
            message.visibility = if (isShowMessage) View.VISIBLE else View.GONE
            this.message?.let(message::setText)

            val negateBtn = inflate.findViewById<Button>(R.id.btn_negate)
            negateBtn.visibility = if (isShowNegate) View.VISIBLE else View.GONE
            negateStr?.let(negateBtn::setText)
            // Dismissal comes first, so the dialog closes even when no listener was given.
            negateBtn.setOnClickListener {
                dialogCommon.dismiss()
                negateOnClickListener?.onClick(it)
            }
            // Key navigation starts on the cancel button.
            negateBtn.requestFocus()

            val defineBtn = inflate.findViewById<Button>(R.id.btn_define)
            defineBtn.visibility = if (isShowDefine) View.VISIBLE else View.GONE

            defineStr?.let(defineBtn::setText)
            defineBtn.setOnClickListener {
                dialogCommon.dismiss()
                defineOnClickListener?.onClick(it)
            }

            return dialogCommon
        }
    }
}
