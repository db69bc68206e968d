package live.remoteai.tv

import android.content.Intent
import java.io.File
import java.security.MessageDigest
import live.remoteai.tv.stubs.LocalDocumentsProvider
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvDurableBackupFolderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    private fun folder(name: String) = File(app.cacheDir, name).apply { mkdirs() }

    @Test fun firstFolderCapturesOnceAndAnotherDevicesOriginalIsRefused() {
        LocalDocumentsProvider.install()
        val backup = TvDurableBackup(app)
        val first = folder("first")
        val refused = assertThrows(IllegalArgumentException::class.java) { backup.selectFolder(LocalDocumentsProvider.treeUri(first), grant) }
        assertTrue(refused.message!!.startsWith("FIRST_ENROLLMENT_CONFIRMATION_REQUIRED"))
        assertEquals(0, first.list()!!.size)

        val status = backup.selectFolder(LocalDocumentsProvider.treeUri(first), grant, allowFirstCapture = true)
        assertEquals("verified_unchanged_original", status.getString("reason"))
        val original = first.listFiles()!!.single()
        assertTrue(original.name.matches(Regex("RemoteAI-Original-TV-[0-9a-f]{24}\\.json")))
        assertArrayEquals(TvExperienceVault(app).snapshotBytes(), original.readBytes())
        CommanderBackupGate(app).requireAllowed(File(app.filesDir, "notes.txt"))

        // The same file name, validly hashed, but captured on another model.
        val payload = JSONObject(JSONObject(original.readText()).getString("payload")).put("model", "Other TV").toString()
        val sha = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
        val second = folder("second")
        File(second, original.name).writeText(JSONObject().put("payload", payload).put("sha256", sha).toString())
        val wrong = assertThrows(IllegalArgumentException::class.java) { backup.selectFolder(LocalDocumentsProvider.treeUri(second), grant) }
        assertEquals("Existing original is invalid; refusing to replace", wrong.message)
        assertEquals(LocalDocumentsProvider.treeUri(first).toString(),
            app.getSharedPreferences("remoteai.durable_backup", 0).getString("tree_uri", null))
    }
}
