/*
 * Drives CommanderEngine through its name-based call entry point with JSON arguments, as a client
 * would. Files go to app.filesDir, which calls within a test share. The tests check three things:
 * writes are refused until TvDurableBackup has a chosen folder, content search runs as a session
 * that is polled until it leaves "running", and usage stats count tool calls with success and
 * failure apart.
 */
package live.remoteai.tv

import android.content.Intent
import java.io.File
import java.io.FileNotFoundException
import live.remoteai.tv.stubs.LocalDocumentsProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommanderEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = CommanderEngine(app)
    /**
     * Forwards to engine.call. A tool that needs no arguments gets an empty JSONObject.
     */
    private fun call(name: String, args: JSONObject = JSONObject()) = engine.call(name, args)

    @Test fun writesWaitForTheVerifiedBackupAndNeverTouchItsFile() {
        val note = JSONObject().put("path", "note.txt").put("content", "hello")
        // With no backup folder chosen, write_file throws SecurityException and nothing reaches
        // filesDir.
        assertThrows(SecurityException::class.java) { call("write_file", note) }
        assertFalse(File(app.filesDir, "note.txt").exists())

        // Picking the tree URI of a local folder with read and write grants and allowFirstCapture
        // = true is what lets the next write_file succeed.
        LocalDocumentsProvider.install()
        val folder = File(app.cacheDir, "owner-folder").apply { mkdirs() }
        TvDurableBackup(app).selectFolder(LocalDocumentsProvider.treeUri(folder),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION, allowFirstCapture = true)
        assertTrue(call("write_file", note).startsWith("Successfully wrote"))
        assertEquals("hello", File(app.filesDir, "note.txt").readText())

        // The backup's own document name, read from status(), is used as a write target. That
        // write is refused with the exact message, and no file of that name appears in filesDir.
        val backupName = TvDurableBackup(app).status().getString("document_name")
        val error = assertThrows(SecurityException::class.java) { call("write_file", JSONObject().put("path", backupName).put("content", "{}")) }
        assertEquals("Immutable first-ever original backup is protected", error.message)
        assertFalse(File(app.filesDir, backupName).exists())
    }

    @Test fun contentSearchIsStartedReadAndStopped() {
        File(app.filesDir, "docs").mkdirs()
        File(app.filesDir, "docs/a.txt").writeText("alpha\nthe needle\nomega")
        File(app.filesDir, "docs/b.txt").writeText("nothing")
        // searchType "content" matches lines inside files. The reply is JSON carrying the
        // sessionId used by the later search calls.
        val id = JSONObject(call("start_search", JSONObject().put("path", "docs").put("pattern", "needle").put("searchType", "content")))
            .getString("sessionId")
        val more = JSONObject().put("sessionId", id)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s while the status is "running". Past the deadline the
        // test still goes on and reads whatever results exist.
        while (JSONObject(call("get_more_search_results", more)).getString("status") == "running" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val results = JSONObject(call("get_more_search_results", more)).getJSONArray("results")
        assertEquals(1, results.length())
        // Each result is the canonical path, the 1-based line number and the line text, joined by
        // colons. "the needle" is the second line, hence ":2". b.txt gives no match.
        assertEquals(File(app.filesDir, "docs/a.txt").canonicalPath + ":2:the needle", results.getString(0))

        // Stopping a search that has already finished still answers with its match count, and
        // list_searches then reports it as "stopped".
        assertEquals("Search stop requested for $id; matches=1", call("stop_search", more))
        val listed = JSONObject(call("list_searches")).getJSONArray("searches").getJSONObject(0)
        assertEquals(id, listed.getString("sessionId"))
        assertEquals("stopped", listed.getString("status"))
    }

    @Test fun everyCallIsRecordedOnceAndAnUnknownNameIsRefused() {
        assertThrows(FileNotFoundException::class.java) { call("read_file", JSONObject().put("path", "missing.txt")) }
        File(app.filesDir, "a.txt").writeText("x")
        call("get_file_info", JSONObject().put("path", "a.txt"))
        assertThrows(IllegalArgumentException::class.java) { call("execute_command", JSONObject()) }

        val usage = JSONObject(call("get_usage_stats"))
        // Only read_file and get_file_info count. The unknown execute_command throws
        // IllegalArgumentException and is left out, and get_usage_stats is not in the total it
        // reports.
        assertEquals(2, usage.getInt("totalToolCalls"))
        assertEquals(1, usage.getInt("successfulCalls"))
        assertEquals(1, usage.getInt("failedCalls"))

        // toolName filters the history. The failed read is the only read_file entry, and its
        // summary ends with the missing path.
        val recent = JSONObject(call("get_recent_tool_calls", JSONObject().put("toolName", "read_file")))
        assertEquals(1, recent.getInt("count"))
        val failed = recent.getJSONArray("calls").getJSONObject(0)
        assertFalse(failed.getBoolean("success"))
        assertTrue(failed.getString("result_summary").endsWith("missing.txt"))
    }
}
