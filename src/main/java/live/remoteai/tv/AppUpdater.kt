/*
 * Downloads a self-update APK over HTTPS, checks it against a caller-supplied SHA-256, then
 * confirms that it parses as an APK for this package with a higher version code and an identical
 * set of signer hashes, before passing it to the platform package installer. prepare is the only
 * writer of the fixed prepared path. commitPrepared and verifiedPreparedUpdate re-run the same
 * validation on that file, so prepare must succeed before either reports an update. Progress is
 * kept as state and detail strings in private preferences, which state() returns with the
 * install-permission status.
 */
package live.remoteai.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import okhttp3.Request
import org.json.JSONObject

class AppUpdater(private val context: Context) {
    /**
     * Holds the last state, detail and timestamp written by setState; state() reads them back with
     * "idle" and empty defaults.
     */
    private val prefs = context.getSharedPreferences("remoteai.update", Context.MODE_PRIVATE)
    /**
     * The single prepared APK location; a file only arrives here after its checksum matched, and
     * every validation reads from it.
     */
    private val file = File(context.cacheDir, "remoteai-prepared-update.apk")
    /**
     * The 256 MiB cap is checked against the declared length, against the running byte count
     * during download, and again in validateApk.
     */
    private val maxSize = 256L * 1024L * 1024L

    private fun setState(state: String, detail: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following state() call already sees the new values.
        prefs.edit().putString("state", state).putString("detail", detail).putLong("updated_at", System.currentTimeMillis()).apply()
    }

    fun canInstallApps(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionStatus(): JSONObject =
        JSONObject()
            .put("ok", true)
            .put("permission", "install_unknown_apps_for_remote_ai")
            .put("granted", canInstallApps())
            .put("android_version", Build.VERSION.RELEASE)
            .put("requires_one_time_tv_approval", !canInstallApps())
            .put("note", "Android may still request confirmation for each update.")

    fun state(): JSONObject =
        JSONObject()
            .put("ok", true)
            .put("installed_version", BuildConfig.VERSION_NAME)
            .put("installed_version_code", BuildConfig.VERSION_CODE)
            .put("state", prefs.getString("state", "idle"))
            .put("detail", prefs.getString("detail", ""))
            .put("prepared_apk_exists", file.isFile)
            .put("install_permission_granted", canInstallApps())
            .put("requires_tv_confirmation", true)

    /**
     * Any validation failure, including a missing file or a mismatched signer, collapses into
     * available=false without the reason.
     */
    fun verifiedPreparedUpdate(): JSONObject =
        try {
            val verified = validateApk()
            JSONObject()
                .put("available", true)
                .put("version", verified.getString("new_version_name"))
                .put("version_code", verified.getLong("new_version_code"))
        } catch (_: Exception) {
            JSONObject().put("available", false)
        }

    // Accepts only plain HTTPS URLs with a host, no user info and no fragment.
    private fun legalUrl(value: String): Boolean {
        // A string that java.net.URI cannot parse is rejected here instead of throwing.
        val parsed = runCatching { URI(value) }.getOrNull() ?: return false
        if (parsed.userInfo != null || parsed.fragment != null || parsed.host == null) return false
        // The comparison is case-sensitive, so a scheme written as "HTTPS" is rejected.
        return parsed.scheme == "https"
    }

    /**
     * Gives two lower-case hex digits per byte, e.g. bytes 0x0A, 0xFF give "0aff"; prepare relies
     * on the lower case when comparing checksums.
     */
    private fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(Locale.US, it) }

    private fun versionCodeOf(pkg: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signingHashes(pkg: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, signers come from signingInfo, with the legacy signatures array used
            // only when signingInfo is null.
            pkg.signingInfo?.apkContentsSigners?.toList() ?: pkg.signatures?.toList().orEmpty()
        } else pkg.signatures?.toList().orEmpty()
        // Each certificate becomes a SHA-256 hex string, so the sets compare independently of
        // order and duplicates collapse.
        return signatures.map { signature ->
            bytesToHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        }.toSet()
    }

    private fun validateApk(): JSONObject {
        // Rejects a missing, empty or oversized file before PackageManager is asked to parse it.
        if (!file.isFile || file.length() <= 0 || file.length() > maxSize) {
            throw IllegalArgumentException("No valid prepared update exists")
        }
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES else PackageManager.GET_SIGNATURES
        val downloaded = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalArgumentException("Downloaded file is not a valid Android APK")
        // Reading the installed package with the same flags yields a signer set comparable to the
        // download's.
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        if (downloaded.packageName != context.packageName) throw SecurityException("Update package name differs from Remote AI TV")
        val newCode = versionCodeOf(downloaded)
        // An equal code is rejected too: with 41 installed, the download must be 42 or higher.
        if (newCode <= versionCodeOf(current)) throw IllegalArgumentException("Update must have a newer version code")
        val currentSigners = signingHashes(current)
        val newSigners = signingHashes(downloaded)
        // Both sets must be non-empty and identical, so an added or removed signer fails, and an
        // APK whose signatures could not be read never passes.
        if (currentSigners.isEmpty() || newSigners.isEmpty() || currentSigners != newSigners) {
            throw SecurityException("Update signing certificate does not match installed Remote AI TV")
        }
        return JSONObject()
            .put("package", downloaded.packageName)
            .put("new_version_code", versionCodeOf(downloaded))
            .put("new_version_name", downloaded.versionName)
            .put("verified_signature", true)
    }

