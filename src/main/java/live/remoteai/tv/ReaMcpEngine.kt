/*
 * Queues REA tool calls as jobs on one background thread and runs each through a Node child
 * process that speaks line-delimited JSON-RPC over stdin and stdout, keeping job state and raw
 * results as files in the no-backup directory. submit writes a queued journal entry and returns at
 * once. The worker calls execute, which starts the server and completes the handshake when needed
 * before sending tools/call. jobStatus reads the journal, and jobRead pages the saved output in
 * byte chunks that end on UTF-8 character boundaries. The process handles, streams and readiness
 * flags are fields shared by every call.
 */
package live.remoteai.tv

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the original REA MCP server (`node rea.mjs mcp`) as a child process.
 *
 * The app contributes only process lifecycle, persistence and explicit
 * “call -> job -> read” envelopes.
 */
object ReaMcpEngine {
    /**
     * One worker thread runs jobs one at a time in submit order, so requests never overlap on the
     * child's pipes. The daemon flag keeps this thread from holding the runtime open.
     */
    private val background = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "remoteai-original-rea-mcp").apply { isDaemon = true }
    }

    @Volatile private var process: Process? = null
    private var input: BufferedReader? = null
    private var output: BufferedWriter? = null
    /**
     * Incremented before each request and used only on the worker thread; exchange matches
     * responses by this id.
     */
    private var seq = 0
    @Volatile private var ready = false
    @Volatile private var startedAt = 0L
    @Volatile private var upstreamCount = 0
    @Volatile private var lastError = ""
    /**
     * Guarded by synchronized(stderr): the stderr reader thread appends to it and exchange reads
     * its tail.
     */
    private val stderr = StringBuilder()

    /**
     * Writes a temp file and renames it over the job file, so the job file is replaced whole
     * rather than rewritten in place. Keys in more overwrite base fields of the same name. If the
     * rename fails, the old file is deleted and the rename retried, and a second failure throws.
     */
    @Synchronized
    private fun journal(context: Context, id: String, state: String, tool: String, more: JSONObject = JSONObject()) {
        val file = File(context.noBackupFilesDir, "rea-job-$id.json")
        val out = JSONObject().put("job_id", id).put("tool", tool).put("state", state).put("updated_at_ms", System.currentTimeMillis())
        for (k in more.keys()) out.put(k, more.get(k))
        val temp = File(context.noBackupFilesDir, "rea-job-$id.tmp")
        temp.writeText(out.toString())
        if (!temp.renameTo(file)) { file.delete(); require(temp.renameTo(file)) { "Could not save original REA job state" } }
    }

    /**
     * Accepts exactly 36 hex digits or hyphens, the shape of a UUID string, so the id cannot add
     * path separators or dots to a file name.
     */
    private fun safeId(id: String): String {
        require(Regex("[0-9a-fA-F-]{36}").matches(id)) { "A valid REA task identifier is required" }
        return id
    }

    /**
     * Reports without starting the server; mcp_ready is true only after a completed handshake
     * while the process is still alive.
     */
    fun status(context: Context): JSONObject {
        val node = File(context.applicationInfo.nativeLibraryDir, "librea_node.so")
        return JSONObject()
            .put("ok", true).put("engine", "Original sample-author/rea 6.8.0 MCP")
            .put("node_required", "v24.22.1").put("node_binary_present", node.isFile)
            .put("android_abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .put("original_tools_total", 234).put("execution", "local_Android_app_UID")
            .put("task_mode", "async_MCP_queue")
            .put("mcp_ready", ready && process?.isAlive == true).put("server_tool_count_verified", upstreamCount)
            .put("last_start_ms", startedAt).put("last_error", lastError.take(1500))
    }

    /**
     * Unknown names are rejected before anything is queued. The application context is captured so
     * the queued task does not keep the caller's context alive.
     */
    fun submit(context: Context, name: String, args: JSONObject, catalog: ReaOfficialCatalog): JSONObject {
        if (!catalog.contains(name)) throw IllegalArgumentException("Unknown original REA tool: $name")
        val app = context.applicationContext
        val id = UUID.randomUUID().toString()
        journal(app, id, "queued", name)
        background.execute {
            journal(app, id, "running", name, JSONObject().put("started_at_ms", System.currentTimeMillis()))
            try {
                val result = execute(app, name, args, catalog)
                // An MCP result flagged isError is still saved and readable; it is recorded as
                // tool_error rather than as an engine failure.
                val mcpError = result.optBoolean("isError", false)
                val bytes = result.toString().toByteArray(Charsets.UTF_8)
                File(app.noBackupFilesDir, "rea-job-$id-output.json").outputStream().use { it.write(bytes) }
                // Lowercase hex SHA-256 of exactly the saved bytes, so a client that joins all
                // chunks can check the result against it.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                journal(app, id, if (mcpError) "tool_error" else "succeeded", name, JSONObject()
                    .put("completed_at_ms", System.currentTimeMillis()).put("original_mcp_result_is_error", mcpError)
                    .put("result_bytes", bytes.size).put("result_sha256", digest).put("read_tool", "rea.job.read"))
            } catch (error: Throwable) {
                // Start, handshake, exchange or file failures land here; no output file is
                // written, so jobRead only returns the status for this job.
                lastError = error.toString()
                journal(app, id, "engine_error", name, JSONObject().put("error", error.toString().take(3000))
                    .put("completed_at_ms", System.currentTimeMillis()))
            }
        }
        return JSONObject().put("ok", true).put("status", "queued").put("job_id", id).put("upstream_tool", name)
            .put("note", "Not executed yet. Poll rea.job.status, then rea.job.read.")
    }

    /**
     * A malformed id throws before any file is touched; a well-formed id with no journal gives ok
     * false and unknown_job.
     */
    fun jobStatus(context: Context, id: String): JSONObject {
        val file = File(context.noBackupFilesDir, "rea-job-${safeId(id)}.json")
        return if (!file.isFile) JSONObject().put("ok", false).put("state", "unknown_job")
        else JSONObject(file.readText()).put("ok", true)
    }

    fun jobRead(context: Context, id: String, offset: Long, limit: Int): JSONObject {
        val status = jobStatus(context, id)
        if (!status.optBoolean("ok", false)) return status
        val state = status.optString("state")
        // Only succeeded and tool_error jobs have an output file; queued, running and engine_error
        // jobs return their status with a note.
        if (state != "succeeded" && state != "tool_error") return status.put("note", "Original REA execution has no completed result yet.")
        val file = File(context.noBackupFilesDir, "rea-job-${safeId(id)}-output.json")
        require(file.isFile) { "Original MCP response has not been saved" }
        // A negative offset becomes 0 and one past the end becomes total, which yields an empty
        // chunk and a null next_offset.
        val total = file.length(); val start = offset.coerceIn(0L, total)
        // Example: a 50000-byte ASCII result with limit 100000 reads 24576 bytes (next 24576), then
        // 24576 (next 49152), then 848 (next null). A chunk that would end inside a multibyte
        // character ends before it, unless the limit is too small to hold that character.
        val chunkSize = limit.coerceIn(1, 24_576)
        // One byte past the chunk is read when available, so the loop below can tell whether the
        // cut falls inside a character.
        val bytes = ByteArray(minOf(chunkSize + 1L, total - start).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        var size = minOf(chunkSize, bytes.size)
        // A byte matching 10xxxxxx is a continuation byte, so the cut moves back until the next
        // byte starts a character. Example: with chunkSize 24576, if byte 24576 continues a
        // two-byte character that starts at 24575, size becomes 24575 and that character opens the
        // next chunk. Size never drops below 1, and no trimming happens when the chunk reaches end
        // of file.
        while (size in 2 until bytes.size && bytes[size].toInt() and 0xC0 == 0x80) size--
        return JSONObject().put("ok", true).put("job_id", id).put("state", state)
            .put("byte_offset", start).put("total_result_bytes", total)
            .put("next_offset", (start + size).takeIf { it < total } ?: JSONObject.NULL)
            .put("upstream_mcp_result_chunk", String(bytes, 0, size, Charsets.UTF_8))
            .put("sha256", status.optString("result_sha256"))
            .put("note", "Paged raw UTF-8 JSON; reassemble by byte offset for large results.")
    }

    /**
     * Blocks until a response with the matching id arrives or stdout closes, and throws on a
     * JSON-RPC error, a missing result or a closed stream.
     */
    private fun exchange(method: String, params: JSONObject?): JSONObject {
        val current = process ?: throw IllegalStateException("Original MCP process absent")
        require(current.isAlive) { "Original MCP process exited" }
        val stdin = output ?: throw IllegalStateException("Original MCP stdin unavailable")
        val stdout = input ?: throw IllegalStateException("Original MCP stdout unavailable")
        val id = ++seq
        stdin.write(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).also { request ->
            if (params != null) request.put("params", params)
        }.toString()); stdin.newLine(); stdin.flush()
        // Skip non-JSON lines and responses to other requests until ours arrives.
        while (true) {
            val line = stdout.readLine() ?: break
            val response = try { JSONObject(line) } catch (_: Exception) { continue }
            // Notifications carry no id and read as -1, so they are skipped along with other
            // responses.
            if (response.optInt("id", -1) != id) continue
            if (response.has("error")) error("Original MCP $method error: ${response["error"].toString().take(1200)}")
            return response.optJSONObject("result") ?: error("Original REA returned no MCP result for $method")
        }
        val diagnostic = synchronized(stderr) { stderr.toString().takeLast(1000) }
        error("Original REA MCP closed stdout; $diagnostic")
    }

    /**
     * A notification with no id, so no response is awaited; it is sent after initialize succeeds
     * and before any tools/list request.
     */
    private fun notifyInitialized() { output?.apply { write(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized").toString()); newLine(); flush() } }

    /**
     * Does nothing while a handshaken process is alive; otherwise it kills any old process and
     * clears all shared state before launching a new one.
     */
    private fun start(context: Context, catalog: ReaOfficialCatalog) {
        if (ready && process?.isAlive == true) return
        runCatching { process?.destroyForcibly() }
        process = null; input = null; output = null; ready = false; upstreamCount = 0; stderr.setLength(0)
        val node = File(context.applicationInfo.nativeLibraryDir, "librea_node.so")
        require(node.isFile) { "Exact Node 24.22.1 missing for this Android architecture" }
        val runtime = ReaUpstreamRuntime(context); val runtimeRoot = runtime.prepareRuntime(); val script = File(runtimeRoot, "scripts/rea.mjs")
        val current = runtime.nodeProcess(listOf(node.absolutePath, script.absolutePath, "mcp"), runtimeRoot).start()
        process = current; input = current.inputStream.bufferedReader(Charsets.UTF_8); output = current.outputStream.bufferedWriter(Charsets.UTF_8); startedAt = System.currentTimeMillis()
        // Keep a bounded tail of the server's stderr for diagnostics.
        Thread({ runCatching { current.errorStream.bufferedReader(Charsets.UTF_8).forEachLine { line -> synchronized(stderr) { if (stderr.length > 8192) stderr.delete(0, stderr.length - 4096); stderr.append(line.take(800)).append('\n') } } } }, "rea-original-stderr").apply { isDaemon = true; start() }
        try {
            val serverInfo = exchange("initialize", JSONObject().put("protocolVersion", "2025-11-25")
                .put("capabilities", JSONObject()).put("clientInfo", JSONObject().put("name", "Remote AI TV Original REA").put("version", BuildConfig.VERSION_NAME))).optJSONObject("serverInfo")
            // Confirms the server identity before any tool is listed or called.
            require(serverInfo?.optString("name") == "rea") { "This process is not the original REA MCP server" }
            notifyInitialized()
            val names = linkedSetOf<String>(); var cursor: String? = null
            // Follows nextCursor for at most 30 pages; a blank or absent cursor ends the listing.
            for (attempt in 0 until 30) {
                val page = exchange("tools/list", JSONObject().apply { cursor?.let { put("cursor", it) } })
                val tools = page.optJSONArray("tools") ?: JSONArray(); for (i in 0 until tools.length()) names.add(tools.getJSONObject(i).getString("name"))
                cursor = page.optString("nextCursor", "").takeIf { it.isNotBlank() }; if (cursor == null) break
            }
            // The server's names must match the catalog exactly and number 234, or the catch below
            // kills the process.
            require(names.size == 234 && names == catalog.names()) { "Actual REA server catalog differs from 234 original contracts: ${names.size}" }
            upstreamCount = 234; ready = true; lastError = ""
        } catch (error: Throwable) {
            // A failed handshake leaves no live process behind, so the next call starts from
            // scratch.
            ready = false; runCatching { current.destroyForcibly() }; process = null; throw error
        }
    }

    private fun execute(context: Context, name: String, args: JSONObject, catalog: ReaOfficialCatalog): JSONObject {
        return try {
            start(context, catalog)
            exchange("tools/call", JSONObject().put("name", name).put("arguments", args))
        } catch (error: Throwable) {
            lastError = error.toString()
            // A dead process is cleared so the next job restarts it. A live one, for example after
            // a JSON-RPC error response, is kept and reused.
            if (process?.isAlive != true) { process = null; ready = false; upstreamCount = 0 }
            throw error
        }
    }
}
