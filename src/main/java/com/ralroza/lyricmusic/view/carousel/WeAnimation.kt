/*
 * Runs a slideshow: it cycles a list of image files through the first child ImageView of a
 * WeAnimationLayout, and for each frame it clips or transforms a Canvas to draw the chosen
 * transition. play() posts a message to a main-looper Handler. The callback shows the next image,
 * moving the old drawable to the layout background, and reposts itself every animationDuration ms
 * until stop(). handleCanvas(canvas, rate) picks one routine by animationType; each routine reads
 * w, h and rate (used as 0-to-1 progress) and ends with canvas.save(). Dissolve, RandomLine and
 * the radii build state from w and h on first use, and nothing in this class clears it, so w and h
 * must be set before the first frame.
 */
package com.ralroza.lyricmusic.view.carousel

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.ralroza.lyricmusic.R
import java.util.Random
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt
import timber.log.Timber
import utils.MyViewUtil

/*
幻灯片-轮播动画
 */
open class WeAnimation {
    //核心成员:

    var view: WeAnimationLayout //WeAnimation所在的View
    /**
     * When true, most effects clip out the growing shape instead of clipping to it. Cross and
     * Separate swap that mapping, and the sliding and Trans effects translate by the full width or
     * height.
     */
    var exitAnimation: Boolean // 是否是退出动画, 或者, 就是擦除动画.
    /**
     * Only stored and logged here; the one-argument constructor defaults it to 500.
     */
    var totalPaintTime: Long //总动画时长

    private val random: Random = Random()
    val imagePaths = ArrayList<String>()    //文件地址
    /**
     * Starts at -1 so the first startAnimation wraps to index 0.
     */
    private var imagesIndex = -1            //图片下标
    private val imageView: ImageView        //用来显示图片的image


    //Animation
    var animationType: WeAnimationType = WeAnimationType.Blinds
    /**
     * Delay in milliseconds between image changes, used when the callback reposts its message.
     */
    var animationDuration = HANDLER_DEFAULT_DELAY


    /**
     * All constructors chain to the three-argument one, so every instance runs its cast and its
     * log line.
     */
    constructor(view: WeAnimationLayout) : this(view, 500)
    constructor(view: WeAnimationLayout, totalPaintTime: Long) : this(
        view,
        totalPaintTime,
        false
    )

    constructor(view: WeAnimationLayout, totalPaintTime: Long, exitAnimation: Boolean) {
        this.view = view
        this.totalPaintTime = totalPaintTime
        this.exitAnimation = exitAnimation
        // The layout's first child must already exist and be an ImageView, or this cast throws;
        // the log line below also reads the layout's layoutParams, so they must be set first.
        imageView = view.getChildAt(0) as ImageView
        Timber.d("constructor -> $totalPaintTime, $exitAnimation, ${view.layoutParams.width}, ${view.layoutParams.height}");
    }


    enum class WeAnimationType {
        None, // 无动画效果
        Alpha, // 渐显渐隐
        LifeSliding, // 向左滑动
        RightSliding, //向右滑动
        TopSliding, //向上滑动
        BottomSliding, //向下滑动
        Blinds, // 百叶窗效果
        Box, // 箱子自中心展开
        Chessboard, //棋盘(网格)
        Circle, //水波
        Cross, //十字展开
        Diamond, //菱形展开
        Dissolve, //溶解
        Erase, //擦除
        RandomLine, // 随机线条
        Separate, //分割展开
        Stair, //阶梯
        Trans, //翻转追逐式
        Wheel, //轮子
        Wheel2, //轮子2
    }


    private var cellWidth = 0f
    private var cellHeight = 0f
    /**
     * Dissolve grid size, rowNum * colNum = 20 * 30 = 600 cells.
     */
    private var total = 0
    /**
     * Holds cell indices; the last total - dissolveRestNum entries are cells already revealed, and
     * the front holds the ones still hidden.
     */
    private var cells: IntArray? = null
    private var dissolveRestNum = 0
    private var rowNum = 20.0f //dissolve
    private var colNum = 30.0f //dissolve
    private var restNumLine = 0
    /**
     * Holds pixel-row y values; entries from restNumLine onward are rows already drawn.
     */
    private var randomLines: IntArray? = null //存储剩余线的Y坐标

