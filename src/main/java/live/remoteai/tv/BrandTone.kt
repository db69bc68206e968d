/*
 * Fixed RGB tint colors for the badge, one per tone.
 */
package live.remoteai.tv

import android.graphics.Color

enum class BrandTone(val color: Int) {
    GREEN(Color.rgb(76, 214, 110)), ORANGE(Color.rgb(232, 142, 62)), GRAY(Color.rgb(120, 134, 128))
}
