/*
 * Shows lyric lines on the six faces of a cube drawn with android.graphics.Camera, and turns the
 * cube to a preset orientation when the current face's play call returns false. setLyric splits
 * text into lines that fit a face and queues them in LyricPreprocess. That class hands lines back
 * through sendLyric to setLocalLyric. A face change stores angle deltas and starts a 340 ms
 * animator. onDraw blends the deltas by the animated value, and the end listener folds them into
 * the base angles. The sizes and offsets in the companion are shared by every instance.
 */
package com.ralroza.lyricmusic.view.lyric.cubeRotation

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.LyricPreprocess
import com.ralroza.lyricmusic.common.LyricCubeRotationSize
import com.ralroza.lyricmusic.common.LyricOffsetType
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils

import timber.log.Timber

class LyricCubeRotationView : View, ValueAnimator.AnimatorUpdateListener, LyricPreprocess.LyricSender {
    companion object {
        /**
         * Writes the shared CubeFace sizes and camera offsets; RIGHT uses fixed sizes instead of
         * LyricCubeRotationSize, and any other type leaves every value as it was.
         */
        fun setLyricOffset(type: LyricOffsetType) {
            when (type) {
                LyricOffsetType.NONE -> {
                    CubeFace.TEXT_SIZE = LyricCubeRotationSize.fontSize
                    CubeFace.FACE_WIDTH = LyricCubeRotationSize.faceWidth
                    CubeFace.FACE_HEIGHT = LyricCubeRotationSize.faceHeight
                    OFFSET_Y_LOCATION = 0f
                    OFFSET_X_LOCATION = 0f
                }

                LyricOffsetType.DOWN -> {
                    CubeFace.TEXT_SIZE = LyricCubeRotationSize.fontSize
                    CubeFace.FACE_WIDTH = LyricCubeRotationSize.faceWidth
                    CubeFace.FACE_HEIGHT = LyricCubeRotationSize.faceHeight
                    OFFSET_Y_LOCATION = LyricCubeRotationSize.offsetDownYLocation
                    OFFSET_X_LOCATION = 0f
                }

                LyricOffsetType.RIGHT -> {
                    CubeFace.TEXT_SIZE = 45f
                    CubeFace.FACE_WIDTH = 300f
                    CubeFace.FACE_HEIGHT = 300f
                    OFFSET_Y_LOCATION = 0f
                    OFFSET_X_LOCATION = LyricCubeRotationSize.offsetRightXLocation
                }

                else -> {
                }
            }
        }

        /**
         * Extra depth added beyond half the face width when each face is pushed out from the cube
         * center; picked once from ConstData.isSanSui().
         */
        private var TRANSLATE_FACE = if (ConstData.isSanSui()) 20f else 12f

        /**
         * Camera location offsets that onDraw passes to Camera.setLocation.
         */
        private var OFFSET_X_LOCATION = 0f
        private var OFFSET_Y_LOCATION = 0f
    }


    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Rotation still to be covered by the running animation; they are zero when the cube is at
     * rest.
     */
    private var dXDegree = 0f
    private var dYDegree = 0f
    private var dZDegree = 0f
    private lateinit var mAnimator: ValueAnimator
    /**
     * mClearFlag is true only while setLocalLyric runs, and mClearLyricFlag is set by stop; onDraw
     * draws nothing while either is set.
     */
    private var mClearFlag = false
    private var mClearLyricFlag = false
    /**
     * Step index into mFaceRotations (0 to 6), not an index into mFaceList.
     */
    private var mPlayIndex = 0
    private lateinit var mRect: RectF
    private var mRotationZ = 0f
    /**
     * The starting angles equal step 0 of mFaceRotations.
     */
    private var mRotationX = -20f
    private var mRotationY = 20f
    private var mFaceList: MutableList<CubeFace> = mutableListOf()
    private var mInitFaceFlag: Boolean = false
    private var mFirstFlag = true
    private var mText = ""
    private var mMeasurePaint = TextPaint()