    /**
     * Zero means not yet computed; Circle, Wheel and Wheel2 fill their radius on first use and
     * keep it after that.
     */
    private var radiusCircle = 0f //半径, 应该是宽高(的一半),对角线.
    private var rwStair = 0f
    private var radiusWheel = 0f
    private var radiusWheel2 = 0f
    /**
     * Drawing width and height, read on every frame; the caller must assign them, since nothing
     * here does.
     */
    var w = 0f
    var h = 0f

    /**
     * Set by stop() so a callback already running does not post the next message.
     */
    private var mStopMessage = false

    /**
     * One message chain drives the slideshow: each delivery shows the next image and schedules the
     * next delivery after animationDuration.
     */
    private var mCallback = Handler.Callback {
        // 得到下一张
        startAnimation()
        //使用Handler不断的刷新图片显示
        if (!mStopMessage) {
            mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_WHAT, animationDuration)
        }
        true
    }

    /**
     * Bound to the main looper, so startAnimation touches the views on the UI thread.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper(), mCallback)


    companion object {
        const val HANDLER_MESSAGE_WHAT = 10000
        const val HANDLER_DEFAULT_DELAY = 5000L
        const val TAG = "WS-WeAnimation"
    }

    /**
     * Advances the index with wrap-around; with 3 paths the index goes -1→0→1→2→0. The current
     * drawable becomes the layout background before the child gets the new bitmap, so the layout
     * keeps the previous image. A load that throws falls back to bg_static5. With an empty list
     * nothing changes.
     */
    private fun startAnimation() {
        Timber.v("startAnimation")
        if (imagePaths.size > 0) {
            var i = (imagesIndex + 1) % imagePaths.size
            view.background = imageView.drawable
            try {
                imageView.setImageBitmap(MyViewUtil.openImage(imagePaths[i]))
            } catch (e: Exception) {
                imageView.setImageResource(R.drawable.bg_static5)
            }
            Timber.v("-> play${animationDuration}")
            view.alpha = 1f
            imagesIndex = i
        }
    }

    /**
     * Pending messages are removed first so repeated play() calls keep a single chain; the first
     * change happens at once, not after a delay.
     */
    fun play() {
        Timber.d("-> play")
        mStopMessage = false
        mHandler.removeMessages(HANDLER_MESSAGE_WHAT)
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_WHAT)
    }

    /**
     * imagesIndex is not reset, so a later play() continues from the next image.
     */
    fun stop() {
        mStopMessage = true
        imageView?.setImageResource(R.drawable.background_img_tm)
        mHandler.removeMessages(HANDLER_MESSAGE_WHAT)
    }


    /**
     * A null canvas is accepted; every routine guards it. Each routine leaves at least one extra
     * save on the canvas stack.
     */
    open fun handleCanvas(canvas: Canvas?, rate: Float) {
        when (animationType) {
            WeAnimationType.None -> handleCanvasNone(canvas, rate)
            WeAnimationType.Alpha -> handleCanvasAlpha(canvas, rate)
            WeAnimationType.LifeSliding -> handleCanvasLeftSliding(canvas, rate)
            WeAnimationType.RightSliding -> handleCanvasRightSliding(canvas, rate)
            WeAnimationType.TopSliding -> handleCanvasTopSliding(canvas, rate)
            WeAnimationType.BottomSliding -> handleCanvasBottomSliding(canvas, rate)
            WeAnimationType.Blinds -> handleCanvasBlinds(canvas, rate)
            WeAnimationType.Box -> handleCanvasBox(canvas, rate)
            WeAnimationType.Chessboard -> handleCanvasChessboard(canvas, rate)
            WeAnimationType.Circle -> handleCanvasCircle(canvas, rate)
            WeAnimationType.Cross -> handleCanvasCross(canvas, rate)
            WeAnimationType.Diamond -> handleCanvasDiamond(canvas, rate)
            WeAnimationType.Dissolve -> handleCanvasDissolve(canvas, rate)
            WeAnimationType.Erase -> handleCanvasErase(canvas, rate)
            WeAnimationType.RandomLine -> handleCanvasRandomLine(canvas, rate)
            WeAnimationType.Separate -> handleCanvasSeparate(canvas, rate)
            WeAnimationType.Stair -> handleCanvasStair(canvas, rate)
            WeAnimationType.Trans -> handleCanvasTrans(canvas, rate)
            WeAnimationType.Wheel -> handleCanvasWheel(canvas, rate)
            WeAnimationType.Wheel2 -> handleCanvasWheel2(canvas, rate)
            else -> {}
        }
    }

    private val rectNone = RectF()

    private fun handleCanvasNone(canvas: Canvas?, rate: Float) {
        rectNone.left = 0f
        rectNone.right = w
        rectNone.top = 0f
        rectNone.bottom = h
        // No clipping: a full-opacity layer over the whole area, so the frame is unchanged
        // whatever the rate.
        canvas?.saveLayerAlpha(rectNone, 255)
        canvas?.save()
    }

    private val rectAlpha = RectF()

    private fun handleCanvasAlpha(canvas: Canvas?, rate: Float) {
        rectAlpha.left = 0f
        rectAlpha.right = w
        rectAlpha.top = 0f
        rectAlpha.bottom = h

        // Layer opacity follows rate; rate 0.5 gives (0.5*255).toInt() = 127.
        canvas?.saveLayerAlpha(rectAlpha, (rate * 255).toInt())
        canvas?.save()
    }


    private val linesBlinds = 6
    private val pathBlinds = Path()

    /**
     * Six horizontal bands, each h/6 tall, fill downward from their own top. With h = 600 and rate
     * 0.5, band 2 spans y 200 to 250.
     */
    private fun handleCanvasBlinds(canvas: Canvas?, rate: Float) {
        pathBlinds.reset()
        for (i in 0 until linesBlinds) {
            var y = h / linesBlinds * i
            pathBlinds.addRect(
                0f,
                y,
                w,
                y + h / linesBlinds * rate,
                Path.Direction.CW
            )
        }

        if (canvas != null) {
            if (exitAnimation) {
                // clipOutPath exists from API 26; older levels get the same difference clip
                // through Region.Op.DIFFERENCE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathBlinds)
                } else {
                    canvas.clipPath(pathBlinds, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathBlinds)
            }
            canvas.save()
        }
    }


    /**
     * A centred rectangle scaled by rate; with w = 800 and rate 0.5, l = 200 and r = 600.
     */
    private fun handleCanvasBox(canvas: Canvas?, rate: Float) {
        val l = w / 2 - w * rate / 2
        val r = w / 2 + w * rate / 2
        val t = h / 2 - h * rate / 2
        val b = h / 2 + h * rate / 2

        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutRect(l, t, r, b)
                } else {
                    canvas.clipRect(l, t, r, b, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipRect(l, t, r, b)
            }
            canvas.save()
        }
    }

    private val rowNumChessboard = 10
    private val colNumChessboard = 7
    private val pathChessboard = Path()

    /**
     * Cells are w/7 wide and h/10 tall, and each fills from its left edge by rate. Odd rows shift
     * left by half a cell, so with w = 700 they start at x = -50, giving the staggered board.
     */
    private fun handleCanvasChessboard(canvas: Canvas?, rate: Float) {
        pathChessboard.reset()
        for (i in 0 until rowNumChessboard) {
            val x = if (i % 2 == 0) 0f else (-(w / colNumChessboard) / 2).toFloat()
            for (j in 0 until rowNumChessboard) {
                var y = h / rowNumChessboard * i
                pathChessboard.addRect(
                    (x + j * w / colNumChessboard),
                    y,
                    (x + j * w / colNumChessboard + w / colNumChessboard * rate),
                    y + h / rowNumChessboard,
                    Path.Direction.CW
                )
            }
        }
        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathChessboard)
                } else {
                    canvas.clipPath(pathChessboard, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathChessboard)
            }
            canvas.save()
        }
    }


    private val pathCircle = Path()

    /**
     * The radius is half the diagonal, so at rate 1 the circle reaches the corners; w = 800 and h
     * = 600 give sqrt(400² + 300²) = 500.
     */
    private fun handleCanvasCircle(canvas: Canvas?, rate: Float) {
        if (radiusCircle == 0.0f) {
            radiusCircle =
                sqrt(
                    (((w + 0.0) / 2).pow(2.0) + ((h + 0.0) / 2).pow(2.0))
                ).toFloat()
        }
        pathCircle.reset()
        pathCircle.addCircle(w / 2, h / 2, radiusCircle * rate, Path.Direction.CCW)

        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathCircle)
                } else {
                    canvas.clipPath(pathCircle, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathCircle)
            }
            canvas.save()
        }
    }

    private val pathCross = Path()

    /**
     * Four corner rectangles shrink as rate grows. Outside exit mode they are clipped out, so a
     * cross opens from the centre. With w = 800 and rate 0.5, the left corners end at x = 200.
     */
    private fun handleCanvasCross(canvas: Canvas?, rate: Float) {
        pathCross.reset()
        pathCross.addRect(0f, 0f, w / 2 - w * rate / 2, h / 2 - h * rate / 2, Path.Direction.CW)
        pathCross.addRect(
            w / 2 + w * rate / 2,
            0f,
            w.toFloat(),
            h / 2 - h * rate / 2,
            Path.Direction.CW
        )
        pathCross.addRect(0f, h / 2 + h * rate / 2, w / 2 - w * rate / 2, h.toFloat(), Path.Direction.CW)
        pathCross.addRect(
            w / 2 + w * rate / 2,
            h / 2 + h * rate / 2,
            w.toFloat(),
            h.toFloat(),
            Path.Direction.CW
        )
        if (canvas != null) {
            if (exitAnimation) {
                canvas.clipPath(pathCross)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathCross)
                } else {
                    canvas.clipPath(pathCross, Region.Op.DIFFERENCE)
                }
            }
            canvas.save()
        }
    }

    private val pathDiamond = Path()

    /**
     * Vertices lie w*rate and h*rate from the centre. They reach the edge midpoints at rate 0.5
     * and cover the corners only at rate 1, since a corner needs 1/(2rate) + 1/(2rate) ≤ 1.
     */
    private fun handleCanvasDiamond(canvas: Canvas?, rate: Float) {
        pathDiamond.reset()
        pathDiamond.moveTo(w / 2, h / 2 - h * rate)
        pathDiamond.lineTo(w / 2 + w * rate, h / 2)
        pathDiamond.lineTo(w / 2, h / 2 + h * rate)
        pathDiamond.lineTo(w / 2 - w * rate, h / 2)
        pathDiamond.lineTo(w / 2, h / 2 - h * rate)
        pathDiamond.close()
        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathDiamond)
                } else {
                    canvas.clipPath(pathDiamond, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathDiamond)
            }
            canvas.save()
        }
    }

    private val path = Path()

    /**
     * The grid is built once and then shuffled in place: each frame picks newly revealed cells at
     * random from the hidden front and swaps them to the tail. The path then also re-adds every
     * earlier revealed cell, so the clip grows.
     */
    private fun handleCanvasDissolve(canvas: Canvas?, rate: Float) {

        if (cells == null) {
            total = (rowNum * colNum).toInt()
            cells = IntArray(total)
            dissolveRestNum = total
            // ceil makes the grid cover the full size even when w or h is not a multiple of the
            // grid.
            cellHeight = (ceil(((h + 0.0) / rowNum)).toFloat())
            cellWidth = (ceil((w + 0.0) / colNum)).toFloat()
            for (i in 0 until total) {
                cells!![i] = i
            }
        }
        path.reset()
        // The number of new cells this frame is the target total*rate minus those already
        // revealed. With 600 cells, rate 0.25 first gives 150, then rate 0.3 gives 30 more. This
        // assumes rate does not fall between calls.
        val currentNum = (total * rate - (total - dissolveRestNum)).toInt()

        for (i in 0 until currentNum) {
            val index = random.nextInt(dissolveRestNum - i)

            val x = (cells!![index] % colNum.toInt()) * cellWidth
            val y = (cells!![index] / colNum.toInt()) * cellHeight - 1

            path.addRect(x, y, x + cellWidth, y + cellHeight, Path.Direction.CW)

            val temp = cells!![index]
            cells!![index] = cells!![dissolveRestNum - i - 1]
            cells!![dissolveRestNum - i - 1] = temp
        }

        // Uses dissolveRestNum from before this frame, so it adds only cells revealed on earlier
        // frames; this frame's cells were added in the loop above.
        for (j in 0 until total - dissolveRestNum) {
            val x1 = (cells!![total - 1 - j] % colNum.toInt()) * cellWidth
            val y1 = (cells!![total - 1 - j] / colNum.toInt()) * cellHeight - 1
            path.addRect(x1, y1, x1 + cellWidth, y1 + cellHeight, Path.Direction.CW)
        }

        this.dissolveRestNum -= currentNum
        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(path)
                } else {
                    canvas.clipPath(path, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(path)
            }
            canvas.save()
        }
    }


    /**
     * A band grows upward from the bottom; with h = 600 and rate 0.25, top = 450. Here the
     * Region.Op.DIFFERENCE clip is used at every API level.
     */
    private fun handleCanvasErase(canvas: Canvas?, rate: Float) {
        val top = h - rate * h

        if (exitAnimation) {
            canvas?.clipRect(0f, top, w, h, Region.Op.DIFFERENCE)
        } else {
            canvas?.clipRect(0f, top, w, h)
        }
        canvas?.save()
    }


    private val pathRandomLine = Path()

    /**
     * Works like Dissolve but with one-pixel-high rows. The array has h.toInt() entries and only
     * rows 0 to h-2 are shuffled. Each frame adds (h-1)*rate minus the rows already drawn, and the
     * second loop re-adds earlier rows read back from index h-2 downward.
     */
    private fun handleCanvasRandomLine(canvas: Canvas?, rate: Float) {
        if (randomLines == null) {
            randomLines = IntArray(h.toInt())
            restNumLine = randomLines!!.size - 1
            for (k in 0 until restNumLine) {
                randomLines!![k] = k
            }
        }
        pathRandomLine.reset()
        val currentNum = ((h - 1) * rate - (h - 1 - restNumLine)).toInt()
        for (m in 0 until currentNum) {
            val index = random.nextInt(restNumLine - m)
            pathRandomLine.addRect(
                0f,
                randomLines!![index].toFloat(),
                w,
                randomLines!![index] + 1f,
                Path.Direction.CW
            )

            val temp = randomLines!![index]
            randomLines!![index] = randomLines!![restNumLine - m - 1]
            randomLines!![restNumLine - 1 - m] = temp
        }

        for (x in 0 until (h - 1).toInt() - restNumLine) {
            pathRandomLine.addRect(
                0f,
                randomLines!![h.toInt() - 2 - x].toFloat(),
                w,
                randomLines!![h.toInt() - 2 - x] + 1f,
                Path.Direction.CW
            )
        }
        restNumLine -= currentNum
        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathRandomLine)
                } else {
                    canvas.clipPath(pathRandomLine, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathRandomLine)
            }
            canvas.save()
        }
    }


    private val pathSeparate = Path()

    /**
     * Two side rectangles lie outside a centre strip w*rate wide. Outside exit mode they are
     * clipped out, so a vertical gap opens; w = 800 and rate 0.5 leave x 200 to 600 visible.
     */
    private fun handleCanvasSeparate(canvas: Canvas?, rate: Float) {
        pathSeparate.reset()
        pathSeparate.addRect(w / 2 + w * rate / 2, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
        pathSeparate.addRect(0f, 0f, w / 2 - w * rate / 2, h.toFloat(), Path.Direction.CW)
        if (canvas != null) {
            if (exitAnimation) {
                canvas.clipPath(pathSeparate)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathSeparate)
                } else {
                    canvas.clipPath(pathSeparate, Region.Op.DIFFERENCE)
                }
            }
            canvas.save()
        }
    }

    private val linesStair = 10 //stair
    private val pathStair = Path()

    /**
     * Ten rows; row y starts y*w/10 further right, and rwStair = 2w so every row goes from fully
     * hidden at rate 0 to full at rate 1. With w = 1000 and rate 0.5, row 0 starts at 0 and row 3
     * at 300, which gives the stairs; clamping keeps each left edge within 0..w.
     */
    private fun handleCanvasStair(canvas: Canvas?, rate: Float) {
        pathStair.reset()
        val foo = w / (linesStair * 1)
        rwStair = w + linesStair * foo
        for (y in 0 until linesStair) {
            var top = h * y / linesStair
            var left = w - rwStair * rate + y * foo
            if (left >= w) left = w.toFloat()
            if (left <= 0) left = 0f
            pathStair.addRect(left, top, w, top + h / linesStair, Path.Direction.CW)
        }
        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathStair)
                } else {
                    canvas.clipPath(pathStair, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathStair)
            }

            canvas.save()
        }
    }

    private val rectTrans = RectF()
    //trans
    private fun handleCanvasTrans(canvas: Canvas?, rate: Float) {
        // On entry the image scales from 0.3 to 1 about the right-middle point, fades in through a
        // layer and slides from 3w/4 to 0. With w = 800 and rate 0, the layer starts at x = 600.
        // On exit the canvas only shifts right by w*rate.
        if (canvas != null) {
            if (exitAnimation) {
                canvas.translate(w * rate, 0f)
            } else {
                rectTrans.left = 3 * w / 4 * (1 - rate)
                rectTrans.right = w
                rectTrans.top = 0f
                rectTrans.bottom = h
                canvas.scale(0.3f + 0.7f * rate, 0.3f + 0.7f * rate, w, h / 2)
                canvas.saveLayerAlpha(rectTrans, (255 * rate).toInt())
                canvas.translate(3 * w / 4 * (1 - rate), 0f)
            }

            canvas.save()
        }
    }

    private val pathWheel = Path()
    private val rectWheel = RectF()
    //wheel
    private fun handleCanvasWheel(canvas: Canvas?, rate: Float) {
        // A pie slice from 12 o'clock (270°) sweeps clockwise by 360*rate, so rate 0.25 reaches 3
        // o'clock. The half-diagonal radius lets the full sweep cover the corners.
        pathWheel.reset()
        if (radiusWheel == 0.0f) {
            radiusWheel = sqrt(
                (((w + 0.0) / 2).pow(2.0) + ((h + 0.0) / 2).pow(2.0))
            ).toFloat()
        }
        rectWheel.left = w / 2 - radiusWheel
        rectWheel.right = w / 2 + radiusWheel
        rectWheel.top = h / 2 - radiusWheel
        rectWheel.bottom = h / 2 + radiusWheel
        pathWheel.addArc(rectWheel, 270f, 360 * rate)
        pathWheel.lineTo(w / 2, h / 2)
        pathWheel.close()

        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathWheel)
                } else {
                    canvas.clipPath(pathWheel, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathWheel)
            }
            canvas.save()
        }
    }


    private val pathWheel2 = Path()
    private val rectWheel2 = RectF()
    //wheel2
    private fun handleCanvasWheel2(canvas: Canvas?, rate: Float) {
        // The start angle moves back by 180*rate while the sweep is 360*rate, so the slice grows
        // evenly both ways from 12 o'clock. Rate 0.5 starts at 180° and sweeps 180°, covering the
        // upper half.
        pathWheel2.reset()
        if (radiusWheel2 == 0.0f) { //radiusWheel2计算
            radiusWheel2 = sqrt(
                (((w + 0.0) / 2).pow(2.0) + ((h + 0.0) / 2).pow(2.0))
            ).toFloat()
        }
        rectWheel2.left = w / 2 - radiusWheel2
        rectWheel2.right = w / 2 + radiusWheel2
        rectWheel2.top = h / 2 - radiusWheel2
        rectWheel2.bottom = h / 2 + radiusWheel2
        pathWheel2.addArc(rectWheel2, 270 - 180 * rate, 360 * rate)
        pathWheel2.lineTo(w / 2, h / 2)
        pathWheel2.close()

        if (canvas != null) {
            if (exitAnimation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(pathWheel2)
                } else {
                    canvas.clipPath(pathWheel2, Region.Op.DIFFERENCE)
                }
            } else {
                canvas.clipPath(pathWheel2)
            }

            canvas.save()
        }
    }

    //滑动
    private fun handleCanvasLeftSliding(canvas: Canvas?, rate: Float) {
        // On entry the image starts 3w/4 to the right and moves left to 0; on exit it moves right
        // by w*rate.
        if (canvas != null) {
            if (exitAnimation) {
                canvas.translate(w * (rate), 0f)
            } else {
                canvas.translate(3 * w / 4 * (1 - rate), 0f)
            }
            canvas.save()
        }
    }

    /**
     * On entry it starts 3w/4 to the left and moves right to 0; exit matches LeftSliding.
     */
    private fun handleCanvasRightSliding(canvas: Canvas?, rate: Float) {
        if (canvas != null) {
            if (exitAnimation) {
                canvas.translate(w * (rate), 0f)
            } else {
                canvas.translate(3 * w / 4 * (rate - 1f), 0f)
            }
            canvas.save()
        }
    }

    /**
     * On entry it starts 3h/4 below and moves up to 0; on exit it moves down by h*rate.
     */
    private fun handleCanvasTopSliding(canvas: Canvas?, rate: Float) {
        //滑动
        if (canvas != null) {
            if (exitAnimation) {
                canvas.translate(0f, h * (rate))
            } else {
                canvas.translate(0f, 3 * h / 4 * (1 - rate))
            }
            canvas.save()
        }
    }

    /**
     * On entry it starts 3h/4 above and moves down to 0; exit matches TopSliding.
     */
    private fun handleCanvasBottomSliding(canvas: Canvas?, rate: Float) {
        //滑动
        if (canvas != null) {
            if (exitAnimation) {
                canvas.translate(0f, h * (rate))
            } else {
                canvas.translate(0f, 3 * h / 4 * (rate - 1))
            }
            canvas.save()
        }
    }
}
