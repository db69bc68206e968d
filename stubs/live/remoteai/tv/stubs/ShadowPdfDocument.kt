// STAND-IN, not part of the app: Android's PDF writer, which Robolectric lacks (its native runtime has no
// PDF backend). A Robolectric shadow of PdfDocument, registered in robolectric.properties: each page's
// canvas records the text drawn on it and where, and writeTo writes those pages as a real PDF with PDFBox-Android.
package live.remoteai.tv.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import dalvik.system.CloseGuard
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Text(val text: String, val x: Float, val y: Float, val size: Float)

    private class TextCanvas : Canvas() {
        val texts = mutableListOf<Text>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += Text(text, x, y, paint.textSize) }
    }

    @RealObject lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, TextCanvas>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = TextCanvas(); pages += info to canvas
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation fun finishPage(page: PdfDocument.Page) {}

    // The real close releases its guard only with a native document, which Robolectric does not make.
    @Implementation fun close() { ReflectionHelpers.getField<CloseGuard>(real, "mCloseGuard").close() }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        PDDocument().use { doc ->
            // Android's fonts reach beyond Latin-1: so does the TrueType font that PDFBox-Android ships in its assets.
            val font = PDType0Font.load(doc, PDFBoxResourceLoader.getStream("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
            for ((info, canvas) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())); doc.addPage(page)
                // Android's y grows downwards from the top; PDF's grows upwards from the bottom.
                PDPageContentStream(doc, page).use { s -> canvas.texts.forEach { t ->
                    s.beginText(); s.setFont(font, t.size); s.newLineAtOffset(t.x, info.pageHeight - t.y)
                    s.showText(t.text); s.endText()
                } }
            }
            doc.save(out)
        }
    }
}
