/*
 * Lays out one lyric as rows of randomly sized text fragments and draws them either in motion or
 * at rest. The constructor picks vendor sizes and splits the text into rows. It passes each row to
 * initLine, which groups tokens into one- or two-token CRLWords, places them, and appends their
 * glyph outlines to one shared Path. draw and drawCompleted render each word through its own
 * transform, while drawCompletedOptimize draws only that prebuilt Path.
 */
package com.ralroza.lyricmusic.view.lyric.rtl

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.text.TextPaint
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.view.lyric.LyricUtils
import kotlin.math.abs
import kotlin.random.Random
import timber.log.Timber

class CRLLine constructor(text: String, paint: Paint, dx:Float, viewWidth:Float, center: PointF){
    private val mWordList = ArrayList<CRLWord>()
    private val mCenterPoint = PointF(center.x, center.y)
    private var mText = text
    private var mPaint= TextPaint()
    private var mColor = Color.WHITE // 默认使用白色
    private var mDx=dx
    private var mViewWidth=viewWidth
    /**
     * Widest row in pixels handed to the splitter; it stays at this value when the vendor is
     * neither of the two checked.
     */
    private var maxLength=691.2f
    /**
     * True until the first row is laid out, so firstLineWidth records only row 0's width.
     */
    private var firstFlag=true
    private var lineHeight: Int
    private var mLineSpace = 10

    private var wordArrList: ArrayList<ArrayList<String>>

    private var firstLineWidth=0f
    private var mCompleteLinePath: Path

    init {
        // Writes the shared companion W_SIZES, so every CRLWord created afterwards, in any line,
        // draws its size from this vendor's table.
        if (ConstData.getVendor() == ConstData.Vendor.HUAXV) {
            CRLWord.W_SIZES = CRLWord.W_SIZES_KKH
            maxLength=691.2f
        } else if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
            CRLWord.W_SIZES = CRLWord.W_SIZES_SANSUI
            maxLength=1280f
        }
        // Index 4 is the largest entry in both size tables, so splitting and height measurement
        // assume the biggest word size.
        mPaint.textSize=CRLWord.W_SIZES[4]
        mPaint.color= paint.color
        mPaint.style = paint.style
        mPaint.typeface = paint.typeface
        //将lyricString分割成不超过maxLength的数组
        wordArrList = LyricUtils.splitLyricToMultiline(text, maxLength, mPaint)
        lineHeight = LyricUtils.measureHeight(text, mPaint)
        mCompleteLinePath = Path()
        for (i in 0 until (wordArrList.size)) {
            val wordArray = wordArrList[i]
            // Drops a blank leading token so a row does not start with a gap; this edits the list
            // held in wordArrList itself.
            if(wordArray.first().trim()==""){
                wordArray.removeFirst()
            }
            initLine(wordArray, i)
        }
    }

    private fun initLine(wordArray:ArrayList<String>, lineIndex:Int) {
        //将歌词随机分成单字、双字的组合
        val originCount = mWordList.size
        val length = wordArray.size
        var one = length
        var dualCount=0

        // Rows of four tokens or fewer stay all single. For 7 tokens dualCount is 0, 1 or 2; with
        // 2, one is 3 and total is 5. Since one plus twice dualCount always equals length, the
        // chunks consume every token and end never passes the row's end.
        if (length > 4) {
            dualCount = Random.nextInt(length / 2)// 双字词最多歌词长度的1/2
            one = length - 2 * dualCount
        }

        val total = one + dualCount
        Timber.d("one[$one] dualCount[$dualCount] total[$total] length[$length]")

        //比如 one=2、dualCount=1
        //则得到数组为[1,1,2],然后打乱顺序
        val counts=ArrayList<Int>()
        val countsRange=ArrayList<Int>()
        for(i in 0 until total){
            if(i<one){
                counts.add(1)
            }else{
                counts.add(2)
            }
        }
        countsRange.addAll(counts.shuffled())

        var start = 0
        var end = 0
        var wordRight = 0f
        //根据range中的大小，分割字符串
        for(k in 0 until countsRange.size){
            end += countsRange[k]
            var text = ""
            for (i in start until end) {
                text += wordArray[i]
            }
            start += countsRange[k]

            // Each fragment gets an independent random size from W_SIZES; abs keeps the remainder
            // a valid index.
            val textSize = CRLWord.W_SIZES[abs(Random.nextInt() % CRLWord.W_SIZES.size)]
            val word = CRLWord(text,textSize,mColor,mPaint)
            // Fragments are placed left to right inside the row by shifting each rect by the width
            // of those before it, so wordRight ends as the row width.
            word.mRect.offset(wordRight, 0f)
            wordRight += word.mRect.width()
            mWordList.add(word)
        }

        if(firstFlag){
            firstFlag=false
            firstLineWidth=wordRight
        }

        //确定每一个文本的基线位置
        val lineBaseline = mCenterPoint.x - firstLineWidth/2 + mDx
        // Centres the block of rows vertically: with 3 rows, lineHeight 50 and spacing 10, top is
        // center.y minus 60 and rows sit at -60, 0 and +60. This is Int arithmetic, so the halving
        // truncates.
        val top = mCenterPoint.y - (wordArrList.size-1)*(lineHeight+mLineSpace)/2
        for (i in originCount until mWordList.size) {
            val word = mWordList[i]
            word.mBaseline = top + (mLineSpace + lineHeight) * lineIndex
            word.mLeading = lineBaseline
            // mBaseline and mLeading must be set first, because addPathTo bakes them into the
            // path's coordinates.
            word.addPathTo(mCompleteLinePath)
        }
    }

    /**
     * Only empties the word list, so draw and drawCompleted render nothing afterwards.
     */
    fun stop(){
        mWordList.clear()
    }

    /**
     * rate reaches every word unchanged; the outer save and restore undo the per-word
     * translations.
     */
    fun draw(canvas: Canvas, rate: Float, paint: Paint) {
        canvas.save()
        for (i in 0 until mWordList.size) {
            val word = mWordList[i]
            canvas.save()
            canvas.translate(word.mLeading, word.mBaseline)
            word.draw(canvas, rate, paint)
            canvas.restore()
        }
        canvas.restore()
    }

    fun drawCompleted(canvas: Canvas, paint: Paint) {
        canvas.save()
        for (i in 0 until mWordList.size) {
            val word = mWordList[i]
            canvas.save()
            canvas.translate(word.mLeading, word.mBaseline)
            // Rate 0 gives each word's resting position with no offset or rotation.
            word.draw(canvas, 0f, paint)
            canvas.restore()
        }
        canvas.restore()
    }

    fun drawCompletedOptimize(canvas: Canvas, paint: Paint) {
        canvas.save()
        // Draws all words' outlines in one call with the given paint; the outline shapes used the
        // sizes and typeface fixed at construction, not this paint's.
        canvas.drawPath(mCompleteLinePath, paint)
        canvas.restore()
    }
}
