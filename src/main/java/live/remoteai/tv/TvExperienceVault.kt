/*
 * Keeps a single local record of how the device's launcher setup looked when first seen: the
 * default Home app, the Home candidates, the launchable packages and the hardware and firmware
 * identifiers. captureOnce and importOnce write this record into app-private storage through
 * AtomicFile, wrapped in an envelope that carries a SHA-256 of the payload, and both refuse to
 * replace an existing or half-written file. status rereads the file, checks the hash and that
 * board and model match this device, and reports the result as JSON. snapshotBytes,
 * requireValidBaseline and openOriginalHome all act only once status reports the record as
 * verified.
 */
package live.remoteai.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class TvExperienceVault(private val context: Context) {
    private val root = File(context.filesDir, "original-experience")
    private val baseline = File(root, "first-observed-v1.json")

    /**
     * Produces 64 lowercase hex characters, two per byte, which is the exact form status checks
     * with its regex.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest
        .getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun firstObserved(): JSONObject {
        val pm = context.packageManager
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With no resolvable default Home, the snapshot stores JSON null.
        val defaultHome = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        // Duplicates are removed and names sorted, so the same installed set always yields the
        // same array.
        val options = JSONArray(pm.queryIntentActivities(home, 0).map { it.activityInfo.packageName }.distinct().sorted())
        val launchable = mutableSetOf<String>()
        // The set merges packages found under either category without duplicates.
        listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER).forEach { category ->
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category)
            launchable += pm.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }
        }
        // Sorted before the cap, so only the first 500 names alphabetically are kept.
        val launchableArray = JSONArray(launchable.sorted().take(500))
        return JSONObject()
            .put("format", "remoteai.first_observed_experience.v1")
            .put("captured_at_ms", System.currentTimeMillis())
            .put("capture_kind", "observed_local_tv_experience_not_firmware")
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("board", Build.BOARD)
            .put("hardware", Build.HARDWARE)
            .put("android_version", Build.VERSION.RELEASE)
            .put("firmware_fingerprint_at_capture", Build.FINGERPRINT)
            .put("original_home_package", defaultHome?.activityInfo?.packageName ?: JSONObject.NULL)
            .put("original_home_options", options)
            .put("visible_launchable_packages", launchableArray)
            .put("caveat", "Original means first observed at Remote AI baseline enrollment. This is not a factory firmware image.")
    }

    /**
     * Reentering status while holding the lock is fine because JVM monitors are reentrant.
     */
    fun captureOnce(): JSONObject = synchronized(lock) {
        // An existing baseline is never recaptured; the caller gets its current verification
        // status instead.
        if (baseline.exists()) return status()
        val backup = File(root, "first-observed-v1.json.bak")
        val pending = File(root, "first-observed-v1.json.new")
        // Leftover AtomicFile files mean an earlier write was interrupted; never overwrite
        if (backup.exists() || pending.exists()) return status()
        if (!root.isDirectory && !root.mkdirs()) {
            return JSONObject().put("ok", false).put("error", "Could not create local backup directory")
        }
        // The payload is stored as a string, so the hash covers exactly the bytes that status
        // later reads back and hashes again.
        val payload = firstObserved().toString()
        val envelope = JSONObject()
            .put("payload", payload)
            .put("sha256", sha256(payload.toByteArray(Charsets.UTF_8)))
            .put("created_once", true)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val atomic = AtomicFile(baseline)
        var output: FileOutputStream? = null
        return try {
            output = atomic.startWrite()
            output.write(envelope)
            atomic.finishWrite(output)
            status()
        } catch (error: Exception) {
            // output stays null if startWrite itself threw, and in that case there is no partial
            // write to roll back.
            output?.let { atomic.failWrite(it) }
            JSONObject()
                .put("ok", false)
                .put("error", "First local baseline could not be written: ${error.javaClass.simpleName}")
        }
    }

    fun status(): JSONObject = synchronized(lock) {
        val result = JSONObject()
            .put("backup_type", "first_observed_experience")
            .put("local_only", true)
            .put("stored_in_app_private_storage", true)
            .put("persists_through_reboot", true)
            .put("persists_through_repair", true)
            .put("persists_through_app_update", true)
            .put("survives_uninstall", false)
            .put("firmware_backup", false)
            .put("can_restore_full_firmware", false)
            .put("policy", "create exactly once, never overwrite after reboot, reconnect, update, re-pair or corruption")
            .put("local_baseline_exists", baseline.exists())
            .put("verified", false)
        if (!baseline.exists()) {
            // AtomicFile leftovers without a final file are reported separately so that a caller
            // does not treat them as a fresh device.
            val interrupted = File(root, "first-observed-v1.json.bak").exists() ||
                File(root, "first-observed-v1.json.new").exists()
            return result.put(
                "reason",
                if (interrupted) "interrupted_capture_manual_recovery_required" else "not_created"
            )
        }
        return try {
            val envelope = JSONObject(String(AtomicFile(baseline).readFully(), Charsets.UTF_8))
            val payload = envelope.getString("payload")
            // The format check rejects uppercase or wrongly sized digests before the hash
            // comparison.
            if (
                !Regex("[a-f0-9]{64}").matches(envelope.getString("sha256")) ||
                sha256(payload.toByteArray(Charsets.UTF_8)) != envelope.getString("sha256")
            ) {
                return result.put("reason", "baseline_integrity_failed")
            }
            val snapshot = JSONObject(payload)
            // Only board and model must match, so a firmware update leaves the baseline verified
            // and is reported through firmware_changed_since_capture.
            val sameHardware = snapshot.optString("format") == "remoteai.first_observed_experience.v1" &&
                snapshot.optString("board") == Build.BOARD &&
                snapshot.optString("model") == Build.MODEL
            if (!sameHardware) return result.put("reason", "baseline_device_mismatch")
            val fingerprint = snapshot.optString("firmware_fingerprint_at_capture")
            // Without a recorded fingerprint the snapshot cannot be compared against current
            // firmware, so it is rejected.
            if (fingerprint.isBlank()) return result.put("reason", "baseline_device_mismatch")
            result
                .put("verified", true)
                .put("reason", "verified_local_baseline")
                .put("captured_at_ms", snapshot.optLong("captured_at_ms"))
                .put("original_home_package", snapshot.opt("original_home_package") ?: JSONObject.NULL)
                .put("original_firmware_fingerprint", fingerprint)
                .put("firmware_changed_since_capture", fingerprint != Build.FINGERPRINT)
                .put("visible_apps_at_capture", snapshot.optJSONArray("visible_launchable_packages")?.length() ?: 0)
        } catch (ignored: Exception) {
            // Any parse error or missing key, such as absent payload or sha256, ends up here
            // instead of propagating.
            result.put("reason", "baseline_unreadable_or_corrupt")
        }
    }

    fun snapshotBytes(): ByteArray = synchronized(lock) {
        // Throws IllegalStateException when the baseline is missing, mismatched or corrupt.
        check(status().optBoolean("verified")) { "Original local baseline is not verified" }
        AtomicFile(baseline).readFully()
    }

    /**
     * Accepts an exported envelope only if its hash matches and it belongs to this model and board
     * with a firmware fingerprint and a positive capture time, as status requires.
     */
    fun importOnce(raw: ByteArray): JSONObject = synchronized(lock) {
        val verified = try {
            val envelope = JSONObject(String(raw, Charsets.UTF_8))
            val payload = envelope.getString("payload")
            val snapshot = JSONObject(payload)
            // Any exception, such as malformed JSON or a missing key, is caught below and turns
            // verified into false.
            sha256(payload.toByteArray(Charsets.UTF_8)) == envelope.getString("sha256") &&
                snapshot.optString("format") == "remoteai.first_observed_experience.v1" &&
                snapshot.optString("model") == Build.MODEL &&
                snapshot.optString("board") == Build.BOARD &&
                snapshot.optString("firmware_fingerprint_at_capture").isNotBlank() &&
                snapshot.optLong("captured_at_ms") > 0
        } catch (ignored: Exception) {
            false
        }
        if (!verified) return JSONObject().put("verified", false).put("reason", "invalid_external_baseline")
        if (baseline.exists()) {
            // Re-importing the byte-identical envelope just returns the status; any other content
            // is a conflict and nothing is written.
            return if (status().optBoolean("verified") && raw.contentEquals(AtomicFile(baseline).readFully())) {
                status()
            } else {
                JSONObject().put("verified", false).put("reason", "original_cache_conflict")
            }
        }
        if (File(root, "first-observed-v1.json.bak").exists() || File(root, "first-observed-v1.json.new").exists()) {
            return JSONObject().put("verified", false).put("reason", "interrupted_backup_no_overwrite")
        }
        if (!root.isDirectory && !root.mkdirs()) return JSONObject().put("verified", false).put("reason", "storage_error")
        val atomic = AtomicFile(baseline)
        var output: FileOutputStream? = null
        return try {
            output = atomic.startWrite()
            // The raw bytes are stored unchanged, so a later export through snapshotBytes returns
            // exactly what was imported.
            output.write(raw)
            atomic.finishWrite(output)
            // The returned status re-verifies the freshly written file, including the hex-format
            // check that the import step skips.
            status()
        } catch (ignored: Exception) {
            output?.let { atomic.failWrite(it) }
            JSONObject().put("verified", false).put("reason", "import_failed")
        }
    }

    fun requireValidBaseline() {
        // Throws SecurityException so that callers can block changes unless the baseline verifies.
        if (!status().optBoolean("verified", false)) {
            throw SecurityException("First-observed local baseline is missing or invalid; change blocked")
        }
    }

    fun openOriginalHome(): JSONObject {
        requireValidBaseline()
        val envelope = JSONObject(String(AtomicFile(baseline).readFully(), Charsets.UTF_8))
        val snapshot = JSONObject(envelope.getString("payload"))
        val packageName = snapshot.optString("original_home_package")
        // A missing or null home package fails here because the pattern needs at least one dot.
        require(packageName.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+"))) {
            "Original Home app was not discoverable during first enrollment"
        }
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Confirms the recorded Home package is still installed and still handles the Home intent
        // before launching it.
        requireNotNull(context.packageManager.resolveActivity(intent, 0)) {
            "Original Home app is no longer available"
        }
        // FLAG_ACTIVITY_NEW_TASK, set above, is needed because the context may not be an Activity.
        context.startActivity(intent)
        return JSONObject()
            .put("status", "opened_first_observed_home")
            .put("package", packageName)
            .put("note", "This opens the original Home; it does not silently change Android's default launcher.")
    }

    companion object {
        /**
         * Shared by every instance in the process, so two vault objects over the same files cannot
         * interleave their reads and writes.
         */
        private val lock = Any()
    }
}
