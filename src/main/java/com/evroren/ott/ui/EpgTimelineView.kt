package com.evroren.ott.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.evroren.ott.R
import com.evroren.ott.data.DEFAULT_ACCENT
import com.evroren.ott.data.EpgEntry

/** One channel's strip: programme blocks laid out across a time window, with a "now" line. */
class EpgTimelineView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val density = resources.displayMetrics.density
    private val gap = 2 * density             // inset between side-by-side block edges
    private val pad = 10 * density            // text inset/right margin inside a block
    private val radius = 6 * density          // rounded block corners

    // Programmes for this row; null while loading.
    var entries: List<EpgEntry>? = null; set(v) { field = v; invalidate() }
    var rowFocused = false; set(v) { field = v; invalidate() }   // only a focused row shows the selected block
    /** The window's left edge. */
    var windowStart: Long = 0L; set(v) { field = v; invalidate() }
    /**
     * Two hours: 2 × 3,600,000 = 7,200,000 ms.
     */
    var windowMs: Long = 2 * 3_600_000L
    /** Index of the selected entry, or -1 for none. */
    var selected: Int = -1; set(v) { field = v; invalidate() }
    /** Start times with a reminder set → a ⏰ prefix on that block's title. */
    var reminderStarts: Set<Long> = emptySet(); set(v) { field = v; invalidate() }
    /** Fill colour of the selected block. */
    var accent: Int = DEFAULT_ACCENT

    // Palette from the theme colours.
    private val surface = ContextCompat.getColor(ctx, R.color.surface)
    private val surfaceHi = ContextCompat.getColor(ctx, R.color.surface_hi)
    private val dim = ContextCompat.getColor(ctx, R.color.text_dim)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val nowLine = Paint().apply { color = Color.argb(170, 255, 255, 255); strokeWidth = 2 * density }
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
    }
    private val rect = RectF()

    private fun timeToX(t: Long): Float {
        // With a 2 h window, a time 30 min past windowStart gives frac 0.25, so x = 200 on an 800
        // px view. Clamping cuts programmes that overlap either edge.
        val frac = (t - windowStart).toFloat() / windowMs
        return (frac * width).coerceIn(0f, width.toFloat())
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val now = System.currentTimeMillis()
        val winEnd = windowStart + windowMs
        val es = entries
        if (es.isNullOrEmpty()) {   // no guide data (yet): show loading/empty, never invented programmes
            // The focused state is passed as "selected", so a focused row with no data still shows
            // the accent.
            block(c, 0f, width.toFloat(), if (es == null) "Loading…" else "No information", rowFocused, false)
        } else {
            var drew = false
            es.forEachIndexed { idx, e ->
                if (e.end <= windowStart || e.start >= winEnd) return@forEachIndexed   // outside the window
                val label = if (e.start in reminderStarts) "⏰ ${e.title}" else e.title
                block(c, timeToX(e.start), timeToX(e.end), label,
                    selected = rowFocused && idx == selected, isNow = e.start <= now && now < e.end)
                drew = true
            }
            // Entries exist, but none overlap the window.
            if (!drew) block(c, 0f, width.toFloat(), "No information", rowFocused, false)
        }
        // "now" line (only inside the window).
        if (windowStart <= now && now < winEnd) {
            val x = timeToX(now)
            c.drawLine(x, 0f, x, height.toFloat(), nowLine)
        }
    }

    private fun block(c: Canvas, x0: Float, x1: Float, label: String, selected: Boolean, isNow: Boolean) {
        // Each edge is inset by gap, leaving 2 × gap between neighbouring blocks.
        rect.set(x0 + gap, gap, x1 - gap, height.toFloat() - gap)
        // Slivers from programmes clipped at the window edge are skipped.
        if (rect.width() < 2f) return
        // Selected → accent, airing now → raised surface, otherwise plain surface.
        fill.color = when {
            selected -> accent
            isNow -> surfaceHi
            else -> surface
        }
        c.drawRoundRect(rect, radius, radius, fill)
        val avail = rect.width() - 2 * pad
        // Text needs a block at least 28 + 2 × 10 + 2 × 2 = 52 dp wide.
        if (avail < 28 * density) return   // too narrow for text
        text.color = if (selected || isNow) Color.WHITE else dim
        text.isFakeBoldText = selected
        val shown = TextUtils.ellipsize(label, text, avail, TextUtils.TruncateAt.END).toString()
        // Centres the glyphs vertically: with ascent −12 and descent 3, the baseline sits 4.5 px
        // below centerY.
        val baseline = rect.centerY() - (text.descent() + text.ascent()) / 2f
        c.drawText(shown, rect.left + pad, baseline, text)
    }
}
