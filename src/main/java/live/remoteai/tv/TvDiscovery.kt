/*
 * Takes a read-only snapshot of the device as one JSONObject covering build identity, hardware,
 * memory, storage, display, media features, launchable and home apps, permission state, privilege
 * hints and recovery status. scan gathers each value from system services and PackageManager,
 * calls privileges and several other helpers, and then assembles the nested sections. The class
 * holds no state beyond the context. Camera, USB and the ADB setting are wrapped so that their
 * failures become empty, -1 or null values, while other lookups may throw to the caller.
 */
package live.remoteai.tv

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class TvDiscovery(private val context: Context) {
    private val pm: PackageManager get() = context.packageManager

    /**
     * Reports only observable hints, and every verified or authorization flag is a fixed false. If
     * reading the ADB setting throws, the value is JSON null, which keeps "unknown" apart from
     * false.
     */
    fun privileges(): JSONObject {
        val adbSetting = try { Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 } catch (_: Exception) { null }
        val suFiles = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
        // Checks only whether a file exists at one of three paths; nothing is executed.
        val suFileDetected = suFiles.any { File(it).exists() }
        return JSONObject().put("application_uid", android.os.Process.myUid()).put("application_sandbox", true)
            .put("adb_setting_enabled", adbSetting ?: JSONObject.NULL)
            .put("adb_shell_authorized_to_agent", false)
            .put("su_binary_detected", suFileDetected).put("root_access_verified", false)
            .put("firmware_read_access_verified", false)
            .put("privileged_recovery_provider_verified", false)
            .put("note", "Neither ADB setting nor a su file proves elevated access. No privileged operation attempted.")
    }

    fun scan(): JSONObject {
        val memory = ActivityManager.MemoryInfo().also { (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it) }
        // StatFs on filesDir measures the partition that holds this app's private files, not all
        // of the device's storage.
        val stats = StatFs(context.filesDir.absolutePath)
        // getRealMetrics reports the full display size, including areas that system bars cover.
        val metrics = DisplayMetrics().also { (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it) }
        // A null refresh rate passed to JSONObject.put removes the key, so refresh_rate_hz is then
        // absent from the display section.
        val refreshRate = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay?.refreshRate
        val cameras = try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            JSONArray(manager.cameraIdList.toList())
        } catch (_: Exception) { JSONArray() }
        // A count of -1 marks that the USB service could not be read, as distinct from 0 connected
        // devices.
        val usb = try {
            val devices = (context.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList
            JSONObject().put("connected_device_count", devices.size)
        } catch (_: Exception) { JSONObject().put("connected_device_count", -1) }
        // The set drops duplicates, so an app listed under both the leanback and the regular
        // launcher category counts once. For example, 3 leanback and 4 launcher entries with 2
        // shared give a count of 5.
        val apps = linkedSetOf<String>()
        listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER).forEach { category ->
            val launch = Intent(Intent.ACTION_MAIN).addCategory(category)
            pm.queryIntentActivities(launch, 0).forEach { apps.add(it.activityInfo.packageName) } }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Default home package, or JSON null when nothing resolves.
        val defaultHome = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        // distinct and sorted keep the candidate list stable between scans regardless of query
        // order.
        val homeCandidates = JSONArray(pm.queryIntentActivities(home, 0).map { it.activityInfo.packageName }.distinct().sorted())
        val firmwareCheck = OriginalSystemGuardian(context).beginMandatoryCheck()
        val durable = TvExperienceVault(context).status()

        // TvDeviceProfile.summary reads hardware, android and
        // recovery.level1_uninstall_surviving_original from this object, so renaming those keys
        // breaks it.
        return JSONObject().put("schema_version", 1)
            .put("android", JSONObject().put("version", Build.VERSION.RELEASE).put("api", Build.VERSION.SDK_INT)
                .put("security_patch", Build.VERSION.SECURITY_PATCH).put("build_fingerprint", Build.FINGERPRINT).put("build_id", Build.ID))
            .put("hardware", JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                .put("soc_board", Build.BOARD).put("hardware", Build.HARDWARE).put("product", Build.PRODUCT)
                .put("cpu_cores_visible", Runtime.getRuntime().availableProcessors())
                .put("supported_abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
                .put("ram_bytes_total", memory.totalMem).put("ram_bytes_available", memory.availMem)
                .put("low_memory", memory.lowMemory).put("local_storage_bytes_total", stats.totalBytes)
                .put("local_storage_bytes_available", stats.availableBytes))
            .put("display", JSONObject().put("width_pixels", metrics.widthPixels).put("height_pixels", metrics.heightPixels)
                .put("density_dpi", metrics.densityDpi).put("refresh_rate_hz", refreshRate))
            .put("media", JSONObject().put("microphone_feature_reported", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
                .put("camera_feature_reported", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                .put("camera_ids_reported", cameras).put("bluetooth_feature", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
                .put("usb", usb).put("media_volume", (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC))
                .put("media_volume_max", (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC)))
            .put("apps", JSONObject().put("visible_launchable_count", apps.size)
                .put("current_home_package", defaultHome ?: JSONObject.NULL)
                .put("home_candidates", homeCandidates))
            .put("permissions", JSONObject().put("accessibility", TvAccessibilityService.status(context))
                .put("navigation_approval_capability", TvSystemSettings.navigationCapability(context))
                .put("screen_capture", TvScreenCapture.status())
                .put("screen_interactive", (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive))
            .put("system_control", TvSystemControl(context).capabilities())
            .put("privileges", privileges())
            .put("recovery", JSONObject()
                .put("level1_first_observed_experience", durable)
                .put("level1_uninstall_surviving_original", TvDurableBackup(context).status())
                .put("level2_full_original_firmware", firmwareCheck))
            .put("disclosure", "Read-only discovery; hardware availability and software authorization are different.")
    }
}
