package com.evroren.ott.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.evroren.ott.R
import com.evroren.ott.data.DEFAULT_ACCENT
import java.text.DateFormat
import java.util.Date

/**
 * Time ruler for the EPG grid:
 *  - a tick and a time label each half hour inside the window
 *  - a thin rule along the bottom spanning the whole width
 *  - a dot near the bottom marking the current time, when it is inside the window
 */
class TimeRulerView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * Assigning a new start redraws the ruler.
     */
    var windowStart: Long = 0
        set(v) { field = v; invalidate() }
    /**
     * Divisor for every x position, so keep it positive. The default is 2 h = 7,200,000 ms, so on
     * a 960 px view a point 30 min in lands at 240 px.
     */
    var windowMs: Long = 2 * 3600L * 1000
    var accent: Int = DEFAULT_ACCENT

    private val density = resources.displayMetrics.density
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(ctx)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, R.color.text_dim)
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics
        )
    }
    private val line = Paint().apply {
        color = ContextCompat.getColor(ctx, R.color.surface_hi)
        strokeWidth = density
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val windowPx = width.toFloat()
        val labelY = height * 0.55f
        val end = windowStart + windowMs

        // One tick and label per half hour; the tick is kept inside the view and the last label is right-aligned.
        var t = floorToHalfHour(windowStart)
        // Inclusive of end, so a label is drawn at the right edge when end falls exactly on a half
        // hour.
        while (t <= end) {
            // The floored start can lie before windowStart; that tick would fall left of the view,
            // so it is skipped.
            if (t >= windowStart) {
                val x = ((t - windowStart).toFloat() / windowMs) * windowPx
                val label = timeFormat.format(Date(t))
                // At t == end, x equals the width and a one-density-wide stroke would be clipped;
                // the clamp pulls it back inside.
                canvas.drawLine(
                    x.coerceAtMost(windowPx - density), height * 0.7f,
                    x.coerceAtMost(windowPx - density), height.toFloat(), line
                )
                // A label at the right edge would run off the view, so it is right-aligned with a
                // 4 dp margin. Other labels start 6 dp right of their tick.
                val drawX = if (t == end) windowPx - text.measureText(label) - 4 * density else x + 6 * density
                canvas.drawText(label, drawX, labelY, text)
            }
            // 30 min = 1,800,000 ms.
            t += HALF_HOUR
        }

        // Full-width rule along the bottom.
        canvas.drawLine(0f, height - density, windowPx, height - density, line)

        // Dot marking the current time.
        val now = System.currentTimeMillis()
        // Half-open range: at now == end no dot is drawn.
        if (now in windowStart until end) {
            dot.color = Ui.lighten(accent, 0.4f)
            val x = ((now - windowStart).toFloat() / windowMs) * windowPx
            canvas.drawCircle(x, height - 3 * density, 4 * density, dot)
        }
    }

}
