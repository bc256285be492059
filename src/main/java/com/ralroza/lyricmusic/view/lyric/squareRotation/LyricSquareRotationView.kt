/*
 * Draws lyrics on four faces set around one pivot like a box, and turns the box by 90 degrees when
 * the current face does not accept a new line. setLyric splits text into lines that fit a face and
 * queues them in LyricPreprocess, which passes them back through sendLyric to setLocalLyric.
 * setLocalLyric plays text on the face at mPlayIndex; if that face does not take it, the index
 * moves on, a 340 ms animation turns the box, and the held text is then played on the new front
 * face. Faces are built on the first onDraw, so font calls made before then are ignored and lyrics
 * are only stored.
 */
package com.ralroza.lyricmusic.view.lyric.squareRotation

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.LyricPreprocess
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils
import timber.log.Timber

class LyricSquareRotationView : View, ValueAnimator.AnimatorUpdateListener, LyricPreprocess.LyricSender {

    //旋转的Y轴初始角度，当前效果为 0 度
    private val OFFSET_Y_ANGLE = 0f


    /**
     * One centred FACE_WIDTH by FACE_HEIGHT box, built once in initFaces and shared by all four
     * faces.
     */
    private lateinit var mRect: RectF
    private var mInitFaceFlag = false
    private val mFaceList = ArrayList<SRFace>()

    /**
     * True until the first turn starts; while it is true, onDraw uses 0 as the base angle instead
     * of mRotationY.
     */
    private var mFirstFlag = true

    private var mText: String = ""
    //当前播放在第几个面上
    private var mPlayIndex = 0

    private lateinit var mAnimator: ValueAnimator

    /**
     * While this is true, onDraw draws nothing; stop leaves it set until the next setLocalLyric
     * clears it.
     */
    private var mClearFlag = false
    /**
     * cancel sets this and start clears it, so the end callback that cancel also fires does not
     * replay text.
     */
    private var mAnimCanceled = false
    private var indexAlpha1 = 0f
    private var indexAlpha2 = 0f

    /**
     * Base angle of the current turn: it starts at 90 and drops by 90 as each turn starts, so
     * turns go from 0 to -90, then from -90 to -180, and so on.
     */
    private var mRotationY = 0f  //动画开始的角度

    private val mMeasurePaint = TextPaint() //用于测量的画笔

    //歌词预处理组件
    private val mLyricPreprocess = LyricPreprocess(this, 360L)

    companion object {
    }

    private var mLyric: String = ""

