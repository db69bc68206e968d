/*
 * Gates system writes on one recorded original-firmware baseline. The first beginMandatoryCheck
 * stores the build fingerprint. Every status or gate call re-reads a manifest in the private files
 * directory and re-hashes each listed partition image. inspectBackup produces the verdict that
 * both status and requireVerifiedOriginalBackup consume, and status wraps that verdict with device
 * and storage facts. Verification needs a manifest tied to the first-seen fingerprint, intact
 * boot, system and vendor images, two manifest flags and the recovery-provider check.
 */
package live.remoteai.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.StatFs
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class OriginalSystemGuardian(private val context: Context) {
    /**
     * Holds the manifest and the image files; manifest file names are resolved only relative to
     * this directory.
     */
    private val baseline = File(context.filesDir, "original-system")
    private val prefs = context.getSharedPreferences("remoteai.original_system_policy", Context.MODE_PRIVATE)
    /**
     * Partitions that must all appear in the manifest; extra partitions are allowed and still
     * hashed.
     */
    private val required = setOf("boot", "system", "vendor")

    @Synchronized
    fun beginMandatoryCheck(): JSONObject {
        // Written only when absent, so later firmware changes never move the baseline; commit() is
        // synchronous, so the status() call below already sees the value.
        if (!prefs.contains("first_seen_fingerprint")) {
            prefs.edit()
                .putString("first_seen_fingerprint", Build.FINGERPRINT)
                .putLong("first_seen_at", System.currentTimeMillis())
                .commit()
        }
        return status()
    }

    /**
     * Streams the file in 128 KiB chunks instead of loading it whole, so large partition images
     * can be hashed.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formats each byte as two lowercase hex digits (a byte of -1 becomes "ff"), giving 64
        // characters that compare directly with the lowercased manifest value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Stops at the first failure; since "images" is set above zero only on a full pass, every
     * early return reports zero images and not verified.
     */
    private fun inspectBackup(): JSONObject {
        val result = JSONObject().put("verified", false).put("images", 0)
        val manifestFile = File(baseline, "original-manifest.json")
        if (!manifestFile.isFile) return result.put("reason", "no-original-firmware-image")
        return try {
            val manifest = JSONObject(manifestFile.readText())
            if (manifest.optString("original_build_fingerprint") != prefs.getString("first_seen_fingerprint", "")) {
                return result.put("reason", "original-build-mismatch")
            }
            val images = manifest.optJSONArray("partition_images") ?: return result.put("reason", "invalid-manifest")
            val observed = mutableSetOf<String>()
            if (images.length() == 0) return result.put("reason", "empty-manifest")
            for (index in 0 until images.length()) {
                val item = images.getJSONObject(index)
                val partition = item.getString("partition")
                val fileName = item.getString("file")
                val expectedSha = item.getString("sha256").lowercase()
                val expectedSize = item.getLong("size")
                // The file-name pattern excludes path separators, keeping images inside the
                // baseline directory; "." and ".." pass the pattern, so they are rejected
                // explicitly. observed.add returns false for a repeated partition, which rejects
                // duplicates.
                if (!partition.matches(Regex("[A-Za-z0-9_]{1,48}")) ||
                    !fileName.matches(Regex("[A-Za-z0-9_.-]{1,100}")) ||
                    fileName == "." || fileName == ".." || !observed.add(partition) ||
                    !expectedSha.matches(Regex("[a-f0-9]{64}")) || expectedSize <= 0L) {
                    return result.put("reason", "invalid-image-entry")
                }
                val image = File(baseline, fileName)
                // The cheap size comparison runs before hashing, so a wrong-sized file is rejected
                // without reading it.
                if (!image.isFile || image.length() != expectedSize || sha256(image) != expectedSha) {
                    return result.put("reason", "missing-or-corrupt-image").put("partition", partition)
                }
            }
            // Coverage needs every required partition plus the manifest's own claim that all
            // partitions were captured.
            val coverageComplete = observed.containsAll(required) &&
                manifest.optBoolean("all_original_firmware_partitions_captured", false)
            val restoreDrillComplete = manifest.optBoolean("independent_restore_verified", false)
            val independentRecoveryProvenByBuild = independentRecoveryProviderVerified()
            val verified = coverageComplete && restoreDrillComplete && independentRecoveryProvenByBuild
            result.put("verified", verified)
                .put("images", observed.size)
                .put("reason", if (verified) "verified-original" else "recovery-or-coverage-unverified")
        } catch (_: Exception) {
            // Malformed JSON and any missing or mistyped entry field, which makes getString or
            // getLong throw, end up here.
            result.put("reason", "invalid-or-corrupt-manifest")
        }
    }

    /**
     * True if either by-name directory exists and is readable.
     */
    private fun blockDevicesAccessible(): Boolean = listOf(
        "/dev/block/by-name",
        "/dev/block/bootdevice/by-name"
    ).any { File(it).isDirectory && File(it).canRead() }

    @Synchronized
    fun status(): JSONObject {
        val backup = inspectBackup()
        // Because images stays 0 unless every entry hashed correctly, "exists" means a fully
        // intact set, not merely a manifest on disk.
        val exists = backup.optInt("images", 0) > 0
        val verified = backup.optBoolean("verified", false)
        // A StatFs failure reports 0 free bytes rather than failing the whole status.
        val freeBytes = try {
            StatFs(context.filesDir.absolutePath).availableBytes
        } catch (_: Exception) { 0L }
        // The single verified flag drives the backup, recovery and modification-enabled fields
        // alike.
        return JSONObject().put("ok", true)
            .put("backup_policy", "ONE original factory-system baseline per TV; never overwrite or rebase")
            .put("original_system_backup_exists", exists)
            .put("original_system_backup_verified", verified)
            .put("recovery_method_verified", verified)
            .put("system_modifications_enabled", verified)
            .put("firmware_backup_images", backup.optInt("images", 0))
            .put("backup_reason", backup.optString("reason", "unavailable"))
            .put("first_seen_original_build", prefs.getString("first_seen_fingerprint", ""))
            .put("current_firmware", Build.FINGERPRINT)
            .put("board", Build.BOARD)
            .put("block_device_directory_visible", blockDevicesAccessible())
            .put("free_local_bytes", freeBytes)
            .put("experience_level1", TvExperienceVault(context).status())
            .put("durable_level1_original", TvDurableBackup(context).status())
            .put("vault_location", "private local TV storage")
            .put("automatic_check_enabled", true)
            .put("backup_capture_implemented", false)
            .put("status", if (verified) "Original system image and restoration verified" else
                "Original-system backup REQUIRED, NOT COMPLETE. Protected partition capture requires a compatible privileged recovery provider.")
    }

    /**
     * Re-runs the full manifest and hash check on every call; nothing is cached between calls.
     */
    fun requireVerifiedOriginalBackup() {
        if (!inspectBackup().optBoolean("verified", false)) {
            throw SecurityException("Original factory-system backup and independent recovery must be verified before system writes")
        }
    }

    private fun independentRecoveryProviderVerified(): Boolean {
        // No independent recovery provider is checked, so writable operations fail closed
        // even if the manifest claims everything is verified.
        return false
    }
}