    fun prepare(url: String, sha256: String): JSONObject {
        if (!legalUrl(url)) throw IllegalArgumentException("Only HTTPS updates are allowed (debug builds also allow private-LAN port 8765)")
        // Either letter case is accepted; the value is lower-cased before comparison.
        if (!Regex("[a-fA-F0-9]{64}").matches(sha256)) throw IllegalArgumentException("A trusted 64-character SHA-256 checksum is required")
        setState("downloading", "Downloading a signed Remote AI TV update")
        // Downloading into a separate temp file keeps unchecked bytes out of the prepared path.
        val temporary = File(context.cacheDir, "remoteai-update-download.tmp")
        try {
            // Removing the old prepared APK first means a failed prepare leaves no earlier update
            // available.
            temporary.delete(); file.delete()
            val request = Request.Builder().url(url).get().build()
            val digest = MessageDigest.getInstance("SHA-256")
            CloudApi.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Update server HTTP ${response.code}")
                val source = response.body ?: throw IllegalStateException("Empty download")
                // contentLength() is -1 when unknown, which passes here; the loop below still caps
                // the real byte count.
                if (source.contentLength() > maxSize) throw IllegalStateException("Update exceeds the maximum allowed size")
                source.byteStream().use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > maxSize) throw IllegalStateException("Update exceeds size limit")
                            // Hashing each chunk as it is written avoids reading the file a second
                            // time.
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            val downloaded = bytesToHex(digest.digest())
            // Both sides are lower-case ASCII hex, so their byte arrays compare directly.
            if (!MessageDigest.isEqual(downloaded.toByteArray(), sha256.lowercase(Locale.ROOT).toByteArray())) {
                throw SecurityException("Downloaded APK SHA-256 does not match the expected checksum")
            }
            if (!temporary.renameTo(file)) throw IllegalStateException("Cannot finalize prepared update")
            // A matching checksum only shows the bytes are what the caller expected; the package
            // name, version and signers are checked here.
            val verified = validateApk()
            setState("prepared", "Verified signed Remote AI TV ${verified.getString("new_version_name")}")
            return JSONObject().put("ok", true).put("status", "verified_apk_prepared").put("download_sha256", downloaded).put("update", verified).put("requires_tv_confirmation", true)
        } catch (error: Exception) {
            // Any failure removes both files and records the message before rethrowing.
            temporary.delete(); file.delete(); setState("failed", error.message ?: error.javaClass.simpleName)
            throw error
        }
    }

    fun commitPrepared(): JSONObject {
        // Re-validates the file, because it or the installed app may have changed since prepare;
        // this throws when no valid update exists.
        val verified = validateApk()
        // A missing permission returns ok=true with a status instead of throwing, and the prepared
        // file is kept.
        if (!context.packageManager.canRequestPackageInstalls()) {
            setState("needs_install_permission", "Allow installs from Remote AI TV on the television")
            return JSONObject().put("ok", true).put("status", "needs_install_permission").put("instructions", "Open the Remote AI TV app and allow it to install updates, then choose Install prepared update")
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(context.packageName); setSize(file.length()) }
        val sessionId = installer.createSession(params)
        try {
            // The APK is streamed into the session as base.apk, and fsync flushes it before
            // commit.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().buffered().use { it.copyTo(output, 64 * 1024) }
                    session.fsync(output)
                }
                val intent = Intent(context, InstallResultReceiver::class.java).setAction(InstallResultReceiver.ACTION_UPDATE_RESULT).putExtra("session_id", sessionId)
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
                // Using sessionId as the request code gives each session its own PendingIntent. On
                // Android 12 and later the flags must declare mutability.
                val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender
                // State is recorded before commit, since commit hands the session over to the
                // system installer.
                setState("installer_requested", "Android package installer is waiting for approval")
                session.commit(pending)
            }
            return JSONObject().put("ok", true).put("status", "installation_requested").put("requires_tv_confirmation", true).put("update", verified)
        } catch (error: Exception) {
            // Abandoning the session discards it after a failed write; the error still reaches the
            // caller.
            installer.abandonSession(sessionId); setState("failed", error.message ?: "Unable to launch installer")
            throw error
        }
    }

    fun openUpdatePermission(): JSONObject {
        if (canInstallApps()) return JSONObject().put("ok", true).put("status", "already_granted")
        val preferred = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tries progressively more general settings screens; the last attempt is not caught, so
        // its exception reaches the caller.
        val opened = try {
            context.startActivity(preferred)
            "this_app"
        } catch (_: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                "security_settings_fallback"
            } catch (_: Exception) {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                "general_settings_fallback"
            }
        }
        // grant_still_needed is read right after the settings screen is launched, so it normally
        // stays true until the user acts.
        return JSONObject().put("ok", true).put("status", "permission_settings_opened").put("settings_destination", opened).put("grant_still_needed", !canInstallApps())
    }
}
