/*
 * Reads a start colour, end colour and angle from XML attributes at construction, then paints the
 * text through a two-colour linear gradient. The shader is rebuilt when the view gets a nonzero
 * width. It runs from the top-left corner along the angle for the length of the view's diagonal,
 * and is set on the text paint so every glyph draws through it.
 */
package com.ralroza.lyricmusic.view.clock.fixed

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.ralroza.lyricmusic.R
import kotlin.math.cos
import kotlin.math.sin

class GradientTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    
    /**
     * Always exactly two entries, start then end, filled by initialize before any size change can
     * read it.
     */
    private lateinit var colors: IntArray
    private var gradientAngle: Float = 0f
    
    init {
        initialize(attrs)
    }
    
    fun initialize(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView)
        
        val startColor = a.getColor(R.styleable.GradientTextView_gradientStartColor, Color.WHITE)
        val endColor = a.getColor(R.styleable.GradientTextView_gradientEndColor, Color.BLACK)
        // Degrees, default 0, which runs the gradient left to right; 90 runs it top to bottom.
        gradientAngle = a.getFloat(R.styleable.GradientTextView_gradientAngle, 0f)
        
        colors = intArrayOf(startColor, endColor)
        
        // The typed array must be recycled only after all attributes have been read from it.
        a.recycle()
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0) {
            updateShader()
        }
    }
    
    private fun updateShader() {
        if (width == 0) return
        
        // 将角度转换为弧度
        val angle = Math.toRadians(gradientAngle.toDouble())
        
        // 计算渐变方向的起点和终点
        val width = width.toFloat()
        val height = height.toFloat()
        // The diagonal is used as the gradient length. For a 300 by 400 view, the radius is 500,
        // so at 90 degrees the end point is (0, 500). The bottom edge at 400 then sits at 80% of
        // the way to the end colour.
        val radius = Math.hypot(width.toDouble(), height.toDouble())
        
        val startX = 0f
        val startY = 0f
        val endX = (radius * cos(angle)).toFloat()
        val endY = (radius * sin(angle)).toFloat()
        
        // 创建线性渐变
        val gradient = LinearGradient(
            startX, startY, endX, endY,
            colors,
            null,
            Shader.TileMode.CLAMP
        )
        
        // CLAMP holds the end colour past the end point. invalidate redraws the text with the new
        // shader.
        paint.shader = gradient
        invalidate()
    }
}
