/*
 * Collects a device inventory from a TvDiscovery scan plus navigation and TV-settings data, stores
 * it as JSON in app-private storage, and serves it back. refresh builds and writes the profile.
 * read loads it and accepts it only for the same firmware fingerprint and app version. summary
 * reduces read's result to a few fields. One lock shared by every instance serializes refresh and
 * read within the process, and until refresh has written a file, read answers no_cached_profile.
 */
package live.remoteai.tv

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class TvDeviceProfile(private val context: Context) {
    /**
     * AtomicFile keeps a backup while writing, so a failed or interrupted write leaves the
     * previous profile recoverable.
     */
    private val file = AtomicFile(File(context.filesDir, "remoteai-device-profile-v1.json"))

    /**
     * Any exception from scanning, size checking or writing becomes ok=false with status
     * scan_failed and the exception's simple class name. The caller gets a short status, not the
     * profile itself.
     */
    fun refresh(): JSONObject = synchronized(guard) {
        try {
            val discovery = TvDiscovery(context).scan()
            val navigation = TvSystemSettings.navigationCapability(context)
            val profile = JSONObject()
                .put("schema_version", 1).put("collected_at_ms", System.currentTimeMillis())
                .put("trigger", "app_first_launch_or_paired_agent_start")
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("firmware_fingerprint", Build.FINGERPRINT)
                .put("device_discovery", discovery)
                .put("approval_routes", JSONObject()
                    .put("navigation", navigation).put("tv_settings", TvSystemSettings.diagnostics(context)))
                .put("privacy", "Locally cached hardware and capability metadata only. No recordings or account data.")
            // An oversized profile throws IllegalStateException before the file is opened, so the
            // old cache stays in place and the reported reason is IllegalStateException.
            val bytes = profile.toString().toByteArray(); check(bytes.size <= 250_000) { "Device inventory exceeded size limit" }
            var out: FileOutputStream? = null
            // On failure, failWrite restores the earlier file and the rethrow reaches the outer
            // catch, which turns it into scan_failed.
            try { out = file.startWrite(); out.write(bytes); file.finishWrite(out) }
            catch (e: Exception) { out?.let(file::failWrite); throw e }
            JSONObject().put("ok", true).put("status", "profile_cached")
                .put("collected_at_ms", profile.getLong("collected_at_ms"))
                .put("navigation_availability", navigation.optString("availability"))
        } catch (e: Exception) { JSONObject().put("ok", false).put("status", "scan_failed").put("reason", e.javaClass.simpleName) }
    }

    /**
     * A missing, unreadable or unparsable file yields no_cached_profile. live_navigation is
     * queried fresh on each call rather than taken from the cache.
     */
    fun read(): JSONObject = synchronized(guard) {
        try {
            val cached = JSONObject(String(file.readFully()))
            // The cache counts only while the fingerprint and the app version both match.
            if (cached.optString("firmware_fingerprint") == Build.FINGERPRINT &&
                cached.optString("app_version") == BuildConfig.VERSION_NAME) {
                JSONObject().put("ok", true).put("profile", cached)
                    .put("live_navigation", TvSystemSettings.navigationCapability(context))
            } else JSONObject().put("ok", false).put("reason", "device_or_app_changed_rescan_needed")
        } catch (_: Exception) { JSONObject().put("ok", false).put("reason", "no_cached_profile") }
    }

    /**
     * Takes the lock only through read, and expects the nested keys that scan writes; if one is
     * absent, getJSONObject throws to the caller.
     */
    fun summary(): JSONObject {
        val cached = read()
        if (!cached.optBoolean("ok")) return JSONObject().put("cached", false).put("reason", cached.optString("reason"))
        val profile = cached.getJSONObject("profile")
        val discovery = profile.getJSONObject("device_discovery")
        return JSONObject().put("cached", true).put("collected_at_ms", profile.optLong("collected_at_ms"))
            .put("manufacturer", discovery.getJSONObject("hardware").optString("manufacturer"))
            .put("model", discovery.getJSONObject("hardware").optString("model"))
            .put("android", discovery.getJSONObject("android").optString("version"))
            .put("navigation", TvSystemSettings.navigationCapability(context))
            .put("original_experience_protected", discovery.getJSONObject("recovery").getJSONObject("level1_uninstall_surviving_original").optBoolean("verified"))
    }

    /**
     * Held in the companion so that separate TvDeviceProfile instances still exclude each other.
     */
    companion object { private val guard = Any() }
}