    constructor(context: Context) : super(context) {

        // Vendor values overwrite the shared SRFace sizes before any face is built; other vendors
        // keep the SRFace defaults.
        when(ConstData.getVendor()){
            ConstData.Vendor.HUAXV->{
                SRFace.TEXT_SIZE = 50f
                SRFace.FACE_WIDTH  = 400f
                SRFace.FACE_HEIGHT= 300f
            }
            ConstData.Vendor.SANSUI->{
                SRFace.TEXT_SIZE = 110f
                SRFace.FACE_WIDTH  = 700f
                SRFace.FACE_HEIGHT= 600f
            }
            else->{}
        }

        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {


        when(ConstData.getVendor()){
            ConstData.Vendor.HUAXV->{
                SRFace.TEXT_SIZE = 50f
                SRFace.FACE_WIDTH  = 400f
                SRFace.FACE_HEIGHT= 300f
            }
            ConstData.Vendor.SANSUI->{
                SRFace.TEXT_SIZE = 110f
                SRFace.FACE_WIDTH  = 700f
                SRFace.FACE_HEIGHT= 600f
            }
            else->{}
        }

        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {

        when(ConstData.getVendor()){
            ConstData.Vendor.HUAXV->{
                SRFace.TEXT_SIZE = 50f
                SRFace.FACE_WIDTH  = 400f
                SRFace.FACE_HEIGHT= 300f
            }
            ConstData.Vendor.SANSUI->{
                SRFace.TEXT_SIZE = 110f
                SRFace.FACE_WIDTH  = 700f
                SRFace.FACE_HEIGHT= 600f
            }
            else->{}
        }

        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mRotationY = 90f + OFFSET_Y_ANGLE
        mAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 340
            interpolator = LinearOutSlowInInterpolator()
            addUpdateListener(this@LyricSquareRotationView)
            repeatMode = ValueAnimator.RESTART
            repeatCount = 0
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                    Timber.tag("SHAWN").v(
                        "rotY[${mRotationY}] animatorValue[${mAnimator.animatedValue as Float}]"
                    )
                    // setLocalLyric calls cancel, which also ends the animation; without this
                    // check that end would call setLocalLyric again with the old text.
                    if (mAnimCanceled) return
                    // Plays the text that the previous face did not take, now on the face that has
                    // just turned to the front.
                    setLocalLyric(mText)
                }

                override fun onAnimationCancel(p0: Animator) {
                    mAnimCanceled = true
                }

                override fun onAnimationStart(p0: Animator) {
                    mAnimCanceled = false
                }
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                    mFirstFlag = false
                    //旋转角度每次减90度
                    mRotationY -= 90f
                }

                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

            })
        }

    }

    /**
     * Runs from onDraw because width and height are known only after layout; with width 1000 and
     * FACE_WIDTH 400 the box spans 300 to 700.
     */
    private fun initFaces() {
        if (!mInitFaceFlag) {
            mInitFaceFlag = true
            val fw = (width - SRFace.FACE_WIDTH)
            val fh = (height - SRFace.FACE_HEIGHT) / 2

            val fl = (width + SRFace.FACE_WIDTH) / 2
            val ft = (height + SRFace.FACE_HEIGHT) / 2
            mRect = RectF(fw / 2, fh, fl, ft)
            for (i in 0 until 4) {
                mFaceList.add(SRFace(this, mRect))
            }
        }
    }

    private var fontIdx = -1

    val colorArr = arrayOf(Color.WHITE, Color.RED, Color.CYAN, Color.GREEN)

    /**
     * Does nothing until faces exist or when idx is unchanged. fontIdx is stored even when the
     * typeface is null, so a later call with the same idx does not try again.
     */
    fun setFontIdx(idx:Int, replay:Boolean){

        if(!mInitFaceFlag)
            return

        if(idx != fontIdx){
            fontIdx = idx

            val typeface = LyricFontManager.getTypeface(idx)

            //没有字体文件的情况下不更换字体
            if (typeface != null) {
                for (face in mFaceList){
                    face.setFont(typeface)
                    mMeasurePaint.typeface = typeface
                }

                postInvalidate()
            }

            if(replay) {
                stop()
                setLocalLyric(mLyric)
            }
        }

    }

    private fun setFontColor(color:Int){
        for (face in mFaceList){
            face.setColor(color)
        }
        postInvalidate()
    }

    //设置颜色
    fun setColorIdx(idx:Int){
        Timber.v("setColorIdx $idx")
        // Index 2 gives white and every other index gives black.
        setFontColor(if(idx == 2)Color.WHITE else Color.BLACK)
    }

    //是否有阴影
    fun setShadow(shadow:Boolean){
        for (face in mFaceList){
            face.setShadow(shadow)
        }
    }

    /**
     * Cancels any turn, clears all faces and leaves the view blank until the next lyric arrives.
     */
    fun stop(){
        mClearFlag = true
        mAnimator.cancel()
        for (face in mFaceList){
            face.reset()
        }
        postInvalidate()
    }

    private fun setLocalLyric(text: String) {
        // With no faces built yet, the text is only kept in mLyric.
        if (mFaceList.isEmpty()) { mLyric = text; return }
        // Stops onDraw from drawing while face content changes.
        mClearFlag = true

        mLyric = text
        val face = mFaceList[mPlayIndex]
        val result = face.play(text)
        // When play returns false, the index moves to the next face modulo 4 (3 becomes 0), that
        // face is cleared, and the text waits in mText until the turn ends.
        if (!result) {
            mText = text
            mPlayIndex = (mPlayIndex + 1) % mFaceList.size
            val fx = mFaceList[mPlayIndex]
            fx.reset()
            // Cancelling first ends any running turn without its replay, then a new turn starts.
            mAnimator.cancel()
            mAnimator.start()
        }
        mClearFlag = false
    }

    /**
     * 歌词队列
     */
    fun setLyric(text: String) {

        // Measuring uses the same text size the faces draw with, so each split line fits within
        // FACE_WIDTH.
        mMeasurePaint.textSize = SRFace.TEXT_SIZE

        val list = LyricUtils.splitLyricToMultiline(text, SRFace.FACE_WIDTH, mMeasurePaint)
        for (arr in list){
            mLyricPreprocess.addLyric(LyricUtils.arrToString(arr)) //通过预处理，放到预处理中进行判断
        }
    }

    /**
     * 接收预处理组件过滤后的歌词
     */
    override fun sendLyric(lyric: String) {
        setLocalLyric(lyric)
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val animatorValue = animation.animatedValue as Float

        // alpha1 fades the outgoing face from 1 to 0.7; alpha2 fades the face behind it from 0.7
        // toward 0 and is held at 0 from 0.875 on; at 0.5 they are 0.85 and 0.3.
        indexAlpha1 = 1f - 0.3f * animatorValue
        indexAlpha2 = 0.7f - 0.8f * animatorValue
        if (indexAlpha2 < 0) {
            indexAlpha2 = 0f
        }

        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        initFaces()

        if (mClearFlag)
            return

        //绘制各个面的旋转动画效果
        canvas.save()

        // This local hides the field; once the first turn has started (base 0), an animated value
        // of 0.5 gives -45.
        val mRotationY = (if (mFirstFlag) 0f else this.mRotationY) - (mAnimator.animatedValue as Float) * 90f
        // The pivot x is paddingLeft plus half of faceHeight minus marginRight (the "- +" is a
        // unary plus), and the pivot y is the middle of the view.
        canvas.rotate(mRotationY, SRFace.paddingLeft + SRFace.faceHeight / 2f - + SRFace.marginRight, height / 2f)

        val size = mFaceList.size

        for (i in 0 until size) {
            canvas.save()
            // Each face sits 90 degrees further round the same pivot.
            canvas.rotate(90f * i, SRFace.paddingLeft + SRFace.faceHeight / 2f - + SRFace.marginRight, height / 2f)

            val face = mFaceList[i]

            // With mPlayIndex 1, face 2 is hidden, face 0 is the first side, face 3 is the second
            // side, and face 1 is drawn at full alpha.
            val frontMaskIdx = ((mPlayIndex + size) + 1) % size //不绘制的 face 边
            val firstSideIdx = ((mPlayIndex + size) - 1) % size //第一个侧边 face
            val secondSideIdx = ((mPlayIndex + size) - 2) % size //第二个侧边 face
            if (frontMaskIdx != i) {
                if (firstSideIdx == i) {

                    face.setAlpha(indexAlpha1)

                    canvas.save()
                    val translationW = -(SRFace.lineHeight + SRFace.marginRight)
                    // Slides the outgoing face left by up to lineHeight plus marginRight as the
                    // turn goes on.
                    canvas.translate(translationW * (mAnimator.animatedValue as Float), 0f)
                } else if (secondSideIdx == i) {
                    face.setAlpha(indexAlpha2)
                } else {
                    face.setAlpha(1f)
                }
                face.draw(canvas)

                if (firstSideIdx == i) {
                    canvas.restore()
                }

            }
            canvas.restore()
        }
        canvas.restore()


    }


    /**
     * Packs components given in the range 0 to 1 into an ARGB int with rounding, alpha in the top
     * byte; alpha 1 gives 255 shifted 24 bits and red 0.5 gives 128.
     */
    fun argb(
        alpha: Float,
        red: Float,
        green: Float,
        blue: Float
    ): Int {
        return alpha.times(255).plus(0.5f).toInt().shl(24) or
                red.times(255).plus(0.5f).toInt().shl(16) or
                green.times(255).plus(.5f).toInt().shl(8) or
                blue.times(255).plus(.5f).toInt()
    }
}
