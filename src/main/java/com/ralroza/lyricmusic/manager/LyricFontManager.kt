/*
 * Maps integer indexes to font files on the device and loads them as Typeface objects. getTypeface
 * looks the index up in mFileNameFonts, builds the path "fonts/<first name of the pair>" and
 * resolves it through Constants.getAssembleDeviceFile. It stores each successful result by index,
 * so later calls skip the file. getClockFont does the same over the three clock fonts but builds a
 * new Typeface on every call. Only the first string of each pair is used for loading.
 */
package com.ralroza.lyricmusic.manager

import android.graphics.Typeface
import androidx.collection.SimpleArrayMap
import com.ralroza.lyricmusic.constant.Constants
import java.io.File

/**
 * 主要用于侧边显示内容的字体的管理
 */
object LyricFontManager {

    const val TAG = "LyricFontManager"


    /**
     * Keyed by the caller's index; null and Typeface.DEFAULT are never stored, so failed loads are
     * retried on the next call.
     */
    private val TYPEFACE_CACHE = SimpleArrayMap<Int, Typeface>()

    private const val FONT_FOLDER_NAME = "fonts"

    /**
     * Neither loader reads this list, so its positions are not indexes into mFileNameFonts.
     */
    val SANSUI_FONT_NAME_LIST = arrayListOf(
        "思源宋体",
        "思源黑体",
        "快乐体",
        "荆南缘默体",
        "字魂扁桃体",
        "包图小白体",
        "雷盖体",
        "阿里妈妈数黑体",
        "851手写杂书体"
    )

    /**
     * 23 pairs, so getTypeface accepts indexes 0 to 22; the second string of each pair is not read
     * by this object.
     */
    private val mFileNameFonts = arrayOf(
        arrayOf(
            "fonts12.ttf",
            "fonts/锐字真言.ttf"
        ),//锐字真言体
        arrayOf(
            "fonts04.ttf",
            "fonts/仓耳非白.ttf"
        ), //仓耳非白
        arrayOf(
            "fonts06.otf",
            "fonts/创客贴金刚.otf"
        ), //创客贴金刚体
        arrayOf(
            "fonts11.ttf",
            "fonts/猫啃什锦黑.ttf"
        ), //猫啃什锦黑体
        arrayOf(
            "fonts05.ttf",
            "fonts/仓耳舒圆体.ttf"
        ), //仓耳舒圆体
        arrayOf(
            "fonts17.ttf",
            "fonts/Aa机甲黑.ttf"
        ),
        arrayOf(
            "fonts14.ttf",
            "fonts/义启紫水晶体.ttf"
        ),
        arrayOf(
            "fonts07.ttf",
            "fonts/单身教科书.ttf"
        ),
        arrayOf(
            "fonts15.ttf",
            "fonts/印品朗黑体.ttf"
        ),
        arrayOf(
            "fonts13.otf",
            "fonts/思源黑体.otf"
        ),
        arrayOf(
            "fonts03.ttf",
            "fonts/贝斯手男孩.ttf"
        ),
        arrayOf(
            "fonts16.ttf",
            "fonts/字魂扁桃体.ttf"
        ),
        arrayOf(
            "fonts02.ttf",
            "fonts/包图小白体_猫啃网.ttf"
        ), //包图小白体
        arrayOf(
            "fonts09.otf",
            "fonts/胡晓波骚包体2.0.otf"
        ),
        arrayOf(
            "fonts25.ttf",
            "fonts/ZCOOLKuaiLe-Regular.ttf"
        ), //快乐体
        arrayOf(
            "fonts24.otf",
            "fonts/WD-XLLubrifontSC-Regular.otf"
        ),
        arrayOf(
            "fonts23.otf",
            "fonts/SourceHanSerifSC-Bold.otf"
        ), //思源宋体
        arrayOf(
            "fonts21.ttf",
            "fonts/KingnamypeYuanmoSC-Regular.ttf"
        ), //荆南缘默体
        arrayOf(
            "fonts22.otf",
            "fonts/SourceHanSansCN-Regular.otf"
        ), //思源黑体-常规
        arrayOf(
            "fonts10.ttf",
            "fonts/雷盖体.ttf"
        ),
        arrayOf(
            "fonts08.otf",
            "fonts/寒蝉无机体.otf"
        ), //寒蝉无机
        arrayOf(
            "fonts01.ttf",
            "fonts/851手写杂书体_猫啃网.ttf"
        ), //851手写杂书体
        arrayOf(
            "fonts26.otf",
            "fonts/阿里妈妈数黑体.otf"
        ) //阿里妈妈数黑体
    )


    /**
     * Three pairs; getClockFont reduces its index modulo 3 to pick one.
     */
    private val mClockFileNameFonts = arrayOf(
        arrayOf(
            "fonts18.ttf",
            "BebasNeue-Regular.ttf"
        ), //BebasNeue-Regular
        arrayOf(
            "fonts19.otf",
            "D-DIN-PRO-700-Bold.otf"
        ), //D-DIN-PRO-700-Bold
        arrayOf(
            "fonts20.otf",
            "DIN-Bold.otf"
        ) //DIN-Bold
    )


    fun getTypeface(idx: Int): Typeface? {
        var typeface = TYPEFACE_CACHE.get(idx)
        if (typeface == null || typeface == Typeface.DEFAULT) {
            // Indexes outside the table give null without a file lookup, e.g. -1 or 23.
            typeface = if (idx < 0 || idx >= mFileNameFonts.size) {
                null
            } else {
                // idx is already in range here, so the remainder leaves it unchanged, e.g. 5 % 23
                // = 5.
                var index = idx % mFileNameFonts.size
                // Index 0 resolves "fonts/fonts12.ttf"; a null file gives a null typeface, which
                // is not cached.
                Constants.getAssembleDeviceFile(FONT_FOLDER_NAME + File.separator + mFileNameFonts[index][0])
                    ?.let {
                        Typeface.createFromFile(it)
                    }
            }
            if (typeface != null && typeface != Typeface.DEFAULT) {
                TYPEFACE_CACHE.put(idx, typeface)
            }
        }

        return typeface
    }


    fun getClockFont(idx: Int): Typeface? {
        // No cache: for example, index 4 gives 4 % 3 = 1 and loads "fonts/fonts19.otf" each time.
        return Constants.getAssembleDeviceFile(FONT_FOLDER_NAME + File.separator + mClockFileNameFonts[idx % mClockFileNameFonts.size][0])
            ?.let { Typeface.createFromFile(it) }
    }

}
