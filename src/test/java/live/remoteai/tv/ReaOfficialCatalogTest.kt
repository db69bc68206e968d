package live.remoteai.tv

import java.io.File
import java.util.UUID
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
class ReaOfficialCatalogTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun submitRefusesANameOutsideTheCatalogAndWritesNoJob() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            ReaMcpEngine.submit(app, "run_anything", JSONObject(), ReaOfficialCatalog(app))
        }
        assertEquals("Unknown original REA tool: run_anything", error.message)
        assertEquals(emptyList<String>(), app.noBackupFilesDir.list().orEmpty().filter { it.startsWith("rea-job-") })
    }

    @Test fun catalogToolIsQueuedAndEndsInEngineErrorWithoutNode() {
        val queued = ReaMcpEngine.submit(app, "inspect_elf_notes", JSONObject().put("path", "/system/lib/libc.so"), ReaOfficialCatalog(app))
        assertEquals("queued", queued.getString("status"))
        val id = queued.getString("job_id")
        var job = ReaMcpEngine.jobStatus(app, id)
        val deadline = System.currentTimeMillis() + 20_000
        while (job.getString("state") in setOf("queued", "running") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); job = ReaMcpEngine.jobStatus(app, id)
        }
        assertEquals("engine_error", job.getString("state"))
        assertTrue(job.getString("error"), job.getString("error").contains("Exact Node 24.22.1 missing"))
        // A job without a result reads as its status, with no chunk.
        val read = ReaMcpEngine.jobRead(app, id, 0, 100)
        assertEquals("engine_error", read.getString("state"))
        assertFalse(read.has("upstream_mcp_result_chunk"))
    }

    @Test fun finishedResultReadsBackWholeAcrossPages() {
        val id = UUID.randomUUID().toString()
        // "é" is two bytes and starts at every odd offset, so one straddles the 24576-byte page end.
        val text = """{"content":"a${"é".repeat(20_000)}"}"""
        File(app.noBackupFilesDir, "rea-job-$id.json").writeText(JSONObject().put("state", "succeeded").toString())
        File(app.noBackupFilesDir, "rea-job-$id-output.json").writeText(text)
        val pages = generateSequence(ReaMcpEngine.jobRead(app, id, 0, 100_000)) { page ->
            (page.opt("next_offset") as? Number)?.let { ReaMcpEngine.jobRead(app, id, it.toLong(), 100_000) }
        }.toList()
        assertEquals(2, pages.size)
        assertEquals(text, pages.joinToString("") { it.getString("upstream_mcp_result_chunk") })
    }

    @Test fun jobStatusRefusesAnIdThatIsNotUuidShaped() {
        assertThrows(IllegalArgumentException::class.java) { ReaMcpEngine.jobStatus(app, "../../shared_prefs/x") }
    }
}
