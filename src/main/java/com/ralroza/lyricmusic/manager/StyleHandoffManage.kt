/*
 * Holds fixed, ordered lists of style identifiers and steps from a current style to its next or
 * previous neighbour. Background strings are spread over four lists, white-head modes sit in one
 * Int list and clock modes in a separate Int list. All three public lookups go through the generic
 * getNextOrPrevStyle. It asks each HandoffData in turn and takes the first non-null answer, or
 * returns the input unchanged.
 */
package com.ralroza.lyricmusic.manager

/**
 * 样式切换管理类
 *
 * 注意：在添加新样式时，请在下方添加新样式的列表，否则将无法支持上滑下滑自动切换
 */
object StyleHandoffManage {

    /**   坐标样式切换数据列表    */
    private val mAlbumHandoffData = HandoffData<String>(mutableListOf<String>().apply {
        // Insertion order sets the stepping order, not the numeric suffix, so album6 comes before
        // album1.
        add("bg:album6")
        add("bg:album1")
        add("bg:album2")
        add("bg:album7")
        add("bg:album9")
        add("bg:album4")
        add("bg:album8")
        add("bg:album3")
    })

    /**   黑白风格样式切换数据列表   */
    private val mSAlbumHandoffData = HandoffData<String>(mutableListOf<String>().apply {
        // The range 0..20 is inclusive, giving 21 entries from bg:salbum0 to bg:salbum20.
        for (index in 0..20) {
            add("bg:salbum$index")
        }

    })

    /**   冥想样式切换数据列表  */
    private val mMeditationHandoffData = HandoffData<String>(mutableListOf<String>().apply {
        for (index in 0..7) {
            // The offset shifts the names to bg:med1 through bg:med8.
            add("bg:med" + (index + 1))
        }
    })

    /**   式样背景样式切换数据列表  */
    private val mClockHandoffData = HandoffData<String>(mutableListOf<String>().apply {
        add("bg:clock7")
        add("bg:clock1")
        add("bg:clock2")
        add("bg:clock3")
        add("bg:clock5")
    })
    /**
     * Mirrors the suffixes of mClockHandoffData in the same order, for callers that hold clock
     * modes as Int.
     */
    private val mClockHandoffIntData = HandoffData<Int>(mutableListOf<Int>().apply {
        add(7)
        add(1)
        add(2)
        add(3)
        add(5)
    })

    /**
     * List order is the search order, so if a string appeared in two lists the earlier list would
     * answer.
     */
    private val bgHandoffDataList: List<HandoffData<String>> = listOf(
        mAlbumHandoffData,
        mSAlbumHandoffData,
        mMeditationHandoffData,
        mClockHandoffData
    )
    private val wnHandoffDataList: List<HandoffData<Int>>

    /*** 白塔头切换数据列表 */
    val mWhiteHandoffData: HandoffData<Int> = HandoffData<Int>(mutableListOf<Int>().apply {
        for (index in 0..11) {
            add(index + 1)
        }
    })

    /**
     * Assigned here rather than at the declaration because object properties initialize in
     * declaration order, and mWhiteHandoffData is declared later.
     */
    init {
        wnHandoffDataList = listOf(
            mWhiteHandoffData
        )
    }

    /**
     * 获取下一个样式背景
     *
     * @param isNext true=下一个，false=上一个
     */
    fun getBgStyle(cmd: String, isNext: Boolean): String {
        return getNextOrPrevStyle(cmd, bgHandoffDataList, isNext)
    }

    /**
     * 获取下一个样式白牛头
     *
     * @param isNext true=下一个，false=上一个
     */
    fun getWNStyle(wnMode: Int, isNext: Boolean): Int {
        return getNextOrPrevStyle(wnMode, wnHandoffDataList, isNext)
    }

    /**
     * 获取下一个时钟样式
     *
     * @param isNext true=下一个，false=上一个
     */
    fun getClockStyle(clockMode: Int, isNext: Boolean): Int {
        // Clock modes are searched only in the Int clock list, wrapped in a new single-element
        // list on each call.
        return getNextOrPrevStyle(clockMode, listOf(mClockHandoffIntData), isNext)
    }

    /**
     * 获取列表中下一个样式
     *
     * @param cmd 当前
     * @param handoffDataList 要检索的列表
     * @param isNext true=下一个，false=上一个
     */
    private fun <T> getNextOrPrevStyle(
        cmd: T,
        handoffDataList: List<HandoffData<T>>,
        isNext: Boolean
    ): T {
        for (handoffData in handoffDataList) {
            (if (isNext) {
                handoffData.getNext(cmd)
            } else {
                handoffData.getPrev(cmd)
            })?.let {
                return it
            }
        }

        // Reached when every list returns null, for example for an unknown cmd, so the caller
        // keeps its current style.
        return cmd
    }
}
