/*
 * Backs a group of tool actions for an Android TV app: a small configuration kept as JSON
 * fragments in private shared preferences, text rendered into a paginated A4-sized PDF, an
 * append-only newline-delimited JSON log of tool calls with summaries and listings over it, and
 * opening a feedback page in a browser. The beforeMutation callback runs before setConfig edits
 * preferences (given null) and before writePdf writes (given the target file). History appends and
 * scans share one lock object per instance, so they do not interleave within it.
 */
package live.remoteai.tv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class CommanderExtras(
    private val context: Context,
    private val beforeMutation: (File?) -> Unit,
) {
    private val prefs = context.getSharedPreferences("remoteai.commander_native", Context.MODE_PRIVATE)
    /**
     * The no-backup directory keeps this history out of Android auto backup.
     */
    private val historyFile = File(context.noBackupFilesDir, "commander-history.ndjson")
    private val historyLock = Any()
    /**
     * Only these keys are read back by settings and accepted by setConfig; platform, sandbox and
     * the backup flag are computed on every call.
     */
    private val keys = setOf("defaultShell", "allowedDirectories", "blockedCommands", "fileWriteLineLimit", "fileReadLineLimit", "telemetryEnabled")

    fun config(): String = "Current configuration:\n${settings().toString(2)}"

    /** The configuration: the stored keys over their defaults. */
    fun settings(): JSONObject {
        // Defaults go in first and stored values then overwrite them; the backup flag is read
        // fresh from TvDurableBackup status each time.
        val response = JSONObject()
            .put("defaultShell", "/system/bin/sh")
            .put("allowedDirectories", JSONArray())
            .put("blockedCommands", JSONArray())
            .put("fileWriteLineLimit", 50)
            .put("fileReadLineLimit", 1000)
            .put("telemetryEnabled", false)
            .put("platform", "Android TV")
            .put("sandbox", "Android app permissions and owner-approved document grants")
            .put("mandatory_original_backup", TvDurableBackup(context).status().optBoolean("verified"))
        keys.forEach { key ->
            // Stored values are raw JSON fragments; wrap them to parse any JSON type.
            val value = prefs.getString("config_$key", null)
            // A stored 50 becomes {"v":50} and yields the number 50; a fragment that fails to
            // parse is skipped, so the default stays.
            if (value != null) runCatching { response.put(key, JSONObject("""{"v":$value}""")["v"]) }
        }
        return response
    }

    fun setConfig(args: JSONObject): String {
        // The callback fires before any validation, so it runs even when the key or value is then
        // rejected.
        beforeMutation(null)
        val key = args.getString("key")
        require(key in keys) { "Unknown Commander config key: $key" }
        require(args.has("value")) { "value is required" }
        val value = args.get("value")
        // The check uses toInt, so 2.5 passes as 2 but is stored as 2.5, while 0.5 fails.
        if (key.endsWith("LineLimit")) require(value is Number && value.toInt() > 0) { "Line limit must be a positive integer" }
        if (key == "allowedDirectories" || key == "blockedCommands") require(value is JSONArray) { "Expected array" }
        // Serializing through JSONObject then stripping the wrapper turns {"value":[1,2]} into
        // [1,2], the same fragment form settings parses back.
        val encoded = JSONObject().put("value", value).toString().substringAfter("\"value\":").removeSuffix("}")
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString("config_$key", encoded).commit()) { "Config write failed" }
        return "Updated $key; value=$encoded\n${config()}"
    }

    fun writePdf(args: JSONObject): String {
        val path = args.optString("outputPath", null) ?: args.getString("path")
        // Relative paths resolve under filesDir, and canonicalFile removes dot segments and
        // symlinks before the callback sees the file.
        val file = File(path).let { if (it.isAbsolute) it else File(context.filesDir, path) }.canonicalFile
        beforeMutation(file)
        require(file.parentFile.isDirectory) { "Output parent directory missing" }
        val markdown = when (val content = args.opt("content") ?: throw IllegalArgumentException("PDF content is required")) {
            is String -> content
            is JSONObject -> content.optString("markdown", content.optString("text", content.toString()))
            else -> content.toString()
        }
        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f; color = Color.BLACK }
        val margin = 45f
        // 595 by 842 points is A4, so a 45-point margin on each side leaves 505 points of text
        // width.
        val maxWidth = 595 - margin * 2
        val lineHeight = 17f
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = margin
        fun startPage() {
            page?.let(document::finishPage)
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
            y = margin
        }
        startPage()
        markdown.lines().forEach { source ->
            val words = source.split(" ")
            val lines = mutableListOf<String>()
            var current = ""
            words.forEach { word ->
                val candidate = if (current.isEmpty()) word else "$current $word"
                // A word wider than the whole line still goes on a line by itself, because current
                // is empty when it arrives.
                if (paint.measureText(candidate) > maxWidth && current.isNotEmpty()) {
                    lines += current
                    current = word
                } else current = candidate
            }
            // An empty source line adds one empty string, which keeps blank lines as vertical
            // space.
            lines += current
            lines.forEach { line ->
                if (y > 842 - margin) startPage()
                page!!.canvas.drawText(line.take(350), margin, y, paint)
                y += lineHeight
            }
        }
        page?.let(document::finishPage)
        // The finally block closes the document even when opening or writing the stream throws.
        try { FileOutputStream(file).use(document::writeTo) } finally { document.close() }
        require(file.isFile && file.length() > 100L) { "PDF was not created" }
        return "PDF created and verified: ${file.absolutePath} bytes=${file.length()} pages=$pageNumber"
    }

    fun record(name: String, success: Boolean, result: String) {
        val event = JSONObject().put("timestamp", System.currentTimeMillis()).put("toolName", name).put("success", success).put("result_summary", result.take(400))
        synchronized(historyLock) { historyFile.appendText(event.toString() + "\n") }
    }

    private fun events(): List<JSONObject> = synchronized(historyLock) {
        // Lines that are not valid JSON are dropped rather than failing the whole read.
        if (!historyFile.isFile) emptyList()
        else historyFile.useLines { lines -> lines.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }.toList() }
    }

    fun usage(): String {
        val all = events()
        val names = JSONObject()
        all.groupBy { it.optString("toolName") }.forEach { (name, calls) -> names.put(name, calls.size) }
        // Events with no success field count as failed.
        return JSONObject().put("totalToolCalls", all.size).put("successfulCalls", all.count { it.optBoolean("success") })
            .put("failedCalls", all.count { !it.optBoolean("success") }).put("toolCounts", names).toString(2)
    }

    fun recent(args: JSONObject): String {
        var events = events()
        val name = args.optString("toolName")
        if (name.isNotBlank()) events = events.filter { it.optString("toolName") == name }
        val since = args.optString("since")
        if (since.isNotEmpty()) {
            // A since value that does not parse maps to 0, which turns the time filter off.
            val instant = runCatching { Instant.parse(since).toEpochMilli() }.getOrDefault(0L)
            if (instant > 0) events = events.filter { it.optLong("timestamp") >= instant }
        }
        // A maxResults of zero or less becomes 1; takeLast keeps the newest events, and reversed
        // lists them newest first.
        val max = args.optInt("maxResults", 50).coerceAtLeast(1)
        return JSONObject().put("count", events.size.coerceAtMost(max)).put("calls", JSONArray(events.takeLast(max).reversed())).toString(2)
    }

    fun feedback(): String {
        val destination = Uri.parse("https://github.com/example-owner/DesktopCommanderMCP/issues")
        val intent = Intent(Intent.ACTION_VIEW, destination).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checking for a handler first gives a clear error when no browser is installed.
        if (context.packageManager.resolveActivity(intent, 0) == null) {
            throw UnsupportedOperationException("No Android browser can open Desktop Commander feedback on this TV")
        }
        try {
            context.startActivity(intent)
        } catch (error: Exception) {
            throw UnsupportedOperationException("Android did not allow the feedback browser to open: ${error.javaClass.simpleName}")
        }
        return "Requested opening the Desktop Commander feedback page in the TV browser: https://github.com/example-owner/DesktopCommanderMCP/issues"
    }
}
