/*
 * Unpacks a bundled JavaScript runtime from an APK asset into app-private storage, then runs the
 * packaged Node executable against it and drives a JSON-RPC session over the child's stdin and
 * stdout. probe is the entry point: it calls prepareRuntime, checks the Node version through
 * nodeProcess, starts the server process, and hands stdout to readStdout on a background thread.
 * readStdout feeds parsed lines into a bounded queue that await drains by request id. Stderr and
 * unparseable stdout lines collect in one StringBuilder, locked by synchronizing on it, which
 * await quotes when it fails. Every probe outcome is written by report to a JSON file that status
 * reads back later.
 */
package live.remoteai.tv

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the original, unmodified REA runtime on the Node binary packaged in the APK,
 * opens a stdio MCP session, verifies the upstream tool inventory, and calls a real
 * upstream tool against an APK-installed native library.
 */
class ReaUpstreamRuntime(private val context: Context) {
    companion object {
        private const val ARCHIVE = "rea_upstream_full.zip"
        private const val ENTRY_SHA = "0da8d19ab6946102036a76abaab9bb907f637a0a4c80374b8bed72703b243e98"
        private const val NODE_VERSION = "v24.22.1"
        private const val PROBE_REPORT = "rea-upstream-embedded-qa.json"
        private const val MAX_FILES = 40_000
        /**
         * 500 MiB, that is 524,288,000 bytes, counted across all entries together rather than per
         * file.
         */
        private const val MAX_UNCOMPRESSED = 500L * 1024L * 1024L
    }

    /**
     * Streams the file in 32 KiB chunks, so large files are never held in memory whole, and
     * returns 64 lowercase hex characters that can be compared directly with ENTRY_SHA.
     */
    private fun sha(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // For a Byte argument, %02x adds 256 to negative values and pads to two digits, so -1
        // becomes "ff" and 10 becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Extract the full original release bundle directly from the APK asset. */
    internal fun prepareRuntime(): File {
        val target = File(context.noBackupFilesDir, "rea-upstream-node-24.22.1")
        val entrypoint = File(target, "scripts/rea.mjs")
        val marker = File(target, ".validated-entry")
        // The earlier extraction is reused only if the marker holds the expected hash and the
        // entrypoint on disk still hashes to it; any mismatch falls through to a full re-extract.
        if (marker.isFile && marker.readText().trim() == ENTRY_SHA &&
            entrypoint.isFile && sha(entrypoint) == ENTRY_SHA
        ) return target

        // Files are unpacked into a separate staging directory, so a half-written tree never takes
        // the place of target; the swap happens only after validation.
        val staging = File(context.noBackupFilesDir, "rea-upstream-extract-tmp")
        require(staging.absolutePath.startsWith(context.noBackupFilesDir.absolutePath)) { "Unexpected extraction location" }
        // Leftover staging from an interrupted run is removed first, so mkdirs returning false
        // means creation really failed.
        if (staging.exists()) staging.deleteRecursively()
        require(staging.mkdirs()) { "Could not create app-private staging" }
        // The trailing separator stops a sibling path such as "rea-upstream-extract-tmp2" from
        // passing the prefix check below.
        val root = staging.canonicalPath + File.separator
        try {
            var entries = 0
            var written = 0L
            ZipInputStream(context.assets.open(ARCHIVE).buffered()).use { zip ->
                while (true) {
                    val item = zip.nextEntry ?: break
                    entries += 1
                    // The count is checked before the entry is written, so an archive with 40,001
                    // entries fails on its 40,001st.
                    require(entries <= MAX_FILES) { "REA package exceeds bounded ZIP file count" }
                    val output = File(staging, item.name)
                    // canonicalPath resolves ".." segments, so an entry name that lands outside
                    // staging is refused before anything is written.
                    require(output.canonicalPath.startsWith(root)) { "REA archive traversal rejected" }
                    if (item.isDirectory) {
                        require(output.isDirectory || output.mkdirs()) { "Cannot create REA runtime directory" }
                    } else {
                        // Parents are created on demand because the archive need not contain
                        // explicit directory entries.
                        require(output.parentFile.isDirectory || output.parentFile.mkdirs()) {
                            "Cannot create REA runtime parent"
                        }
                        FileOutputStream(output).use { out ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                // zip.read returns only bytes of the current entry and -1 at that
                                // entry's end.
                                val count = zip.read(buffer)
                                if (count < 0) break
                                written += count
                                // The limit is checked before out.write, so the chunk that would
                                // exceed the budget is never written.
                                require(written <= MAX_UNCOMPRESSED) {
                                    "REA bundle exceeds bounded uncompressed budget"
                                }
                                out.write(buffer, 0, count)
                            }
                        }
                    }
                    zip.closeEntry()
                }
            }
            val extracted = File(staging, "scripts/rea.mjs")
            require(extracted.isFile && sha(extracted) == ENTRY_SHA) {
                "Original REA entrypoint bytes differ from upstream"
            }
            require(File(staging, "dist/mcp/main.js").isFile) { "Original REA MCP entrypoint not packaged" }
            require(File(staging, "node_modules/@modelcontextprotocol/server").exists()) {
                "Upstream production MCP dependencies missing"
            }
            // The marker is written last and inside staging, so it exists only in a tree that
            // passed every check, and it moves with the rename.
            File(staging, ".validated-entry").writeText(ENTRY_SHA)
            // The old tree is cleared so the rename has a free destination.
            if (target.exists()) target.deleteRecursively()
            require(staging.renameTo(target)) { "Could not activate extracted REA assets" }
            Log.i("RemoteAI-UpstreamREA", "Unpacked original REA files=$entries bytes=$written")
            return target
        } catch (error: Throwable) {
            staging.deleteRecursively()
            throw error
        }
    }

