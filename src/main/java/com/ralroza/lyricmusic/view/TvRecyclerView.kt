/*
 * A RecyclerView for D-pad navigation. The superclass handles each key first. On a key-down of
 * right/down or left/up, the list then moves focus to the next focusable view below or above the
 * focused child and scrolls to centre it. If there is no such view, focus falls back to nextView
 * or previousView. toLastItem and toFirstItem set a flag and smooth-scroll; when scrolling goes
 * idle, onScrollStateChanged calls scroolChange, which focuses the edge item and clears both
 * flags.
 */
package com.ralroza.lyricmusic.view

import android.content.Context
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

class TvRecyclerView:RecyclerView{
    val TAG = "TvRecyclerView"

    /**
     * Focus target used when no focusable view is found above the focused child.
     */
    var previousView: View? = null

    /**
     * Focus target used when nothing is found below; also the second choice for up/left when
     * previousView is null.
     */
    var nextView:View? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Receives every key event before any handling; its result is ignored, so it cannot consume a
     * key.
     */
    var listener:TvRecyclerListener? = null

    /**
     * Keys this method does not take over (ACTION_UP, other keys, or no focused child) return the
     * superclass result. Right and down both search FOCUS_DOWN, and left and up both search
     * FOCUS_UP; these key-downs always return true, even when focus does not move.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        listener?.dispatchKeyEvent(event)
        Timber.i( "dispatchKeyEvent")
        Timber.i( "event keyCode=== %s", event?.keyCode)
        Timber.i("event action ===  %s", event?.action)

        val eventBack = super.dispatchKeyEvent(event)
        // 如果焦点不在自身上，此 view 不处理按键
        val focusedView = focusedChild ?: return eventBack
        val keyCode = event?.keyCode
        // 拦截方向键右和下，方向键事件在 KEYCODE_UP KEYCODE_DOWN后都会收到一个 ACTION_UP 事件
        if (event?.action == KeyEvent.ACTION_UP) {
        }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Timber.i("KEYCODE_DPAD_RIGHT")
                //向下
                val next = FocusFinder.getInstance().findNextFocus(this, focusedView, FOCUS_DOWN)
                // Centres the new child: with top 700, height 100 and a list 1000 tall, it scrolls
                // by 700 + 50 - 500 = 250.
                next?.let {
                    // 找到下个焦点
                    it.requestFocus()
                    // 和上次的差多少就滚动多少
                    smoothScrollBy(0,  it.top + it.height/2 - this.height/2)
                }?: let {
                    Timber.i("没找到！！！！！！！！")
                    // Does nothing if nextView is null, but the key is still consumed.
                    nextView?.requestFocus()
                }
                return true
        }else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Timber.i("KEYCODE_DPAD_LEFT")
                val previousFocus = FocusFinder.getInstance().findNextFocus(this, focusedView, FOCUS_UP)
                previousFocus?.let {
                    it.requestFocus()
                    // Centres the new child. With bottom 300, height 100 and a list 1000 tall, the
                    // child's centre is 250, so it scrolls by -(500 - 250) = -250.
                    smoothScrollBy(0, -(this.height/2 - (it.bottom - it.height / 2)) )
                }?:let {
                    // previousView is preferred, then nextView; if both are null the method
                    // returns true without moving focus.
                    Timber.i("没找到！！！！！！！！")
                    (previousView ?: nextView ?: return true).requestFocus()
                }
                return true
        }

        return eventBack
    }

    /**
     * 是否到达顶部
     *
     * @param childPosition
     * @return
     */
    fun isTopEdge(childPosition: Int): Boolean {
        return childPosition == 0
    }

    /**
     * 是否到达底部
     *
     * @param childPosition
     * @return
     */
    fun isBottomEdge(childPosition: Int): Boolean {
        // Throws if no layout manager is set.
        return (childPosition == layoutManager!!.itemCount - 1)
    }

    /**
     * findViewByPosition returns null unless the last adapter position is currently laid out, so
     * this is null for an off-screen item.
     */
    fun getLastChildView(): View? {
        val layoutmanager = layoutManager
        return if (layoutmanager != null) {
            layoutmanager.findViewByPosition(layoutmanager.getItemCount() - 1)
        } else null
    }

