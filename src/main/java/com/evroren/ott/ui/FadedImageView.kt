package com.evroren.ott.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that fades to transparent on the left and bottom, but stays opaque on the
 * top-right. Used to let the portrait poster blend into the backdrop while keeping the
 * poster visible top-centre–right.
 */
class FadedImageView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : AppCompatImageView(ctx, attrs) {

    private val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps the layer's pixels but multiplies their alpha by the mask's alpha, so the
        // mask erases parts of the image and never paints over it.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    // Mask alpha: 0 = fully transparent (hidden), 1 = fully opaque (visible).
    // Position (as a fraction of the left fade) where the mask reaches half opacity.
    private val RIGHT_PIN = 0.45f

    // Fraction of the width to fade on the left edge (1.0 = full width, 0.55 = ends at 55%).
    // Lower values = fade ends sooner = more of the poster shows through on the left.
    var fadeLeft  = 0.55f
    /**
     * Fraction of the height faded at the bottom. With h = 1000 and 0.45, the fade starts at y =
     * 550 and ends fully transparent at y = 1000.
     */
    var fadeBottom = 0.45f

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // With zero size, the layer and gradients would have empty bounds, so nothing is drawn.
        if (w <= 0f || h <= 0f) return

        // Push a full-size offscreen layer
        val save = canvas.saveLayer(0f, 0f, w, h, null)

        // 1. Draw ImageView content into the layer
        super.onDraw(canvas)

        // 2. Apply left-edge fade: transparent at x=0, fading in to opaque at fadeLeft*w
        if (fadeLeft > 0f) {
            // Example with w = 1000 and fadeLeft 0.55: transparent at x = 0, half alpha at x =
            // 247.5 (0.45 × 550), opaque from x = 550. CLAMP keeps everything to the right opaque,
            // so the full-width rect leaves it untouched.
            mask.shader = LinearGradient(
                0f, 0f, w * fadeLeft, 0f,
                intArrayOf(Color.TRANSPARENT, 0x80000000.toInt(), Color.BLACK),
                floatArrayOf(0f, RIGHT_PIN, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, 0f, w, h, mask)
        }

        // 3. Apply bottom-edge fade: opaque above the last fadeBottom of the height, transparent at bottom
        if (fadeBottom > 0f) {
            mask.shader = LinearGradient(
                0f, h * (1f - fadeBottom), 0f, h,
                intArrayOf(Color.BLACK, Color.TRANSPARENT), null,
                Shader.TileMode.CLAMP
            )
            // The two masks multiply, so the bottom-left corner is faded by both.
            canvas.drawRect(0f, 0f, w, h, mask)
        }

        // Compositing the layer here confines DST_IN to the image. Without saveLayer, the mask
        // would also erase whatever was drawn beneath the view.
        canvas.restoreToCount(save)
    }
}