    /**
     * Builds but does not start the process; each call ensures the HOME directory exists.
     */
    internal fun nodeProcess(command: List<String>, dir: File): ProcessBuilder =
        ProcessBuilder(command).apply {
            directory(dir)
            val environment = environment()
            val home = File(context.filesDir, "rea-node-home").apply { mkdirs() }
            environment["HOME"] = home.absolutePath
            environment["TMPDIR"] = context.cacheDir.absolutePath
            environment["TMP"] = context.cacheDir.absolutePath
            environment["TEMP"] = context.cacheDir.absolutePath
            val previous = environment["LD_LIBRARY_PATH"].orEmpty()
            // nativeLibraryDir is put first so libraries installed with the APK are found before
            // any inherited path; with a previous "/vendor/lib" the result is
            // "<nativeLibraryDir>:/vendor/lib".
            environment["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir + if (previous.isBlank()) "" else ":$previous"
            environment["PATH"] = "/system/bin:/system/xbin"
            // 120000 ms is two minutes.
            environment["REA_MCP_DOCTOR_DEADLINE_MS"] = "120000"
            // Stderr is kept separate so stdout carries only protocol lines for readStdout to
            // parse.
            redirectErrorStream(false)
        }

    /**
     * Overwrites any earlier report with two-space indented JSON and returns the same object, so
     * callers can write and return in one expression.
     */
    private fun report(value: JSONObject): JSONObject {
        File(context.noBackupFilesDir, PROBE_REPORT).writeText(value.toString(2))
        return value
    }

    /** Returns the last real-device MCP execution report, or absence of a run. */
    fun status(): JSONObject {
        val file = File(context.noBackupFilesDir, PROBE_REPORT)
        return if (file.isFile) {
            try { JSONObject(file.readText()) } catch (_: Exception) {
                JSONObject().put("ok", false).put("status", "invalid_report")
            }
        } else JSONObject().put("ok", false).put("status", "not_run")
    }

    /**
     * Concurrent calls on one instance run one at a time, so they never share the staging
     * directory, the child process or the report file.
     */
    @Synchronized
    fun probe(): JSONObject {
        // Starts with ok false and gains fields as each step passes, so a failure report shows how
        // far the run got.
        val result = JSONObject()
            .put("ok", false)
            .put("target_abi", Build.SUPPORTED_ABIS.joinToString(","))
            .put("node_version_required", NODE_VERSION)
            .put("source", "Original morluto/rea b912ec184ca2ecbd5b59d046187be5b4a59ca3c1")
            .put("entrypoint_sha256_expected", ENTRY_SHA)
            .put("entrypoint_unmodified", false)
        val node = File(context.applicationInfo.nativeLibraryDir, "librea_node.so")
        // Returns before any extraction when no Node binary is installed for this device's ABI.
        if (!node.isFile) return report(result.put("status", "node_24_22_1_not_packaged_for_this_abi"))
        // Held outside the try so the finally block can stop the server whatever happens.
        var child: Process? = null
        try {
            val runtime = prepareRuntime()
            val entrypoint = File(runtime, "scripts/rea.mjs")
            result.put("entrypoint_sha256_observed", sha(entrypoint)).put("entrypoint_unmodified", sha(entrypoint) == ENTRY_SHA)
            result.put("rea_version", "6.8.0")

            val versionProcess = nodeProcess(listOf(node.absolutePath, "--version"), runtime).start()
            val reportedVersion = versionProcess.inputStream.bufferedReader().readText().trim()
            val versionError = versionProcess.errorStream.bufferedReader().readText().take(400)
            val versionCompleted = versionProcess.waitFor(12, TimeUnit.SECONDS)
            if (!versionCompleted) versionProcess.destroyForcibly()
            // Observed values are recorded before the require, so a wrong version still shows up
            // in the report.
            result.put("node_exec_from_apk", versionCompleted && versionProcess.exitValue() == 0)
                .put("node_version_observed", reportedVersion)
                .put("node_exec_stderr", versionError)
            require(versionCompleted && versionProcess.exitValue() == 0 && reportedVersion == NODE_VERSION) {
                "Packaged Node did not execute as the exact required release"
            }

            val process = nodeProcess(listOf(node.absolutePath, entrypoint.absolutePath, "mcp"), runtime).start()
            child = process
            // Capacity of 1024 messages; readStdout waits at most 1.5 s for space before that
            // message is dropped.
            val messages = LinkedBlockingQueue<JSONObject>(1024)
            val errors = StringBuilder()
            // Both reader threads are daemons, so they do not keep the app alive; they end when
            // the child's streams close.
            Thread({ readStdout(process, errors, messages) }, "rea-upstream-mcp-stdout").apply { isDaemon = true; start() }
            Thread({
                // A line is appended only while the buffer is under 4,500 chars and is cut to 300,
                // so the buffer stays under about 4,800 chars.
                try { process.errorStream.bufferedReader().forEachLine { line -> synchronized(errors) {
                    if (errors.length < 4_500) errors.append(line.take(300)).append('\n') } } } catch (_: Exception) {}
            }, "rea-upstream-mcp-stderr").apply { isDaemon = true; start() }
            val writer = process.outputStream.bufferedWriter()
            var requestId = 0
            // Notifications carry no id and return -1; requests get the next sequential id.
            fun send(method: String, params: JSONObject?, notification: Boolean): Int {
                // Request ids start at 1; the 0 for notifications is never sent.
                val id = if (notification) 0 else ++requestId
                writer.write(JSONObject().put("jsonrpc", "2.0").put("method", method)
                    .apply { if (!notification) put("id", id); if (params != null) put("params", params) }.toString())
                writer.newLine(); writer.flush(); return if (notification) -1 else id
            }
            val initId = send("initialize", JSONObject().put("protocolVersion", "2025-11-25")
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "Remote AI embedded REA probe").put("version", "0.46.0")), false)
            val initialized = await(messages, process, errors, initId, 90)
            // A JSON-RPC error reply carries "error" instead of "result", so a missing result
            // becomes an exception that the catch turns into the report.
            val initResult = initialized.optJSONObject("result") ?: throw IllegalStateException(
                "REA MCP initialize failed: ${initialized.toString().take(1_000)}")
            result.put("mcp_initialize_success", true)
                .put("server_name", initResult.optJSONObject("serverInfo")?.optString("name").orEmpty())
                .put("server_version", initResult.optJSONObject("serverInfo")?.optString("version").orEmpty())
            // MCP expects the initialized notification after the initialize response and before
            // further requests.
            send("notifications/initialized", null, true)

            // A linked set drops duplicate names across pages and keeps their order.
            val names = linkedSetOf<String>()
            var cursor: String? = null
            // Reads at most 8 pages and stops early once nextCursor is absent or blank.
            for (pageIndex in 0 until 8) {
                val id = send("tools/list", JSONObject().apply { if (cursor != null) put("cursor", cursor) }, false)
                val response = await(messages, process, errors, id, 80)
                val page = response.optJSONObject("result") ?: throw IllegalStateException(
                    "REA tools/list error: ${response.toString().take(500)}")
                val tools = page.optJSONArray("tools") ?: JSONArray()
                for (index in 0 until tools.length()) names += tools.getJSONObject(index).getString("name")
                cursor = page.optString("nextCursor", "").ifBlank { null }
                if (cursor == null) break
            }
            result.put("upstream_tools_from_live_mcp", names.size)
                .put("upstream_original_tool_names_all_present", names.size == 234)
                .put("real_tool_in_inventory", names.contains("inspect_elf_notes"))
            // The inventory must be exactly 234 distinct names, so an extra tool fails as surely
            // as a missing one.
            require(names.size == 234 && names.contains("inspect_elf_notes")) { "Original REA MCP tool inventory incomplete" }

            val nativeLibrary = File(context.applicationInfo.nativeLibraryDir, "libssl.so")
            // The analysis input must be a regular file and not a symbolic link.
            require(nativeLibrary.isFile && !Files.isSymbolicLink(nativeLibrary.toPath())) {
                "APK installed native analysis ELF missing or symlinked"
            }
            val callId = send("tools/call", JSONObject().put("name", "inspect_elf_notes")
                .put("arguments", JSONObject().put("path", nativeLibrary.absolutePath)
                    .put("max_file_bytes", 16_777_216)
                    .put("max_entries", 48)), false)
            val call = await(messages, process, errors, callId, 90)
            val callResult = call.optJSONObject("result") ?: throw IllegalStateException(
                "REA actual tool failed: ${call.toString().take(1_200)}")
            val content = callResult.optJSONArray("content") ?: JSONArray()
            // Only the text of the first content element is kept; an empty or non-text reply gives
            // "".
            val excerpt = content.optJSONObject(0)?.optString("text").orEmpty()
            result.put("real_tool_called", "inspect_elf_notes").put("real_tool_input", nativeLibrary.absolutePath)
                .put("mcp_tool_is_error", callResult.optBoolean("isError", false))
                .put("mcp_tool_content_chars", excerpt.length)
                .put("mcp_tool_result_excerpt", excerpt.take(2_400))
            require(!callResult.optBoolean("isError", false) && excerpt.isNotBlank()) {
                "Original REA inspection did not return successful content"
            }
            result.put("ok", true).put("status", "upstream_rea_actual_mcp_tool_succeeded")
        } catch (error: Throwable) {
            // Catching Throwable also records Errors, so a report is always written.
            result.put("status", "upstream_rea_probe_failed").put("error_type", error.javaClass.simpleName)
                .put("error", error.message?.take(1_500) ?: "Unknown execution failure")
        } finally {
            // Asks the process to exit, waits two seconds, then forces it; runCatching keeps
            // cleanup failures from hiding the result.
            child?.let { active ->
                runCatching { active.destroy() }
                runCatching { if (!active.waitFor(2, TimeUnit.SECONDS)) active.destroyForcibly() }
            }
        }
        return report(result)
    }

    /**
     * Treats each stdout line as one JSON message and records lines that fail to parse; it ends at
     * end of stream or on a read error.
     */
    private fun readStdout(
        process: Process,
        diagnostics: StringBuilder,
        queue: LinkedBlockingQueue<JSONObject>,
    ) {
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    try {
                        // The Boolean from offer is ignored, so a message that cannot be queued
                        // within 1.5 s is lost.
                        queue.offer(JSONObject(line), 1_500, TimeUnit.MILLISECONDS)
                    } catch (_: Exception) {
                        synchronized(diagnostics) {
                            // This buffer is shared with the stderr reader, so once stderr has
                            // filled it past 2,000 chars, no more non-JSON lines are recorded.
                            if (diagnostics.length < 2_000) {
                                diagnostics.append("Non-JSON stdout: ").append(line.take(220)).append('\n')
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            synchronized(diagnostics) { diagnostics.append(error.javaClass.simpleName) }
        }
    }

    /**
     * Consumes queued messages until one carries the wanted id; any others taken along the way are
     * discarded.
     */
    private fun await(
        queue: LinkedBlockingQueue<JSONObject>,
        process: Process,
        diagnostics: StringBuilder,
        id: Int,
        timeoutSeconds: Long,
    ): JSONObject {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (System.nanoTime() < deadline) {
            // Polls in slices of at most 3 s, so process liveness is rechecked at least that often
            // until the deadline.
            val item = queue.poll(minOf(deadline - System.nanoTime(), TimeUnit.SECONDS.toNanos(3)), TimeUnit.NANOSECONDS)
            // Messages without an id read as -1, which never matches because request ids start at
            // 1.
            if (item != null && item.optInt("id", -1) == id) return item
            // A dead process with an empty queue can send no more replies, so the wait ends early.
            if (!process.isAlive && queue.isEmpty()) break
        }
        val output = synchronized(diagnostics) { diagnostics.toString().take(900) }
        throw IllegalStateException("REA MCP response not received; $output")
    }
}
