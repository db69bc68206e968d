package live.remoteai.tv

import android.content.Context
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Whether Android's input command works for this app's user without extra approval. */
object TvInputControl {
    private const val BINARY = "/system/bin/input"
    private var probe: JSONObject? = null

    /** Runs once per process; KEYCODE_UNKNOWN reaches no app, so the probe changes nothing. */
    @Synchronized private fun probe(): JSONObject = probe ?: JSONObject().put("binary", BINARY).also { result ->
        val present = File(BINARY).isFile
        result.put("present", present).put("verified", false)
        if (present) try {
            val process = ProcessBuilder(BINARY, "keyevent", KeyEvent.KEYCODE_UNKNOWN.toString())
                .redirectErrorStream(true).start()
            if (process.waitFor(10, TimeUnit.SECONDS)) {
                result.put("exit_code", process.exitValue()).put("verified", process.exitValue() == 0)
            } else { process.destroy(); result.put("error", "timed out") }
        } catch (e: Exception) { result.put("error", e.javaClass.simpleName) }
        probe = result
    }

    fun verified(context: Context): Boolean = probe().optBoolean("verified")

    fun status(context: Context): JSONObject = JSONObject(probe().toString())
}
