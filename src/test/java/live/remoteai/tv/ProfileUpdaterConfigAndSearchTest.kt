/*
 * Covers four separate parts. TvDeviceProfile caches device discovery and asks for a rescan when
 * the firmware fingerprint changes. AppUpdater refuses bad update requests and a commit with
 * nothing prepared. CommanderExtras validates config keys and values. CommanderSearch is a
 * session-based file search whose start returns a sessionId and whose more reports status and
 * results until it completes.
 */
package live.remoteai.tv

import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ProfileUpdaterConfigAndSearchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun profileCachesDiscoveryAndAsksForRescanOnOtherFirmware() {
        val profile = TvDeviceProfile(app)
        // Before any refresh there is nothing cached to read.
        assertEquals("no_cached_profile", profile.read().getString("reason"))
        val refreshed = profile.refresh()
        // No control service is registered in the test environment, and the refresh reports that.
        assertEquals(refreshed.toString(), "control_service_not_registered", refreshed.getString("navigation_availability"))
        val discovery = profile.read().getJSONObject("profile").getJSONObject("device_discovery")
        assertEquals(Build.FINGERPRINT, discovery.getJSONObject("android").getString("build_fingerprint"))
        val summary = profile.summary()
        // The summary carries the model and reports the original experience as not protected.
        assertEquals(Build.MODEL to false, summary.getString("model") to summary.getBoolean("original_experience_protected"))
        ShadowBuild.setFingerprint("vendor/tv/updated")
        // A new fingerprint makes the cached profile stale.
        assertEquals("device_or_app_changed_rescan_needed", profile.summary().getString("reason"))
    }

    @Test fun updaterRefusesBadRequestsBeforeAnyDownload() {
        val updater = AppUpdater(app)
        // Install permission starts ungranted and needs a one-time approval on the TV.
        assertEquals(false to true, updater.permissionStatus().let { it.getBoolean("granted") to it.getBoolean("requires_one_time_tv_approval") })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(updater.permissionStatus().getBoolean("granted"))
        // 64 hex characters in mixed case.
        val sum = "aB".repeat(32)
        // Refused are a plain http URL, a URL with user credentials and a checksum one character
        // short.
        listOf("http://127.0.0.1:9/u.apk" to sum, "https://owner:pw@127.0.0.1:9/u.apk" to sum, "https://127.0.0.1:9/u.apk" to sum.drop(1))
            .forEach { (url, sha) -> assertThrows(IllegalArgumentException::class.java) { updater.prepare(url, sha) } }
        // Each refusal happens before any download: the state stays idle and no prepared APK
        // exists.
        assertEquals("idle" to false, updater.state().let { it.getString("state") to it.getBoolean("prepared_apk_exists") })
        // Committing without a valid prepared update is refused with this message.
        val refused = assertThrows(IllegalArgumentException::class.java) { updater.commitPrepared() }
        assertEquals("No valid prepared update exists", refused.message)
    }

    @Test fun commanderConfigRefusesBadValuesAndShowsSetOnes() {
        val extras = CommanderExtras(app) {}
        fun set(key: String, value: Any) = extras.setConfig(JSONObject().put("key", key).put("value", value))
        // Refused are an unknown or disallowed shell key, a write line limit of 0 and a directory
        // list given as a string instead of an array.
        listOf("shell" to "/bin/sh", "fileWriteLineLimit" to 0, "allowedDirectories" to "/storage")
            .forEach { (key, value) -> assertThrows(IllegalArgumentException::class.java) { set(key, value) } }
        set("fileReadLineLimit", 200)
        set("allowedDirectories", JSONArray().put("/storage"))
        // config() puts a line before the JSON, so everything after the first newline is parsed.
        val config = JSONObject(extras.config().substringAfter('\n'))
        // The read limit takes 200. The refused 0 left the write limit at 50.
        assertEquals(listOf(200, 50), listOf(config.getInt("fileReadLineLimit"), config.getInt("fileWriteLineLimit")))
        assertEquals(listOf("/storage"), config.getJSONArray("allowedDirectories").let { a -> List(a.length()) { a.getString(it) } })
    }

    @Test fun searchHonoursGlobRegexAndLimit() {
        val root = File(app.filesDir, "docs")
        // Each file holds only "x". One sits in a subfolder so recursion is exercised.
        listOf("a.txt", "b.txt", "notes.md", "sub/c.txt").forEach { File(root, it).apply { parentFile!!.mkdirs(); writeText("x") } }
        val search = CommanderSearch(app)
        // Polls up to 200 times, 25 ms apart, for completion and returns only the file names of
        // the results.
        fun results(args: JSONObject): List<String> {
            val id = JSONObject(search.start(args.put("path", "docs"))).getString("sessionId")
            repeat(200) {
                val more = JSONObject(search.more(JSONObject().put("sessionId", id)))
                if (more.getString("status") == "completed") return more.getJSONArray("results").let { r -> List(r.length()) { File(r.getString(it)).name } }
                Thread.sleep(25)
            }
            error("search $id did not complete")
        }
        // "." matches any content, and the *.txt glob keeps the three text files, including
        // sub/c.txt.
        assertEquals(listOf("a.txt", "b.txt", "c.txt"), results(JSONObject().put("pattern", ".").put("filePattern", "*.txt")).sorted())
        // maxResults caps the results at two.
        assertEquals(2, results(JSONObject().put("pattern", "T").put("maxResults", 2)).size)
        // An unbalanced parenthesis is rejected when the search starts.
        val bad = assertThrows(IllegalArgumentException::class.java) { search.start(JSONObject().put("path", "docs").put("pattern", "(")) }
        assertTrue(bad.message!!.startsWith("Invalid search regex"))
    }
}
