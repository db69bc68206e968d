/*
 * Runs a debug-only self-test of Commander file handling and returns at once in release builds. It
 * writes and edits sample xlsx, docx and pdf files in a shared download folder, reads each one
 * back, and records pass or fail per check in a JSON report beside them. The checks run in order,
 * and each edit check reuses the file written by the crud check before it, so a failed write
 * usually fails its edit too.
 */
package live.remoteai.tv

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CommanderDebugQa {
    fun run(context: Context) {
        if (!BuildConfig.DEBUG) return
        val qaRoot = File("/sdcard/Download/RemoteAI/CommanderQA"); qaRoot.mkdirs()
        val files = CommanderFiles(context) {}; val extras = CommanderExtras(context) {}
        val quality = JSONArray()
        // A check passes only if its block returns true. Any exception becomes ok=false with the
        // exception type and message, so the later checks still run.
        fun check(name: String, block: () -> Boolean) {
            val item = JSONObject().put("name", name)
            try { item.put("ok", block()) } catch (e: Exception) { item.put("ok", false).put("error", e.javaClass.simpleName + ": " + e.message) }
            quality.put(item)
        }
        check("xlsx crud") {
            val f = File(qaRoot, "qa.xlsx"); files.write(JSONObject().put("path", f.absolutePath).put("content", JSONArray(listOf(JSONArray(listOf("Name", "Qty")), JSONArray(listOf("Apple", 3)), JSONArray(listOf("Orange", 5)))).toString()))
            files.read(JSONObject().put("path", f.absolutePath)).contains("Apple")
        }
        check("xlsx edit") {
            val f = File(qaRoot, "qa.xlsx")
            // Replaces cell B2, the Apple row's quantity of 3, with 9, which the following read of
            // A1:B3 must then contain.
            files.edit(JSONObject().put("file_path", f.absolutePath).put("range", "Sheet1!B2:B2").put("content", JSONArray().put(JSONArray().put(9))))
            files.read(JSONObject().put("path", f.absolutePath).put("range", "Sheet1!A1:B3")).contains("9")
        }
        check("docx crud") {
            val f = File(qaRoot, "qa.docx"); files.write(JSONObject().put("path", f.absolutePath).put("content", "# Native Commander\nHello docx"))
            files.read(JSONObject().put("path", f.absolutePath)).contains("Hello docx")
        }
        check("docx edit") {
            val f = File(qaRoot, "qa.docx")
            files.edit(JSONObject().put("file_path", f.absolutePath).put("old_string", "Hello docx").put("new_string", "Hello edited DOCX"))
            files.read(JSONObject().put("path", f.absolutePath)).contains("Hello edited DOCX")
        }
        check("pdf write/extract") {
            val f = File(qaRoot, "qa.pdf"); extras.writePdf(JSONObject().put("path", f.absolutePath).put("content", "REMOTEAI_PDF_TEXT_EXTRACTION_TEST"))
            files.read(JSONObject().put("path", f.absolutePath)).contains("REMOTEAI_PDF_TEXT_EXTRACTION_TEST")
        }
        // Writes the report with two-space indentation, overwriting the report from any previous
        // run.
        File(qaRoot, "commander-qa.json").writeText(quality.toString(2))
    }
}
