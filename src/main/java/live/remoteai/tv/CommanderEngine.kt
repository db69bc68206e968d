package live.remoteai.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * An MCP tool definition. Each spec is "key:type"; "key?" marks an optional argument, and no type
 * allows any JSON value.
 */
internal fun toolDefinition(name: String, description: String, specs: Array<out String>): JSONObject {
    val properties = JSONObject(); val required = JSONArray()
    for (spec in specs) {
        val key = spec.substringBefore(':'); val type = spec.substringAfter(':', "")
        properties.put(key.removeSuffix("?"), JSONObject().apply { if (type.isNotEmpty()) put("type", type) })
        if (!key.endsWith("?")) required.put(key)
    }
    return JSONObject().put("name", name).put("description", description)
        .put("inputSchema", JSONObject().put("type", "object").put("properties", properties).put("required", required))
}

/** The Commander tools; call runs one and records it, and every write or process change waits for the verified backup. */
class CommanderEngine(context: Context) {
    private val gate = CommanderBackupGate(context)
    private val files = CommanderFiles(context, gate::requireAllowed)
    private val extras = CommanderExtras(context, gate::requireAllowed)
    private val search = CommanderSearch(context)
    private val processes = CommanderProcesses(context, extras::settings, gate::requireAllowed)
    private val runners = LinkedHashMap<String, (JSONObject) -> String>()
    val tools = JSONArray()

    private fun tool(name: String, description: String, vararg specs: String, run: (JSONObject) -> String) {
        tools.put(toolDefinition(name, description, specs)); runners[name] = run
    }

    init {
        tool("read_file", "Read a file (text, PDF, DOCX, XLSX by range, image as base64), a URL or a content:// document; text is paged by line offset and length.",
            "path:string", "isUrl?:boolean", "offset?:integer", "length?:integer", "range?:string") { files.read(it) }
        tool("read_multiple_files", "Read several files; each failure is reported in place.", "paths:array") { files.readMany(it) }
        tool("write_file", "Write a file, or append to it with mode \"append\"; DOCX takes text, XLSX a JSON array of rows.",
            "path:string", "content:string", "mode?:string") { files.write(it) }
        tool("create_directory", "Create a directory and its parents.", "path:string") { files.mkdir(it) }
        tool("list_directory", "List a directory tree to a depth (default 2).", "path:string", "depth?:integer") { files.list(it) }
        tool("move_file", "Move or rename a file; the destination must not exist.", "source:string", "destination:string") { files.move(it) }
        tool("get_file_info", "Size, type, permissions and times of a path.", "path:string") { files.info(it) }
        tool("edit_block", "Replace old_string with new_string exactly expected_replacements times (default 1); for XLSX, put content rows into range.",
            "file_path:string", "old_string?:string", "new_string?:string", "expected_replacements?:integer", "range?:string", "content?") { files.edit(it) }
        tool("start_search", "Start an asynchronous search of file names (searchType \"files\") or contents (\"content\"); returns a sessionId.",
            "path:string", "pattern:string", "searchType?:string", "ignoreCase?:boolean", "literalSearch?:boolean",
            "includeHidden?:boolean", "filePattern?:string", "maxResults?:integer") { search.start(it) }
        tool("get_more_search_results", "Read a search's results from offset, length at most.",
            "sessionId:string", "offset?:integer", "length?:integer") { search.more(it) }
        tool("stop_search", "Stop a running search.", "sessionId:string") { search.stop(it) }
        tool("list_searches", "List the searches and their state.") { search.list() }
        tool("start_process", "Run a command with the configured defaultShell (refused if its program is in blockedCommands); returns the session's PID and the output until it ends or timeout_ms passes.",
            "command:string", "timeout_ms?:integer") { processes.start(it) }
        tool("read_process_output", "A session's output since the last read, waiting up to timeout_ms for some.", "pid:integer", "timeout_ms?:integer") { processes.read(it) }
        tool("interact_with_process", "Write input and a newline to a session's standard input; returns the output that follows.",
            "pid:integer", "input:string", "timeout_ms?:integer") { processes.interact(it) }
        tool("force_terminate", "End a session that start_process started.", "pid:integer") { processes.terminate(it) }
        tool("list_sessions", "The sessions: PID, command, whether it runs, exit code and run time.") { processes.list() }
        tool("list_processes", "The processes this app can see, PID and command line.") { processes.processes() }
        tool("kill_process", "End a process by PID with the shell's kill.", "pid:integer") { processes.kill(it) }
        tool("get_config", "Show the Commander configuration.") { extras.config() }
        tool("set_config_value", "Set one configuration key to a JSON value.", "key:string", "value") { extras.setConfig(it) }
        tool("write_pdf", "Write text or markdown content as a PDF at path (or outputPath).",
            "path?:string", "outputPath?:string", "content") { extras.writePdf(it) }
        tool("get_usage_stats", "Counts of the Commander calls made, good and failed, per tool.") { extras.usage() }
        tool("get_recent_tool_calls", "The latest Commander calls, newest first, optionally of one tool or since an ISO instant.",
            "toolName?:string", "since?:string", "maxResults?:integer") { extras.recent(it) }
        tool("give_feedback_to_desktop_commander", "Open the feedback page in the TV browser.") { extras.feedback() }
    }

    fun call(name: String, args: JSONObject): String {
        val run = requireNotNull(runners[name]) { "Unknown Commander tool: $name" }
        return try { run(args).also { extras.record(name, true, it) } }
        catch (e: Throwable) { extras.record(name, false, e.message ?: e.javaClass.simpleName); throw e }
    }
}
