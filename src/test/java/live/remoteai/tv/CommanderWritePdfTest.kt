/*
 * Writes PDFs with CommanderExtras.writePdf and reads them back through CommanderFiles.read, so
 * text survives both halves. The tests cover Cyrillic and Greek characters, naming the file by
 * outputPath instead of path, and text long enough to need a second page.
 */
package live.remoteai.tv

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommanderWritePdfTest {
    private val app = RuntimeEnvironment.getApplication()
    private val extras = CommanderExtras(app) {}
    private val files = CommanderFiles(app) {}

    @Test fun writtenPdfReadsBackItsText() {
        val path = File(app.filesDir, "note.pdf").absolutePath
        val answer = extras.writePdf(JSONObject().put("path", path).put("content", "REMOTEAI_PDF_TEXT\nПривет, Ωmega"))
        // The reply states the file was verified and ends with the page count.
        assertTrue(answer, answer.startsWith("PDF created and verified: $path") && answer.endsWith(" pages=1"))
        // The header's "selected 0..0" uses 0-based page indexes, while the page headings count
        // from 1.
        assertEquals("[PDF: note.pdf | 1 pages | selected 0..0]\n\n## Page 1\n\nREMOTEAI_PDF_TEXT\nПривет, Ωmega\n",
            files.read(JSONObject().put("path", path)))
    }

    @Test fun outputPathAloneNamesThePdf() {
        val path = File(app.filesDir, "out.pdf").absolutePath
        assertTrue(extras.writePdf(JSONObject().put("outputPath", path).put("content", "by outputPath")).startsWith("PDF created and verified: $path"))
    }

    @Test fun longTextRunsOverPages() {
        val path = File(app.filesDir, "long.pdf").absolutePath
        val content = (1..60).joinToString("\n") { "line $it" }
        // Sixty lines need two pages.
        assertTrue(extras.writePdf(JSONObject().put("path", path).put("content", content)).endsWith(" pages=2"))
        // offset 1 selects the second page, index 1.
        val read = files.read(JSONObject().put("path", path).put("offset", 1))
        assertTrue(read, read.startsWith("[PDF: long.pdf | 2 pages | selected 1..1]\n\n## Page 2\n\nline 46\n"))
        assertTrue(read, read.endsWith("line 60\n"))
    }
}
