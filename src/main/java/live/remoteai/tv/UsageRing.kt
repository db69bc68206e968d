/*
 * Draws a circular progress ring: a faint full-circle track with a round-capped arc over it,
 * starting at twelve o'clock and sweeping clockwise by fraction times 360 degrees. Setting
 * fraction or color triggers a redraw.
 */
package live.remoteai.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min

class UsageRing(context: Context) : View(context) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(56, 255, 255, 255)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val box = RectF()
    var fraction: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var color: Int = BrandTone.GREEN.color
        set(v) { field = v; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        val stroke = size * 0.13f
        track.strokeWidth = stroke; arc.strokeWidth = stroke; arc.color = color
        // The padding includes half the stroke, so the stroke stays inside the view. For a 200×100
        // view, size is 100, stroke is 13 and pad is 14.5, so the box spans x 64.5–135.5 and y
        // 14.5–85.5.
        val pad = size * 0.08f + stroke / 2f
        box.set(pad + (width - size) / 2f, pad + (height - size) / 2f,
            width - pad - (width - size) / 2f, height - pad - (height - size) / 2f)
        canvas.drawOval(box, track)
        // The sweep never drops below 4 degrees, so a fraction of 0 still shows a dot, while 0.25
        // sweeps 90 degrees.
        canvas.drawArc(box, -90f, max(4f, 360f * fraction), false, arc)
    }
}
