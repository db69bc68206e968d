/*
 * Checks the two guards over the device's original state. OriginalSystemGuardian compares the
 * first fingerprint it saw and a firmware image manifest against the files and build, and gives
 * the reason a backup is not verified. TvExperienceVault keeps a hash-sealed snapshot of the first
 * observed experience: it captures or imports once, detects edits to the stored file, and opens
 * the recorded home only while intact.
 */
package live.remoteai.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class OriginalBaselineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun guardianKeepsFirstFingerprintAndGivesEachReason() {
        val guardian = OriginalSystemGuardian(app)
        val first = Build.FINGERPRINT
        // The first check records the current fingerprint. After the fingerprint changes, the
        // later check still reports the first one beside the current one.
        guardian.beginMandatoryCheck()
        ShadowBuild.setFingerprint("vendor/tv/updated")
        val later = guardian.beginMandatoryCheck()
        assertEquals(first to "vendor/tv/updated", later.getString("first_seen_original_build") to later.getString("current_firmware"))
        // No image files exist yet, so this reason comes first.
        assertEquals("no-original-firmware-image", later.getString("backup_reason"))
        val dir = File(app.filesDir, "original-system").apply { mkdirs() }
        val parts = listOf("boot", "system", "vendor")
        val images = parts.map { File(dir, "$it.img").apply { writeText("image of $it") } }
        // size and sha default to the real file's values, so overriding either one makes the entry
        // disagree with its image.
        fun entry(partition: String, image: File, size: Long = image.length(), sha: String = sha256(image.readBytes())) =
            JSONObject().put("partition", partition).put("file", image.name).put("size", size).put("sha256", sha)
        val complete = parts.zip(images).map { (p, f) -> entry(p, f) }
        // Each call rewrites the whole manifest and reads back the reason status() gives for it.
        fun reason(build: String, entries: List<JSONObject>): String {
            File(dir, "original-manifest.json").writeText(JSONObject().put("original_build_fingerprint", build)
                .put("partition_images", JSONArray(entries)).put("all_original_firmware_partitions_captured", true)
                .put("independent_restore_verified", true).toString())
            return guardian.status().getString("backup_reason")
        }
        // Every image is intact, but the manifest names a build other than the first seen one.
        assertEquals("original-build-mismatch", reason("vendor/tv/updated", complete))
        // A declared size of 3 disagrees with the image's real length.
        assertEquals("missing-or-corrupt-image", reason(first, listOf(entry("boot", images[0], size = 3))))
        // A digest that does not match the image's bytes gives the same reason.
        assertEquals("missing-or-corrupt-image", reason(first, listOf(entry("boot", images[0], sha = "0".repeat(64)))))
        // "boot" is listed twice, the second time with the system image, so the entry is invalid
        // even though its size and digest match that file.
        assertEquals("invalid-image-entry", reason(first, listOf(complete[0], entry("boot", images[1]))))
        // A matching manifest whose own flags claim full coverage and a verified restore still
        // leaves the backup unverified.
        assertEquals("recovery-or-coverage-unverified", reason(first, complete))
        val status = guardian.status()
        // Three images are counted, yet the backup is not verified and modifications stay off, so
        // requireVerifiedOriginalBackup throws.
        assertEquals(3, status.getInt("firmware_backup_images"))
        assertFalse(status.getBoolean("original_system_backup_verified") || status.getBoolean("system_modifications_enabled"))
        assertThrows(SecurityException::class.java) { guardian.requireVerifiedOriginalBackup() }
    }

    /**
     * Builds the envelope: the payload as a JSON string plus the SHA-256 of its bytes. Its capture
     * fingerprint differs from the current build.
     */
    private fun envelope(home: String): ByteArray {
        val payload = JSONObject().put("format", "remoteai.first_observed_experience.v1").put("captured_at_ms", 1L)
            .put("model", Build.MODEL).put("board", Build.BOARD).put("firmware_fingerprint_at_capture", "vendor/tv/first")
            .put("original_home_package", home).toString()
        return JSONObject().put("payload", payload).put("sha256", sha256(payload.toByteArray())).toString().toByteArray()
    }

    @Test fun vaultCapturesOnceAcceptsOnlyItsOwnBytesAndReportsTampering() {
        val vault = TvExperienceVault(app)
        // A fresh vault records its first local capture.
        assertEquals("verified_local_baseline", vault.captureOnce().getString("reason"))
        val bytes = vault.snapshotBytes()
        // The pause would give a second capture a different timestamp, so equal bytes show the
        // first snapshot was kept.
        Thread.sleep(5)
        vault.captureOnce()
        assertArrayEquals(bytes, vault.snapshotBytes())
        // Importing the vault's own bytes verifies. A different envelope is refused as a conflict
        // with the stored original.
        assertTrue(vault.importOnce(bytes).getBoolean("verified"))
        assertEquals("original_cache_conflict", vault.importOnce(envelope("com.example.home")).getString("reason"))
        val stored = File(app.filesDir, "original-experience/first-observed-v1.json")
        // The payload is edited while its sha256 stays the same, so the stored envelope no longer
        // matches its hash.
        val changed = JSONObject(String(bytes)).let { it.put("payload", it.getString("payload").replace("not_firmware", "firmware")) }
        stored.writeText(changed.toString())
        assertEquals("baseline_integrity_failed", vault.status().getString("reason"))
        // Once integrity fails, opening the original home is refused.
        assertThrows(SecurityException::class.java) { vault.openOriginalHome() }
    }

    @Test fun vaultOpensTheRecordedHome() {
        val vault = TvExperienceVault(app)
        // With no snapshot stored, there is no home to open.
        assertThrows(SecurityException::class.java) { vault.openOriginalHome() }
        val imported = vault.importOnce(envelope("com.example.home"))
        // The envelope's capture fingerprint is not the current one, so the import is verified but
        // marked as firmware changed.
        assertEquals(true to true, imported.getBoolean("verified") to imported.getBoolean("firmware_changed_since_capture"))
        val home = ComponentName("com.example.home", "com.example.home.Launcher")
        // Registers a launcher activity with a MAIN and HOME filter so the recorded package can be
        // resolved.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(home)
            addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        }
        assertEquals("com.example.home", vault.openOriginalHome().getString("package"))
        val started = shadowOf(app).nextStartedActivity
        // The started intent targets the recorded package and carries CATEGORY_HOME.
        assertEquals("com.example.home" to true, started.`package` to started.hasCategory(Intent.CATEGORY_HOME))
    }
}