    fun getFirstChildView(): View? {
        val layoutmanager = layoutManager
        return if (layoutmanager != null) {
            layoutmanager.findViewByPosition(0)
        } else null
    }


    // 默认没到最后
    var toLast: Boolean = false

    // 默认没到最上
    var toFirst: Boolean = false

    // 移动到最后一项(顶)
    fun toLastItem() {
        Timber.i("toLastItem")
        toLast = true
        // The cast fails unless the layout manager is a LinearLayoutManager.
        val lm = layoutManager as LinearLayoutManager
        val lastPosition = lm.findLastCompletelyVisibleItemPosition()// 可见范围内的最后item的Position
        // When the last item is already fully visible no scroll starts, so focus is set here and
        // the flag is cleared at once.
        if (lastPosition == lm.itemCount - 1) {
            // 已经拖到底部记得将 toLast 置为 false，因为 SCROLL_STATE_IDLE 不一定会来
            lm.findViewByPosition(lastPosition)?.requestFocus()
            toLast = false
            return
        }
        // 跳到指定位置
        smoothScrollToPosition(lm.itemCount)
    }

    // 移动到第一项（底部）
    fun toFirstItem() {
        Timber.i("toFirstItem")
        toFirst = true
        val lm = layoutManager as LinearLayoutManager
        val firstPosition = lm.findFirstCompletelyVisibleItemPosition()// 可见范围内的第一个item的Position
        // Same early exit as toLastItem, for an already fully visible first item.
        if (firstPosition == 0) {
            // 已经到达第一项记得将 toFirst 置为 false, SCROLL_STATE_IDLE 不一定会来
            val childAt = getChildAt(firstPosition)
            childAt?.requestFocus()
            toFirst = false
            return
        }

        // 跳到指定位置
        smoothScrollToPosition(0)
    }

    /**
     * Only acts once scrolling has stopped and a jump from toLastItem or toFirstItem is pending.
     */
    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // state == RecyclerView.SCROLL_STATE_IDLE 仅仅表示未滚动状态
        // 底部状态的时候是否到最后（对于最后单独一个item高度超过屏幕一些时）
        // 到底部顶部的时候及时取消标志位

        if (state == RecyclerView.SCROLL_STATE_IDLE && (toFirst || toLast)) {
            scroolChange()
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
    }

    /**
     * 设置未到位的焦点
     * 如竖直排列，需要上下滚动才能移动到位，到位后才能设置焦点
     */
    private fun scroolChange() {
        // Each edge is tried in turn: the child at that index, then the view found by adapter
        // position, then focus is requested on the list itself.
        val lm = layoutManager as LinearLayoutManager
        val lastPosition = lm.findLastCompletelyVisibleItemPosition()// 可见范围内的最后item的Position
        val firstPosition = lm.findFirstCompletelyVisibleItemPosition()// 可见范围内的第一个item的Position

        // 这个结果要知道是否到最后是因为是否到最后项，有可能是因为高度而到达底部，因此要额外和列表集合最后的位置比较
        if (lastPosition == lm.itemCount - 1 && toLast) {
            val childAt = getChildAt(lastPosition)
            if (childAt != null) {
                childAt?.requestFocus()
            }else if (lm.findViewByPosition(lastPosition) != null){
                lm.findViewByPosition(lastPosition)!!.requestFocus()
            }else {
                requestFocus(View.FOCUS_UP)
            }
        }
        if (firstPosition == 0 && toFirst) {
            val childAt = getChildAt(firstPosition)
            if (childAt != null) {
                childAt?.requestFocus()
            }else if (lm.findViewByPosition(firstPosition) != null){
                lm.findViewByPosition(firstPosition)!!.requestFocus()
            }else {
                requestFocus(View.FOCUS_DOWN)
            }
        }
        // Both flags are cleared even if the scroll stopped short of the edge, so a later idle
        // state does not move focus.
        toFirst = false
        toLast = false
    }
}
