/*
 * Paints an animated backdrop: a fixed diagonal linear gradient fills the view, then four
 * translucent radial glows are drawn over it, each moved, stretched, rotated and faded by sine
 * waves of the time since the view was created. The shaders are built in onSizeChanged and reused
 * on every frame. onDraw only repositions them through per-glow matrices and then schedules its
 * own next frame while the view is shown, with a longer delay on low-RAM devices. The visibility
 * callbacks restart that loop, because onDraw stops posting once the view is hidden.
 */
package live.remoteai.tv

import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

class TvEnergyBackground(context: Context) : View(context) {
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    /**
     * One matrix per glow, reset and refilled on each frame so onDraw allocates nothing for
     * positioning.
     */
    private val transforms = Array(4) { Matrix() }
    /**
     * Entries stay null until the first non-empty size arrives; drawGlow skips a null entry, so
     * nothing glows before layout.
     */
    private val glows = arrayOfNulls<RadialGradient>(4)
    private val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
    /**
     * Frame spacing: 72 ms gives about 14 frames per second on low-RAM devices, and 42 ms gives
     * about 24 elsewhere.
     */
    private val intervalMs = if (lowRam) 72L else 42L
    /**
     * Time origin for the waves; uptimeMillis is unaffected by wall-clock changes.
     */
    private val start = SystemClock.uptimeMillis()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero or negative size would give degenerate gradients, so the old shaders are kept
        // instead.
        if (w <= 0 || h <= 0) return
        basePaint.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), intArrayOf(
            Color.rgb(2, 6, 5), Color.rgb(2, 11, 8), Color.rgb(1, 6, 5)
        ), floatArrayOf(0f, 0.56f, 1f), Shader.TileMode.CLAMP)
        // Each glow is a unit-radius gradient at the origin that drawGlow scales and places
        // through its local matrix, so moving a glow never requires a new shader.
        glows[0] = RadialGradient(0f, 0f, 1f, intArrayOf(
            Color.argb(130, 5, 88, 42), Color.argb(63, 2, 59, 29), Color.argb(19, 1, 36, 21), Color.TRANSPARENT
        ), floatArrayOf(0f, 0.38f, 0.73f, 1f), Shader.TileMode.CLAMP)
        glows[1] = RadialGradient(0f, 0f, 1f, intArrayOf(
            Color.argb(100, 22, 155, 71), Color.argb(45, 9, 101, 48), Color.TRANSPARENT
        ), floatArrayOf(0f, 0.42f, 1f), Shader.TileMode.CLAMP)
        glows[2] = RadialGradient(0f, 0f, 1f, intArrayOf(
            Color.argb(82, 5, 113, 52), Color.argb(36, 5, 71, 38), Color.TRANSPARENT
        ), floatArrayOf(0f, 0.37f, 1f), Shader.TileMode.CLAMP)
        glows[3] = RadialGradient(0f, 0f, 1f, intArrayOf(
            Color.argb(49, 9, 145, 75), Color.argb(16, 6, 65, 36), Color.TRANSPARENT
        ), floatArrayOf(0f, 0.38f, 1f), Shader.TileMode.CLAMP)
    }

    private fun drawGlow(
        canvas: Canvas,
        index: Int,
        x: Float,
        y: Float,
        radiusX: Float,
        radiusY: Float,
        rotation: Float,
        opacity: Int
    ) {
        val shader = glows[index] ?: return
        val matrix = transforms[index]
        matrix.reset()
        // Scaling first, then rotating, then translating turns the unit circle into an ellipse
        // with radii radiusX by radiusY, tilted about its own centre and then moved to (x, y).
        matrix.setScale(radiusX, radiusY)
        matrix.postRotate(rotation)
        matrix.postTranslate(x, y)
        shader.setLocalMatrix(matrix)
        glowPaint.shader = shader
        glowPaint.alpha = opacity.coerceIn(0, 255)
        // The whole view is filled, but CLAMP extends the last, transparent stop past radius 1, so
        // only the ellipse area is tinted.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowPaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width < 1 || height < 1) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, basePaint)
        // Elapsed seconds; for example, 2500 ms after creation t is 2.5.
        val t = (SystemClock.uptimeMillis() - start).toDouble() / 1000.0
        val slowWave = sin(t * 0.24).toFloat()
        val midWave = sin(t * 0.33 + 1.1).toFloat()
        val driftWave = sin(t * 0.19 + 2.5).toFloat()
        // Maps the sine from -1..1 onto 0..1; at pulse 1, glow 1 gets opacity 148 + 55 = 203 while
        // glow 3 gets 142 + 0 = 142.
        val pulse = (sin(t * 0.42 + 0.8) * 0.5 + 0.5).toFloat()
        // The centre drifts between 0.765 and 0.875 of the width because slowWave stays within
        // -1..1.
        drawGlow(canvas, 0, w * (0.82f + slowWave * 0.055f), h * (0.59f + midWave * 0.057f), w * 0.48f, h * 0.64f, 0f, 190)
        drawGlow(canvas, 1, w * (0.79f + midWave * 0.069f), h * (0.39f + slowWave * 0.08f), w * (0.33f + pulse * 0.025f), h * (0.24f + pulse * 0.02f), -14f + driftWave * 8f, 148 + (pulse * 55f).toInt())
        // A centre near 1.01 of the height puts this glow partly below the bottom edge.
        drawGlow(canvas, 2, w * (0.66f + driftWave * 0.057f), h * (1.01f - slowWave * 0.07f), w * 0.57f, h * 0.36f, 19f + midWave * 7f, 175)
        // Uses 1 - pulse so that this glow dims while glow 1 brightens.
        drawGlow(canvas, 3, w * (0.99f - slowWave * 0.057f), h * (0.68f + driftWave * 0.06f), w * 0.30f, h * 0.18f, -22f + midWave * 9f, 142 + ((1f - pulse) * 63f).toInt())
        // Clears the last glow shader and opacity so that glowPaint starts each frame from a
        // neutral state.
        glowPaint.shader = null
        glowPaint.alpha = 255
        // Self-scheduling loop; once isShown is false no further frame is posted until a
        // visibility callback invalidates again.
        if (isShown) postInvalidateDelayed(intervalMs)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Restarts the frame loop that onDraw stopped while the view was hidden.
        if (visibility == VISIBLE) invalidate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) invalidate()
    }
}
