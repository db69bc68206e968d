/*
 * Renders the brand views into bitmaps with Robolectric's native graphics and checks sampled
 * pixels. Each test lays a view out, draws it through the draw helper and reads chosen pixels. For
 * BrandRing it checks the stroke colour for each tone and compares the GREEN and GRAY centres. For
 * UsageRing it checks how fraction is clamped and what appears at 6 o'clock. It also checks the
 * green cast of TvEnergyBackground and that no view paints anything at size zero.
 */
package live.remoteai.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrandArtTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The view is laid out at w x h, but the bitmap is never smaller than 8 x 8. A zero-size view
     * therefore still gives a bitmap whose 8 x 8 corner can be checked for untouched transparent
     * pixels.
     */
    private fun draw(view: View, w: Int, h: Int): Bitmap {
        view.layout(0, 0, w, h)
        return Bitmap.createBitmap(maxOf(w, 8), maxOf(h, 8), Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
    /**
     * Highest channel minus lowest: 0 for any pure grey and 255 for pure green, so a smaller
     * spread means a less saturated colour.
     */
    private fun spread(c: Int) = maxOf(Color.red(c), Color.green(c), Color.blue(c)) - minOf(Color.red(c), Color.green(c), Color.blue(c))

    @Test fun ringTakesItsToneAndGrayGreysTheLogo() {
        val centres = BrandTone.values().associateWith { tone ->
            val bitmap = draw(BrandRing(app).also { it.tone = tone }, 400, 400)
            // The ring's stroke is centred 144 px from the middle and 5.6 px wide.
            assertEquals(tone.name, tone.color, bitmap.getPixel(343, 200))
            // The centre pixel is kept for each tone, so GREEN and GRAY can be compared after the
            // loop.
            bitmap.getPixel(200, 200)
        }
        val green = centres.getValue(BrandTone.GREEN); val gray = centres.getValue(BrandTone.GRAY)
        assertEquals(255, Color.alpha(green))
        // GRAY must make the logo both translucent and less saturated than GREEN's fully opaque
        // centre. The hex values are in the message so a failure shows both colours.
        assertTrue("${Integer.toHexString(gray)} vs ${Integer.toHexString(green)}", Color.alpha(gray) < 255 && spread(gray) < spread(green))
    }

    @Test fun usageRingClampsItsFraction() {
        val ring = UsageRing(app).apply { color = Color.RED; fraction = 5f }
        // The setter clamps 5f down to 1f, and the getter reports the clamped value.
        assertEquals(1f, ring.fraction)
        // 6 o'clock lies on the arc only when the whole circle is swept.
        assertEquals(Color.RED, draw(ring, 100, 100).getPixel(50, 85))
        ring.fraction = -2f
        assertEquals(0f, ring.fraction)
        // With the fraction clamped to 0, the expected pixel is no longer red. It is translucent
        // white at alpha 56.
        assertEquals(Color.argb(56, 255, 255, 255), draw(ring, 100, 100).getPixel(50, 85))
    }

    @Test fun backgroundGlowsGreenAndNothingIsDrawnAtSizeZero() {
        val middle = draw(TvEnergyBackground(app), 160, 90).getPixel(120, 45)
        assertTrue(Integer.toHexString(middle), Color.alpha(middle) == 255 && Color.green(middle) > Color.red(middle))
        listOf(BrandRing(app), UsageRing(app), TvEnergyBackground(app)).forEach { view ->
            val bitmap = draw(view, 0, 0)
            // All 64 pixels must still be 0 (fully transparent black), so nothing was drawn at
            // size zero.
            assertTrue(view.javaClass.simpleName, (0 until 8).all { x -> (0 until 8).all { y -> bitmap.getPixel(x, y) == 0 } })
        }
    }
}
