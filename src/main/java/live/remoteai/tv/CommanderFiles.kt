/*
 * Carries out file commands whose arguments arrive as JSON objects and whose results are returned
 * as strings. Each command resolves its path through file, so "~", "~/..." and relative paths land
 * under the app's files directory while absolute paths are kept. Each mutating command calls
 * beforeMutation on its target before changing anything. Whole-file rewrites and edits go through
 * staged, which builds the new content in a hidden sibling and then moves it over the target.
 * DOCX, spreadsheet and PDF files are handed to CommanderDocx, CommanderXlsx and CommanderPdf
 * according to their extension.
 */
package live.remoteai.tv

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Date
import org.json.JSONObject

/** File commands resolving paths against the app's files directory; beforeMutation is invoked before any change. */
class CommanderFiles(
    private val context: Context,
    private val beforeMutation: (File) -> Unit,
) {
    /**
     * Blank input is rejected. "~" maps to the files directory itself and "~/notes.txt" maps to
     * notes.txt inside it, and any other relative path is resolved against that directory too.
     * canonicalFile collapses "." and ".." segments and resolves links, so callers report real
     * paths.
     */
    private fun file(path: String): File {
        require(path.isNotBlank()) { "Path must not be empty" }
        val home = context.filesDir
        return if (path == "~") home.canonicalFile
        else if (path.startsWith("~/")) File(home, path.substring(2)).canonicalFile
        else (if (File(path).isAbsolute) File(path) else File(home, path)).canonicalFile
    }

    /**
     * Reads the path under the given JSON key: move uses "source" and "destination", and edit uses
     * "file_path".
     */
    private fun path(args: JSONObject, key: String = "path"): File = file(args.getString(key))

    /**
     * Throws with the absolute path, so callers fail before acting on a missing file.
     */
    private fun ensure(f: File) { if (!f.exists()) throw FileNotFoundException(f.absolutePath) }

    fun read(args: JSONObject): String {
        val input = args.getString("path")
        // A URL is fetched when isUrl is set or the input has an http or https prefix, and the
        // body is then paged by lines like local text.
        if (args.optBoolean("isUrl") || input.startsWith("https://") || input.startsWith("http://")) {
            val connection = URL(input).openConnection()
            connection.connectTimeout = 20_000; connection.readTimeout = 30_000
            val text = connection.getInputStream().bufferedReader().use { it.readText() }
            val lines = text.lines(); val offset = args.optInt("offset", 0)
            val length = args.optInt("length", 1_000).coerceAtLeast(0)
            val start = if (offset < 0) (lines.size + offset).coerceAtLeast(0) else offset.coerceAtMost(lines.size)
            val end = if (offset < 0) lines.size else (start + length).coerceAtMost(lines.size)
            // Line numbers in the header are zero-based. Empty text still counts as one line,
            // because lines() returns a single empty string for it.
            return "[Reading ${end - start} lines from line $start (total: ${lines.size} lines)]\n\n" + lines.subList(start, end).joinToString("\n")
        }
        if (input.startsWith("content://")) {
            // A null stream from the content resolver becomes FileNotFoundException.
            val text = context.contentResolver.openInputStream(Uri.parse(input))?.bufferedReader()?.use {
                it.readText()
            } ?: throw FileNotFoundException("Android document is not accessible")
            val lines = text.lines(); val offset = args.optInt("offset", 0)
            val length = args.optInt("length", 1_000).coerceAtLeast(0)
            val start = if (offset < 0) (lines.size + offset).coerceAtLeast(0)
            else offset.coerceAtMost(lines.size)
            val end = if (offset < 0) lines.size else (start + length).coerceAtMost(lines.size)
            return "[Reading ${end - start} lines from line $start (total: ${lines.size} lines)]\n\n" +
                lines.subList(start, end).joinToString("\n")
        }
        val f = file(input)
        // Known document and image extensions are dispatched before the plain-text path. Any other
        // extension, or none, falls through to line reading.
        when (f.extension.lowercase()) {
            "docx" -> { ensure(f); return CommanderDocx.read(f, args) }
            "pdf" -> { ensure(f); return CommanderPdf(context).read(f, args) }
            "xlsx","xlsm" -> { ensure(f); return CommanderXlsx.read(f, args) }
            "xls" -> throw UnsupportedOperationException("Legacy binary XLS requires a specialized BIFF parser")
            "png","jpg","jpeg","gif","webp" -> {
                ensure(f)
                val mime = when (f.extension.lowercase()) { "jpg","jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/png" }
                // Images come back as JSON holding the whole file base64-encoded on one line
                // (NO_WRAP), plus the byte count. The MIME type follows the extension, with png
                // taking the else branch.
                return JSONObject().put("mimeType", mime).put("base64", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)).put("bytes", f.length()).toString()
            }
        }
        ensure(f)
        // Directories pass ensure, so this check is what stops them before the text read.
        require(f.isFile) { "Not a file: ${f.absolutePath}" }
        val text = f.bufferedReader().use { it.readText() }
        val lines = text.lines(); val offset = args.optInt("offset", 0)
        val length = args.optInt("length", 1000).coerceAtLeast(0)
        val start = if (offset < 0) (lines.size + offset).coerceAtLeast(0) else offset.coerceAtMost(lines.size)
        val end = if (offset < 0) lines.size else (start + length).coerceAtMost(lines.size)
        return "[Reading ${end - start} lines from line $start (total: ${lines.size} lines)]\n\n" + lines.subList(start, end).joinToString("\n")
    }

    fun readMany(args: JSONObject): String {
        val paths = args.getJSONArray("paths")
        return buildString { for (i in 0 until paths.length()) {
            val p = paths.getString(i)
            append("=== ").append(p).append(" ===\n")
            // Each path is read with the default offset and length. A failure is written inline as
            // the exception's name and message, so the remaining paths are still read.
            append(try { read(JSONObject().put("path", p)) } catch (e: Exception) { "ERROR ${e.javaClass.simpleName}: ${e.message}" })
            append("\n")
        } }
    }

    fun write(args: JSONObject): String {
        // beforeMutation runs before any validation, so it is also called for writes that are then
        // rejected.
        val f = path(args); beforeMutation(f)
        val mode = args.optString("mode", "rewrite")
        require(mode == "rewrite" || mode == "append") { "mode must be rewrite or append" }
        // Parent directories are not created here; they must already exist, for example through
        // mkdir.
        if (!f.parentFile.isDirectory) throw FileNotFoundException("Parent directory missing: ${f.parent}")
        require(!f.exists() || f.isFile) { "Not a regular file" }
        val content = args.getString("content")
        if (f.extension.lowercase() == "docx") {
            require(mode == "rewrite") { "DOCX append is not supported; edit the existing document instead" }
            // The DOCX is built in the staged sibling, and the original is replaced only if
            // CommanderDocx.write returns normally.
            staged(f, "write") { CommanderDocx.write(it, content) }
            return "DOCX created and verified: ${f.absolutePath} bytes=${f.length()}"
        }
        if (f.extension.lowercase() in setOf("xlsx","xlsm")) {
            require(mode == "rewrite") { "Spreadsheet append is not supported; use edit_block with a range" }
            // Only .xlsx can be created. A .xlsm path passes the append check above but is
            // rejected here.
            require(f.extension.lowercase() == "xlsx") { "Creating macro-enabled XLSM without VBA parts is not supported" }
            staged(f, "write") { CommanderXlsx.write(it, content) }
            return "XLSX created and verified: ${f.absolutePath} bytes=${f.length()}"
        }
        // Append writes the target directly. A rewrite is staged, so a failed write leaves the old
        // content in place.
        if (mode == "append") f.appendText(content) else staged(f, "write") { it.writeText(content) }
        return "Successfully wrote to ${f.absolutePath} (${content.lines().size} lines)"
    }

    /** [write] writes and may verify a sibling of [f], which then replaces [f]: a failed write cannot damage the original path. */
    private fun <T> staged(f: File, kind: String, write: (File) -> T): T {
        // The sibling is hidden by its leading dot and made distinct by kind and nanoTime, for
        // example ".report.txt.remoteai-write-12345".
        val staged = File(f.parentFile, ".${f.name}.remoteai-$kind-${System.nanoTime()}")
        // The staged path also goes through beforeMutation, because it is created beside the
        // target.
        beforeMutation(staged)
        try {
            val result = write(staged)
            try {
                Files.move(staged.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain replace where the file system has no atomic move.
                Files.move(staged.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // After a successful move the staged path no longer exists, so the delete in finally
            // only removes leftovers from a failed write or move.
            return result
        } finally { staged.delete() }
    }

    fun mkdir(args: JSONObject): String {
        val f = path(args); beforeMutation(f)
        if (f.exists()) {
            require(f.isDirectory) { "Path is an existing file" }
            return "Directory already exists: ${f.absolutePath}"
        }
        // mkdirs also creates missing parents. A false result becomes IllegalArgumentException.
        require(f.mkdirs()) { "Failed to create directory" }
        return "Successfully created directory ${f.absolutePath}"
    }

    fun list(args: JSONObject): String {
        val root = path(args)
        ensure(root); require(root.isDirectory) { "Not a directory: ${root.absolutePath}" }
        // Depth counts levels below the root. With depth 2, entries are printed at indents 0, 1
        // and 2, but the walk descends only from levels 0 and 1. A negative depth is treated as 0,
        // which lists just the root's children.
        val depth = args.optInt("depth", 2).coerceAtLeast(0)
        // Symbolic links are not followed and visited canonical paths are skipped, so link loops cannot recurse forever.
        fun explore(seen: HashSet<String>, b: StringBuilder, d: Int, f: File, level: Int) {
        if (!seen.add(f.canonicalPath)) return
        // listFiles returns null when the directory cannot be enumerated, and this is reported as
        // SecurityException.
        val children = f.listFiles() ?: throw SecurityException("Cannot enumerate directory: ${f.absolutePath}")
        // Directories sort first because false orders before true, and names then sort
        // case-insensitively.
        for (c in children.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))) {
            b.append("  ".repeat(level)).append(if (c.isDirectory) "[DIR] " else "[FILE] ").append(c.name).append("\n")
            if (c.isDirectory && level < d && !Files.isSymbolicLink(c.toPath())) explore(seen, b, d, c, level + 1)
        }
        }
        // A root with no children leaves the builder empty, and the empty result is replaced by a
        // marker.
        return buildString { explore(HashSet(), this, depth, root, 0) }.ifEmpty { "(empty directory)" }
    }

    fun move(args: JSONObject): String {
        val src = path(args, "source"); val dst = path(args, "destination")
        ensure(src); beforeMutation(src); beforeMutation(dst)
        // Files.move without options refuses an existing target, so this check reports that case
        // first with a clearer message.
        require(!dst.exists()) { "Destination already exists: ${dst.absolutePath}" }
        require(dst.parentFile.isDirectory) { "Destination parent directory missing" }
        Files.move(src.toPath(), dst.toPath())
        return "Moved ${src.absolutePath} to ${dst.absolutePath}; source_exists=${src.exists()} destination_exists=${dst.exists()}"
    }

    fun info(args: JSONObject): String {
        val file = path(args); ensure(file)
        val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        // Times are formatted with Date.toString, and the JSON is indented by two spaces.
        return JSONObject()
            .put("path", file.absolutePath).put("name", file.name)
            .put("size", attributes.size()).put("isDirectory", attributes.isDirectory).put("isFile", attributes.isRegularFile)
            .put("isSymbolicLink", attributes.isSymbolicLink).put("readable", file.canRead()).put("writable", file.canWrite())
            .put("lastModified", Date(attributes.lastModifiedTime().toMillis()).toString())
            .put("created", Date(attributes.creationTime().toMillis()).toString()).toString(2)
    }

    fun edit(args: JSONObject): String {
        val f = path(args, "file_path"); beforeMutation(f); ensure(f); require(f.isFile) { "Not a file" }
        // DOCX and spreadsheet edits receive both the original file and the staged sibling, and
        // their return value is passed back to the caller.
        if (f.extension.lowercase() == "docx") return staged(f, "edit") { CommanderDocx.edit(f, args, it) }
        if (f.extension.lowercase() in setOf("xlsx","xlsm")) return staged(f, "edit") { CommanderXlsx.edit(f, args, it) }
        val oldText = args.optString("old_string")
        val newText = args.optString("new_string")
        require(oldText.isNotEmpty()) { "old_string is required for text replacement" }
        val expected = args.optInt("expected_replacements", 1)
        require(expected > 0) { "expected_replacements must be positive" }
        val current = f.readText()
        var actual = 0; var at = 0
        // Counts non-overlapping matches from left to right, the same way replace applies them.
        // Searching "aaa" for "aa" finds one match, at index 0.
        while (true) { val found = current.indexOf(oldText, at); if (found < 0) break; actual++; at = found + oldText.length }
        // Any count other than the expected one aborts before anything is written.
        require(actual == expected) { "Edit not applied. Expected $expected exact occurrences; found $actual" }
        val updated = current.replace(oldText, newText)
        staged(f, "edit") { it.writeText(updated) }
        // The file is read back after the move and compared with the intended text, and a mismatch
        // raises IllegalStateException.
        val verified = f.readText()
        check(verified == updated) { "Edit readback differs" }
        // Only the first 320 characters of the replacement text are echoed.
        val preview = newText.take(320)
        return "Updated ${f.absolutePath}; replacements=$actual; verified=true\n$preview"
    }
}
