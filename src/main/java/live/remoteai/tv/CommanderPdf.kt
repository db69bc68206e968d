/*
 * Extracts text from a selected page range of a PDF with PDFBox and writes one headed section per
 * page.
 */
package live.remoteai.tv

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import org.json.JSONObject

/** Extracts page text from PDF files with PDFBox. */
class CommanderPdf(private val context: Context) {
    fun read(file: File, args: JSONObject): String {
        // PDFBox's Android resources are initialized before the document is loaded.
        PDFBoxResourceLoader.init(context.applicationContext)
        PDDocument.load(file).use { doc ->
            val pages = doc.numberOfPages
            val rawStart = args.optInt("offset", 0)
            // Offset and length count pages here. With 10 pages, offset -2 selects indices 8 and
            // 9, which are pages 9 and 10.
            val start = (if (rawStart < 0) pages + rawStart else rawStart).coerceIn(0, pages)
            val length = args.optInt("length", 1_000).coerceAtLeast(0)
            val end = if (rawStart < 0) pages else (start + length).coerceAtMost(pages)
            // The range in the header is zero-based and inclusive.
            val out = StringBuilder("[PDF: ${file.name} | $pages pages | selected $start..${end - 1}]\n")
            val stripper = PDFTextStripper().apply { sortByPosition = true }
            for (index in start until end) {
                // The stripper numbers pages from one, so each zero-based index is shifted by one
                // to extract a single page.
                stripper.startPage = index + 1; stripper.endPage = index + 1
                out.append("\n## Page ${index + 1}\n\n")
                val text = stripper.getText(doc).trim()
                // A page with no extractable text gets a placeholder line.
                out.append(text.ifEmpty { "[No extractable text on this page]" }).append("\n")
            }
            return out.toString()
        }
    }
}
