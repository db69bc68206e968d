/*
 * Runs filename or line-content searches on background threads and lets callers page through the
 * matches while they build up. start checks the arguments, stores a Search record in the shared
 * map under a random UUID, and starts a thread running runSearch, which appends to that record's
 * synchronized match list. more, stop and list look records up in the same map by id and report
 * status from the stopped flag first, then completed. Nothing removes records from the map, so
 * finished and stopped sessions can still be paged.
 */
package live.remoteai.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.PathMatcher
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Cancellable asynchronous file and content search. */
class CommanderSearch(private val context: Context) {
    /**
     * Per-session state shared between the worker thread and callers: matches is a synchronized
     * list and the flags are atomic or volatile, so other threads see updates without extra
     * locking.
     */
    private class Search(
        val id: String, val root: String, val kind: String, val pattern: String,
        val matches: MutableList<String> = Collections.synchronizedList(mutableListOf()),
        val stopped: AtomicBoolean = AtomicBoolean(false),
        @Volatile var completed: Boolean = false,
        @Volatile var error: String = ""
    )
    private val searches = ConcurrentHashMap<String, Search>()

    @Throws(IOException::class, JSONException::class)
    fun start(args: JSONObject): String {
        val input = File(args.getString("path"))
        /**
         * Relative paths resolve against the app's files directory, and canonicalFile resolves "."
         * and ".." segments before the existence check.
         */
        val root = if (input.isAbsolute) input else File(context.filesDir, args.getString("path"))
        val canonicalRoot = root.canonicalFile
        if (!canonicalRoot.exists()) throw IllegalArgumentException("Search path not found: ${canonicalRoot.absolutePath}")
        val pattern = args.getString("pattern")
        if (pattern.isBlank()) throw IllegalArgumentException("Search pattern is required")
        val kind = args.optString("searchType", "files")
        if (kind != "files" && kind != "content") throw IllegalArgumentException("searchType must be files or content")
        val search = Search(UUID.randomUUID().toString(), canonicalRoot.absolutePath, kind, pattern)
        val ignoreCase = args.optBoolean("ignoreCase", true)
        val literal = args.optBoolean("literalSearch", false)
        val includeHidden = args.optBoolean("includeHidden", false)
        val filePattern = args.optString("filePattern", "")
        /**
         * Zero or negative values mean no limit, so maxResults 0 becomes Int.MAX_VALUE.
         */
        val maxResults = args.optInt("maxResults", Int.MAX_VALUE).takeIf { it > 0 } ?: Int.MAX_VALUE
        /**
         * The regex is compiled here, so a bad pattern fails this call rather than the worker. In
         * literal mode it stays null, which keeps regex!! in runSearch reachable only when literal
         * is false.
         */
        val regex = if (literal) null else try {
            Regex(pattern, if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet())
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid search regex: ${e.message}")
        }
        /**
         * The glob is matched against the file name alone (see the fileName call below), so
         * "*.txt" matches at any depth.
         */
        val matcher = if (filePattern.isBlank()) null else FileSystems.getDefault().getPathMatcher("glob:$filePattern")
        /**
         * The session is registered before the thread starts, so more and stop can find it as soon
         * as start returns.
         */
        searches[search.id] = search
        Thread({
            runSearch(canonicalRoot, search, maxResults, matcher, kind, literal, pattern, ignoreCase, regex, includeHidden)
        }, "CommanderSearch-${search.id.take(6)}").start()
        return JSONObject().put("sessionId", search.id).put("searchType", kind).put("path", canonicalRoot.absolutePath)
            .put("pattern", pattern).put("status", "started_async")
            .put("note", "Retrieve matches with get_more_search_results using sessionId").toString(2)
    }

    private fun runSearch(root: File, search: Search, maxResults: Int, matcher: PathMatcher?,
            kind: String, literal: Boolean, pattern: String, ignoreCase: Boolean, regex: Regex?, includeHidden: Boolean) {
        try {
            // onEnter prunes hidden directories and stops descent once stopped is set, and hidden
            // files are skipped. The root is always searched, even when hidden.
            val sequence = if (root.isDirectory) root.walkTopDown().onEnter { !search.stopped.get() && (includeHidden || !it.isHidden || it == root) }
                           else sequenceOf(root)
            for (file in sequence) {
                // Only this thread adds matches, and the limit is checked before each file and
                // each line, so the list never grows past maxResults.
                if (search.stopped.get() || search.matches.size >= maxResults) break
                // Skips directories, hidden files other than the root, and names that fail the
                // glob.
                if (!file.isFile || !includeHidden && file.isHidden && file != root || matcher != null && !matcher.matches(file.toPath().fileName)) continue
                if (kind == "files") {
                    val found = if (literal) file.name.contains(pattern, ignoreCase = ignoreCase) else regex!!.containsMatchIn(file.name)
                    if (found) search.matches.add(file.absolutePath)
                } else try {
                    file.bufferedReader().use { reader ->
                        var lineNumber = 0
                        for (line in reader.lineSequence()) {
                            if (search.stopped.get() || search.matches.size >= maxResults) break
                            lineNumber++
                            val found = if (literal) line.contains(pattern, ignoreCase = ignoreCase) else regex!!.containsMatchIn(line)
                            if (found) search.matches.add("${file.absolutePath}:$lineNumber:${line.take(400)}")
                        }
                    }
                } catch (_: Exception) { /* binary/unreadable file */ }
            }
        } catch (throwable: Exception) { search.error = "${throwable::class.java.simpleName}: ${throwable.message ?: ""}" }
        finally { search.completed = true }
    }

    @Throws(JSONException::class)
    fun more(args: JSONObject): String {
        val id = args.getString("sessionId")
        val search = searches[id] ?: throw IllegalArgumentException("Unknown search session $id")
        val offset = args.optInt("offset", 0).coerceAtLeast(0)
        val length = args.optInt("length", 100).coerceAtLeast(0)
        // The copy is taken under the list's lock because drop iterates it. For example, with 250
        // matches, offset 200 and length 100 return 50 results; an offset past the end returns
        // none.
        val slice = synchronized(search.matches) { search.matches.drop(offset).take(length) }
        // "stopped" wins even if the worker has also completed, and total_matches can grow between
        // calls while the search runs.
        return JSONObject().put("sessionId", id).put("status", if (search.stopped.get()) "stopped" else if (search.completed) "completed" else "running")
            .put("total_matches", search.matches.size).put("offset", offset).put("results", JSONArray(slice))
            .put("error", search.error).toString(2)
    }

    @Throws(JSONException::class)
    fun stop(args: JSONObject): String {
        val id = args.getString("sessionId")
        val search = searches[id] ?: throw IllegalArgumentException("Unknown search session $id")
        // Only sets the flag; the worker notices it at its next per-file or per-line check, not at
        // once.
        search.stopped.set(true)
        return "Search stop requested for $id; matches=${search.matches.size}"
    }

    @Throws(JSONException::class)
    fun list(): String {
        val sessions = JSONArray()
        // Sorting by random UUID keeps the order stable between calls but unrelated to start time.
        searches.values.sortedBy { it.id }.forEach { sessions.put(JSONObject().put("sessionId", it.id).put("path", it.root)
            .put("pattern", it.pattern).put("searchType", it.kind).put("matches", it.matches.size)
            .put("status", if (it.stopped.get()) "stopped" else if (it.completed) "completed" else "running")) }
        return JSONObject().put("searches", sessions).put("count", sessions.length()).toString(2)
    }
}
