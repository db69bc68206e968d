/*
 * Draws a circular badge centred in the view: a soft radial glow, a translucent tinted disc, a
 * solid outer ring, a faint inner ring, and a bitmap logo on top, all tinted from the current
 * tone's color. Setting tone redraws only when the value actually changes, and every size scales
 * from the view's shorter side.
 */
package live.remoteai.tv

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class BrandRing(context: Context) : View(context) {
    var tone: BrandTone = BrandTone.GREEN
        set(value) { if (field != value) { field = value; invalidate() } }
    private val logo = BitmapFactory.decodeResource(resources, R.drawable.remote_ai_hero)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val picture = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val gray = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    private val box = RectF()
    override fun onDraw(canvas: Canvas) {
        // Using the shorter side keeps the badge round and inside the view, and a zero-sized view
        // draws nothing; for example, 400x300 gives s=300 and a disc radius of 108.
        val s = minOf(width, height).toFloat(); if (s <= 0) return
        val cx = width / 2f; val cy = height / 2f
        val c = tone.color; val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
        glow.shader = RadialGradient(cx, cy, s * .5f, intArrayOf(Color.argb(70, r, g, b), Color.argb(34, r, g, b), 0), floatArrayOf(.55f, .78f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, s * .5f, glow)
        disc.shader = RadialGradient(cx, cy, s * .36f, intArrayOf(Color.argb(74, r, g, b), Color.argb(26, r, g, b)), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, s * .36f, disc)
        ring.color = c; ring.strokeWidth = s * .014f; canvas.drawCircle(cx, cy, s * .36f, ring)
        inner.color = Color.argb(46, r, g, b); inner.strokeWidth = s * .004f; canvas.drawCircle(cx, cy, s * .36f * .9f, inner)
        // The logo is 1.02 times the disc radius wide and keeps the bitmap's aspect ratio; for
        // example, s=300 gives d≈110.2, and a 2:1 bitmap gets bh≈55.1, centred on (cx, cy).
        val d = s * .36f * 1.02f; val bh = d * logo.height / logo.width; box.set(cx - d / 2, cy - bh / 2, cx + d / 2, cy + bh / 2)
        // GRAY desaturates and dims the logo. Both properties are reset on every draw, so
        // switching back to another tone clears them.
        picture.colorFilter = if (tone == BrandTone.GRAY) gray else null
        picture.alpha = if (tone == BrandTone.GRAY) 150 else 255
        canvas.drawBitmap(logo, null, box, picture)
    }
}