    private var mLyricPreprocess = LyricPreprocess(this, 360)

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mAnimator = ValueAnimator.ofFloat(0f, 1f)
        mAnimator.duration = 340L
        mAnimator.interpolator = LinearOutSlowInInterpolator()
        mAnimator.addUpdateListener(this)
        mAnimator.repeatMode = ValueAnimator.RESTART
        mAnimator.repeatCount = 0
        mAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            // Replays the stored text on the newly shown face, then adds the deltas into the base
            // angles and clears them, so onDraw renders the resting orientation.
            override fun onAnimationEnd(animation: Animator) {
                Timber.v("rotY[$mRotationY] animatorValue[${mAnimator.animatedValue as Float}]")
                setLocalLyric(mText)
                mRotationX += dXDegree
                mRotationY += dYDegree
                mRotationZ += dZDegree
                dXDegree = 0f
                dYDegree = 0f
                dZDegree = 0f
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })


        mAnimator.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            }
        )

    }

    /**
     * Needs the laid-out width and height, so onDraw calls it; all six faces share one centered
     * rect, e.g. width 1080 and FACE_WIDTH 300 give left 390 and right 690.
     */
    private fun initFaces() {
        if (!mInitFaceFlag) {
            mFaceList.clear()
            mInitFaceFlag = true
            // Built only while mInitFaceFlag is false, so later size changes from setLyricOffset
            // do not resize the faces.
            mRect =
                RectF(
                    (width - CubeFace.FACE_WIDTH) / 2,
                    (height - CubeFace.FACE_HEIGHT) / 2,
                    (width + CubeFace.FACE_WIDTH) / 2,
                    (height + CubeFace.FACE_HEIGHT) / 2
                )

            for (i in 0 until 6) {
                mFaceList.add(
                    CubeFace(this, mRect).apply { mRotation = 0f }
                )
            }
        }
    }

    /**
     * Does nothing before the faces exist or when the index is unchanged; fontIdx is stored even
     * if the typeface lookup returns null, and replay restarts the current lyric.
     */
    fun setFontIdx(idx: Int, replay: Boolean) {
        if (!mInitFaceFlag) {
            return
        }
        if (idx != fontIdx) {
            fontIdx = idx
            val font = LyricFontManager.getTypeface(idx)
            font?.let {
                for (face in mFaceList) {
                    face.setFont(it)
                    mMeasurePaint.typeface = font
                }
                postInvalidate()
            }
            if (replay) lyricPostInvalidate()
        }
    }

    private fun setFontColor(color: Int) {
        for (face in mFaceList) {
            face.setColor(color)
        }
        postInvalidate()
    }

    fun setColorIdx(idx: Int) {
        Timber.v("setColorIdx $idx")
        // Index 2 gives white text, any other index black.
        setFontColor(if (idx == 2) Color.WHITE else Color.BLACK)
    }

    fun setShadow(on: Boolean) {
        for (face in mFaceList) {
            face.setShadow(on)
        }
    }

    // Cube rotation (x, y, z) and the index of the playing face for each play step
    private val mFaceRotations = arrayOf(
        floatArrayOf(-20f, 20f, 0f, 0f),
        floatArrayOf(-20f, 60f, 0f, 3f),
        floatArrayOf(-62f, 45f, 0f, 4f),
        floatArrayOf(63f, 46f, 0f, 5f),
        floatArrayOf(28f, -62f, 0f, 1f),
        floatArrayOf(202f, 36f, 0f, 2f),
        floatArrayOf(147f, -120f, 0f, 3f),
    )

    // Faces that are not drawn for each play step
    private val mFaceInvisible = arrayOf(
        intArrayOf(2, 1, 5),
        intArrayOf(2, 1, 5),
        intArrayOf(2, 1, 5),
        intArrayOf(2, 1, 4),
        intArrayOf(2, 3, 4),
        intArrayOf(0, 3, 5),
        intArrayOf(1, 2, 4)
    )

    /**
     * In-plane rotation given to the face that becomes active at each step, indexed like
     * mFaceRotations.
     */
    private val mFaceSelfRotation = arrayOf(
        0f, 0f, 0f,
        -90f, 0f, 180f, 180f
    )

    init {
        CubeFace.TEXT_SIZE = LyricCubeRotationSize.fontSize
        CubeFace.FACE_WIDTH = LyricCubeRotationSize.faceWidth
        CubeFace.FACE_HEIGHT = LyricCubeRotationSize.faceHeight
    }

    /**
     * Maps a step to its face through column 3; step 2 gives face 4.
     */
    private fun getFace(i: Int) = mFaceList[mFaceRotations[i][3].toInt()]

    private var fontIdx = -1

    val TAG = "LyricCubeRotationView"

    /**
     * Clears the stop flag and replays the last lyric on the current face.
     */
    fun lyricPostInvalidate() {
        Timber.v("lyricPostInvalidate")
        stop()
        mClearLyricFlag = false
        setLocalLyric(mLyric)
    }

    fun stop() {
        // Set before cancel so that setLocalLyric returns at once when it is reached from the
        // animator's end callback.
        mClearLyricFlag = true
        mAnimator.cancel()
        for (face in mFaceList) {
            face.reset()
        }
        postInvalidate()
    }

    private var mLyric = ""
    /**
     * With no faces yet it only stores the text. When the active face's play returns false, the
     * text is kept for the end callback and the cube targets the next step. Each delta is target
     * minus current, e.g. step 0 (-20, 20, 0) to step 1 (-20, 60, 0) gives dY 40.
     */
    private fun setLocalLyric(text: String) {
        if (mClearLyricFlag) return
        if (mFaceList.isEmpty()) { mLyric = text; return }
        mClearFlag = true
        mLyric = text
        if (!getFace(mPlayIndex).play(text)) {
            mText = text
            // Wraps around, so step 6 is followed by step 0.
            mPlayIndex = (mPlayIndex + 1) % mFaceRotations.size
            dXDegree = mFaceRotations[mPlayIndex][0] - mRotationX
            dYDegree = mFaceRotations[mPlayIndex][1] - mRotationY
            dZDegree = mFaceRotations[mPlayIndex][2] - mRotationZ
            getFace(mPlayIndex).apply {
                reset()
                mRotation = mFaceSelfRotation[mPlayIndex]
            }
            mAnimator.cancel()
            mAnimator.start()
        }
        mClearFlag = false
    }

    /**
     * Measures at the shared text size and breaks the text into lines no wider than a face, then
     * queues each line; LyricPreprocess delivers them later through sendLyric.
     */
    fun setLyric(text: String) {
        mClearLyricFlag = false
        mMeasurePaint.textSize = CubeFace.TEXT_SIZE
        LyricUtils.splitLyricToMultiline(text, CubeFace.FACE_WIDTH, true, mMeasurePaint).forEach { lyric ->
            mLyricPreprocess.addLyric(LyricUtils.arrToString(lyric))
        }
    }


    override fun sendLyric(lyric: String) {
        setLocalLyric(lyric)
    }


    /**
     * Each animation frame only requests a redraw; onDraw reads animatedValue itself.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        postInvalidate()
    }

    private var mCamera = Camera()
    private var mMatrix = Matrix()
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mClearFlag || mClearLyricFlag) return
        initFaces()
        val zoom = mRect.width()
        val centerX = width / 2f
        val centerY = height / 2f

        // Angle blended by animation progress, e.g. base Y 20, dY 40 and value 0.5 give 40.
        val rotX: Float = mRotationX + dXDegree * (mAnimator.animatedValue as Float)
        val rotY: Float = mRotationY + dYDegree * (mAnimator.animatedValue as Float)
        val rotZ: Float = mRotationZ + dZDegree * (mAnimator.animatedValue as Float)

        // The whole-cube rotation is applied once; each face then nests its own save/restore on
        // top of it.
        mCamera.save()
        mCamera.setLocation(OFFSET_X_LOCATION, OFFSET_Y_LOCATION, -10f)
        mCamera.rotate(rotX, rotY, rotZ)

        for (i in 0 until 6) {
            canvas.save()
            val drawingFace = mFaceList[i]
            mCamera.save()
            // Faces 0 to 3 sit around the Y axis at 0, 90, 180 and 270 degrees, and faces 4 and 5
            // are tilted ±90 about X.
            when (i) {
                4 -> {
                    mCamera.rotateX(90f)
                }

                5 -> {
                    mCamera.rotateX(-90f)
                }

                else -> {
                    mCamera.rotateY(i * 90f)
                }
            }
            // Pushes the face out to the cube surface: half the width plus TRANSLATE_FACE, e.g.
            // 150 + 12 = 162.
            mCamera.translate(0f, 0f, -(zoom / 2f + TRANSLATE_FACE))
            mCamera.getMatrix(mMatrix)
            mCamera.restore()
            // Moves the pivot of the camera transform from the canvas origin to the view center.
            mMatrix.preTranslate(-centerX, -centerY)
            mMatrix.postTranslate(centerX, centerY)
            canvas.concat(mMatrix)
            // Skips the faces this step hides, and flags only the active face to the draw call.
            if (i !in mFaceInvisible[mPlayIndex]) {
                drawingFace.draw(canvas, i == mFaceRotations[mPlayIndex][3].toInt())
            }
            canvas.restore()
        }
        mCamera.restore()
    }
}
