/*
 * Keeps a copy of the device's first captured experience snapshot outside the app's private
 * storage, so it survives uninstall, and checks it against the private cache held by
 * TvExperienceVault. On Android 9 and older with no chosen folder, it writes a file under the
 * public Documents directory using the storage permission. Otherwise it uses a folder the owner
 * picks through the Storage Access Framework, whose tree URI is kept in shared preferences. Both
 * paths validate the JSON envelope by its SHA-256 and device fields, refuse to overwrite an
 * existing or damaged original, and report their results as JSON status objects.
 * ensureLegacyOriginal, status and selectFolder serialize on one lock shared by every instance.
 */
package live.remoteai.tv

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Arrays
import org.json.JSONObject

class TvDurableBackup(private val context: Context) {
    private val resolver: ContentResolver get() = context.contentResolver
    private val prefs get() = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Returns lower-case hex, 64 characters for SHA-256; masking with 255 turns a signed byte such
     * as -1 into 255, so it prints as "ff" and not as a sign-extended Int.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * Recomputed on every access from a fixed tag plus manufacturer, model, board and ANDROID_ID,
     * and cut to the first 24 hex characters, so the same device gets the same name across
     * reinstalls; if ANDROID_ID cannot be read, an empty field is joined in its place.
     */
    private val fileName: String get() {
        val androidId = try { Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty() } catch (_: Exception) { "" }
        val identity = listOf(
            "remoteai.original.tv.v1", Build.MANUFACTURER, Build.MODEL,
            Build.BOARD, androidId,
        ).joinToString("|").toByteArray(Charsets.UTF_8)
        return "RemoteAI-Original-TV-${sha(identity).take(24)}.json"
    }

    /**
     * Stays null until selectFolder commits a folder, and this null is what sends status() down
     * the legacy path on older Android.
     */
    private fun tree(): Uri? = prefs.getString("tree_uri", null)?.let(Uri::parse)

