package live.remoteai.tv

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shell sessions run with the configured defaultShell, and the processes in /proc; beforeMutation is invoked before
 * starting, feeding or ending one.
 */
class CommanderProcesses(
    private val context: Context,
    private val settings: () -> JSONObject,
    private val beforeMutation: (File?) -> Unit,
) {
    private class Session(val pid: Int, val command: String, val process: Process,
        val chunks: LinkedBlockingQueue<String> = LinkedBlockingQueue(),
        val started: Long = System.currentTimeMillis(), @Volatile var ended: Long = 0L) {
        lateinit var reader: Thread
    }
    private val sessions = ConcurrentHashMap<Int, Session>()

    // At least 1 ms: Thread.join(0) would wait forever.
    private fun timeout(args: JSONObject) = args.optLong("timeout_ms", 5_000).coerceAtLeast(1)

    private fun session(args: JSONObject): Session = args.getInt("pid").let { sessions[it] ?: throw IllegalArgumentException("Unknown process session $it") }

    /** The output since the last read: waits up to timeoutMs for the first chunk while the session can still write. */
    private fun drain(session: Session, timeoutMs: Long): String {
        val out = StringBuilder()
        if (session.reader.isAlive) session.chunks.poll(timeoutMs, TimeUnit.MILLISECONDS)?.let(out::append)
        while (true) out.append(session.chunks.poll() ?: break)
        return out.toString()
    }

    private fun state(session: Session) = JSONObject().put("pid", session.pid).put("command", session.command).put("running", session.process.isAlive)
        .put("exit_code", if (session.process.isAlive) JSONObject.NULL else session.process.exitValue())

    fun start(args: JSONObject): String {
        beforeMutation(null)
        val command = args.getString("command")
        val config = settings()
        val program = command.trim().split(Regex("\\s+")).first().substringAfterLast('/')
        val blocked = config.getJSONArray("blockedCommands")
        if ((0 until blocked.length()).any { blocked.optString(it) == program }) throw SecurityException("Command is blocked: $program")
        val shell = config.getString("defaultShell")
        // The shell prints its PID, then execs "<shell> -c <command>" in place, so the PID is the session's.
        val process = ProcessBuilder(shell, "-c", "echo \$\$; exec \"\$0\" -c \"\$1\"", shell, command)
            .directory(context.filesDir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        val session = Session(checkNotNull(output.readLine()?.toIntOrNull()) { "$shell gave no PID" }, command, process)
        session.reader = Thread({
            val buffer = CharArray(8_192)
            // The stream is closed when the session is terminated.
            runCatching { while (true) { val count = output.read(buffer); if (count < 0) break; session.chunks.put(String(buffer, 0, count)) } }
            process.waitFor()
            session.ended = System.currentTimeMillis()
        }, "CommanderProcess-${session.pid}").apply { start() }
        sessions[session.pid] = session
        session.reader.join(timeout(args))
        return state(session).put("output", drain(session, 0)).toString(2)
    }

    fun read(args: JSONObject): String = session(args).let { state(it).put("output", drain(it, timeout(args))).toString(2) }

    fun interact(args: JSONObject): String {
        beforeMutation(null)
        val session = session(args)
        session.process.outputStream.apply { write((args.getString("input") + "\n").toByteArray()); flush() }
        return read(args)
    }

    fun terminate(args: JSONObject): String {
        beforeMutation(null)
        val session = session(args)
        session.process.destroy()
        session.process.waitFor(2, TimeUnit.SECONDS)
        return state(session).toString(2)
    }

    fun list(): String {
        val list = JSONArray()
        sessions.values.sortedBy { it.started }.forEach {
            list.put(state(it).put("runtime_ms", (if (it.ended > 0) it.ended else System.currentTimeMillis()) - it.started))
        }
        return JSONObject().put("sessions", list).put("count", list.length()).toString(2)
    }

    fun processes(): String {
        val list = JSONArray()
        File("/proc").listFiles().orEmpty().mapNotNull { it.name.toIntOrNull() }.sorted().forEach { pid ->
            runCatching { File("/proc/$pid/cmdline").readText() }.onSuccess {
                list.put(JSONObject().put("pid", pid).put("command", it.replace('\u0000', ' ').trim()))
            }
        }
        return JSONObject().put("processes", list).put("count", list.length()).toString(2)
    }

    fun kill(args: JSONObject): String {
        beforeMutation(null)
        val pid = args.getInt("pid")
        val process = ProcessBuilder(settings().getString("defaultShell"), "-c", "kill $pid").redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        check(process.waitFor() == 0) { "kill $pid failed: $output" }
        return "Sent kill to process $pid"
    }
}