    /**
     * Looks only at the direct children of the tree root and returns the first child whose display
     * name exactly equals fileName; it returns null when nothing matches or the query returns no
     * cursor.
     */
    private fun find(tree: Uri): Uri? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree),
        )
        resolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            ),
            null, null, null,
        )?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val name = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                if (cursor.getString(name) == fileName) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(id))
                }
            }
        }
        return null
    }

    /**
     * Reads the whole stream but checks the size after each chunk, so it fails as soon as the
     * total passes 1,048,576 bytes; a file of exactly 1 MiB still passes.
     */
    private fun read(uri: Uri): ByteArray = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            out.write(buffer, 0, count)
            require(out.size() <= 1024 * 1024) { "Original manifest too large" }
        }
        out.toByteArray()
    } ?: error("Original backup file is unreadable")

    /**
     * The payload is stored as a string, and the hash is taken over that exact string's UTF-8
     * bytes, so any re-serialization of the payload breaks the match. Model and board must equal
     * this device's, the capture time must be positive and the fingerprint non-blank; any parse
     * error gives false instead of throwing.
     */
    private fun valid(raw: ByteArray): Boolean = try {
        val envelope = JSONObject(String(raw, Charsets.UTF_8))
        val payloadRaw = envelope.getString("payload")
        val payload = JSONObject(payloadRaw)
        val computed = sha(payloadRaw.toByteArray(Charsets.UTF_8))
        envelope.optString("sha256") == computed &&
            payload.optString("format") == "remoteai.first_observed_experience.v1" &&
            payload.optString("model") == Build.MODEL &&
            payload.optString("board") == Build.BOARD &&
            payload.optLong("captured_at_ms") > 0L &&
            payload.optString("firmware_fingerprint_at_capture").isNotBlank()
    } catch (_: Exception) { false }

    /**
     * Resolves to Documents/RemoteAI-Originals/<fileName> in shared external storage.
     */
    private fun publicOriginal(): File = File(
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RemoteAI-Originals"),
        fileName,
    )

    /**
     * This is always false above API 28, so on newer devices the require in ensureLegacyOriginal
     * fails and legacyStatus stops at the permission reason.
     */
    fun legacyPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks run in a fixed order: permission, file present, file valid, private cache verified,
     * then byte equality with the cache. The first failure sets the reason on the unverified base,
     * and any exception while reading gives original_unreadable.
     */
    private fun legacyStatus(): JSONObject {
        val file = publicOriginal()
        val vault = TvExperienceVault(context).status()
        val base = JSONObject()
            .put("type", "first_observed_experience_not_firmware")
            .put("storage", "public_local_documents")
            .put("document_name", fileName)
            .put("uninstall_surviving_copy", true)
            .put("factory_reset_survival", false)
            .put("requires_reselect_on_reinstall", false)
            .put("permission_granted", legacyPermissionGranted())
            .put("folder_linked", legacyPermissionGranted())
            .put("private_cache_verified", vault.optBoolean("verified"))
            .put("verified", false)
        // Both permission_granted and folder_linked above mirror this same permission check.
        if (!legacyPermissionGranted()) return base.put("reason", "grant_local_documents_permission")
        if (!file.isFile) return base.put("reason", "first_original_not_exported")
        return try {
            val bytes = file.readBytes()
            if (!valid(bytes)) return base.put("reason", "original_corrupt_or_wrong_device")
            // A valid original with no verified cache is reported as restorable rather than as an
            // error.
            if (!vault.optBoolean("verified")) {
                return base.put("reason", "original_exists_restore_cache_from_documents")
                    .put("restore_available", true)
            }
            // The comparison is byte for byte, so the same content serialized differently still
            // counts as a conflict.
            if (!Arrays.equals(TvExperienceVault(context).snapshotBytes(), bytes)) {
                return base.put("reason", "original_conflicts_with_local_cache")
            }
            val payload = JSONObject(JSONObject(String(bytes, Charsets.UTF_8)).getString("payload"))
            base.put("verified", true)
                .put("reason", "verified_original_in_public_documents")
                .put("sha256", sha(bytes))
                .put("captured_at_ms", payload.getLong("captured_at_ms"))
                .put("original_home_package", payload.opt("original_home_package"))
        } catch (_: Exception) { base.put("reason", "original_unreadable") }
    }

    /**
     * An existing file is never rewritten: it must be valid and import cleanly into the vault.
     * Only when no file exists is a new one written from the vault snapshot, and it is captured
     * first only when allowFirstCapture is true.
     */
    fun ensureLegacyOriginal(allowFirstCapture: Boolean = false): JSONObject = synchronized(lock) {
        require(legacyPermissionGranted()) { "Android permission is required to save the original outside the app" }
        val target = publicOriginal()
        val vault = TvExperienceVault(context)
        if (target.exists()) {
            require(target.isFile) { "Original storage path is not a file" }
            val bytes = target.readBytes()
            // The size is checked again here because readBytes has no cap, unlike read().
            require(bytes.size <= 1024 * 1024 && valid(bytes)) {
                "Original exists but is invalid; refusing to overwrite"
            }
            require(vault.importOnce(bytes).optBoolean("verified")) {
                "Original conflicts with cached copy; refusing to overwrite"
            }
            return legacyStatus()
        }
        val current = vault.status()
        // This passes when the cache is verified or when no baseline exists at all; a baseline
        // that exists but fails verification blocks any new original.
        require(current.optBoolean("verified") || !current.optBoolean("local_baseline_exists")) {
            "Damaged first original; refusing to create another"
        }
        if (!current.optBoolean("verified")) {
            require(allowFirstCapture) {
                "FIRST_ENROLLMENT_CONFIRMATION_REQUIRED: If reinstalling, locate the saved original instead."
            }
            require(vault.captureOnce().optBoolean("verified")) { "Unable to make first original" }
        }
        val bytes = vault.snapshotBytes()
        require(valid(bytes)) { "Original manifest validation failed" }
        // The parent must already be a directory or be created now; a null parent also fails.
        require(target.parentFile?.let { it.isDirectory || it.mkdirs() } == true) {
            "Unable to create owner Documents directory"
        }
        // createNewFile fails if the file appeared after the exists() check, so a concurrent
        // original is never overwritten.
        require(target.createNewFile()) { "Original appeared during capture; will not overwrite" }
        // sync() forces the bytes to storage before the readback below.
        target.outputStream().use { out -> out.write(bytes); out.fd.sync() }
        // Read back to confirm the write instead of trusting it.
        require(Arrays.equals(target.readBytes(), bytes)) {
            "Durable original readback verification failed"
        }
        return legacyStatus()
    }

    /**
     * With a linked folder, or on any Android above 9, it reports on the folder copy; it falls
     * back to legacyStatus only on old Android with no folder linked.
     */
    fun status(): JSONObject = synchronized(lock) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && tree() == null) {
            return legacyStatus()
        }
        val localStatus = TvExperienceVault(context).status()
        val base = JSONObject()
            .put("type", "first_observed_experience_not_firmware")
            .put("uninstall_surviving_copy", true)
            .put("factory_reset_survival", false)
            .put("requires_reselect_on_reinstall", true)
            .put("immutable", true)
            .put("storage", "user_selected_local_documents")
            .put("document_name", fileName)
            .put("folder_linked", tree() != null)
            .put("private_cache_verified", localStatus.optBoolean("verified"))
            .put("verified", false)
        // Without a folder it reports choose_backup_folder, even on newer Android where no legacy
        // fallback exists.
        val folder = tree() ?: return base.put("reason", "choose_backup_folder")
        return try {
            val file = find(folder) ?: return base.put("reason", "original_not_found")
            val bytes = read(file)
            if (!valid(bytes)) return base.put("reason", "original_corrupt_or_wrong_device")
            // The cache is compared only when it is verified, so here an unverified cache does not
            // stop the folder copy from being reported as verified.
            if (localStatus.optBoolean("verified") &&
                !Arrays.equals(bytes, TvExperienceVault(context).snapshotBytes())) {
                return base.put("reason", "local_canonical_conflict")
            }
            val payload = JSONObject(JSONObject(String(bytes, Charsets.UTF_8)).getString("payload"))
            base.put("verified", true).put("reason", "verified_unchanged_original")
                .put("sha256", sha(bytes))
                .put("captured_at_ms", payload.getLong("captured_at_ms"))
                .put("original_home_package", payload.opt("original_home_package"))
        } catch (_: Exception) { base.put("reason", "backup_unreadable_or_permission_expired") }
    }

    /**
     * Both read and write grants must be present. An original already in the folder is imported;
     * otherwise one is created from the vault, capturing first only with allowFirstCapture. The
     * folder is linked only after these steps succeed, and the final status must come back
     * verified.
     */
    fun selectFolder(
        uri: Uri,
        flags: Int,
        allowFirstCapture: Boolean = false,
    ): JSONObject = synchronized(lock) {
        // Masking keeps only the two grant bits, so a grant with read alone or write alone fails.
        require(flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) ==
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) { "Owner must allow read and write" }
        // A persisted grant lets status() read the folder again after a restart.
        resolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        val existing = find(uri)
        val vault = TvExperienceVault(context)
        if (existing != null) {
            val bytes = read(existing)
            require(valid(bytes)) { "Existing original is invalid; refusing to replace" }
            require(vault.importOnce(bytes).optBoolean("verified")) {
                "Existing original conflicts with cached baseline; refusing to replace"
            }
        } else {
            val current = vault.status()
            // Never replace a damaged local baseline with a new one.
            require(!current.optBoolean("local_baseline_exists") || current.optBoolean("verified")) {
                "Local baseline corrupted. Refusing a new baseline."
            }
            if (!current.optBoolean("verified")) {
                require(allowFirstCapture) {
                    "FIRST_ENROLLMENT_CONFIRMATION_REQUIRED: A previous original may be in another folder."
                }
                require(vault.captureOnce().optBoolean("verified")) { "First capture failed" }
            }
            val canonical = vault.snapshotBytes()
            require(valid(canonical)) { "First baseline failed verification" }
            // This is checked again right before creation, so no original with the same name has
            // appeared while the capture was running.
            require(find(uri) == null) { "Original already exists" }
            val parent = DocumentsContract.buildDocumentUriUsingTree(
                uri, DocumentsContract.getTreeDocumentId(uri),
            )
            val created = DocumentsContract.createDocument(
                resolver, parent, "application/json", fileName,
            ) ?: error("Selected folder does not support file creation")
            resolver.openOutputStream(created, "w")?.use { out ->
                out.write(canonical); out.flush()
            } ?: error("Original could not be written")
            // Reading back through read() also applies the 1 MiB cap to what was written.
            require(Arrays.equals(read(created), canonical)) { "Original readback verification failed" }
        }
        // commit() writes synchronously, so the link is persisted before the status check that
        // follows.
        prefs.edit().putString("tree_uri", uri.toString()).commit()
        // status() re-reads the document from the folder, so the result reflects what was actually
        // stored.
        val result = status()
        require(result.optBoolean("verified")) { "Original was not verified" }
        result
    }

    companion object {
        private const val PREF = "remoteai.durable_backup"
        /**
         * The lock lives in the companion object, so it is shared by all instances in the process,
         * not held per instance.
         */
        private val lock = Any()
    }
}
