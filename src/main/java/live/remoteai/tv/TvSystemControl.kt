/*
 * Reports the TV's network, Wi-Fi, Bluetooth, USB, TV-input, audio and power state as org.json
 * objects, and makes the few changes that public Android APIs allow: media volume, mute, USB
 * access requests and permission requests. Each method looks up its system service when it is
 * called, so no state is shared between calls. Most missing services, missing permissions and
 * denied calls come back as an object built by unsupported(), with ok false, instead of an
 * exception. capabilities() calls the Wi-Fi, Bluetooth, USB and input readers and reduces each
 * result to a few flags. The audio setters read the value back and report whether it matches the
 * request.
 */
package live.remoteai.tv

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hardware discovery and control through public Android APIs. Operations that
 * cannot be performed return an "unsupported" result without side effects.
 */
class TvSystemControl(private val context: Context) {

    /**
     * A getter rather than a stored value, so the package manager is fetched from the context on
     * each use.
     */
    private val pm get() = context.packageManager

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds the shared failure shape that most methods return. Its fixed side_effects false tells
     * the caller nothing was changed. When the caller gives no value, requires falls back to the
     * generic adapter requirement.
     */
    private fun unsupported(area: String, reason: String, requires: String = "verified_oem_or_privileged_adapter") =
        JSONObject()
            .put("ok", false)
            .put("status", "unsupported_on_this_tv")
            .put("area", area)
            .put("reason", reason)
            .put("requires", requires)
            .put("side_effects", false)

    /**
     * Fetched from the application context rather than the given context. A null result means the
     * service is absent.
     */
    private fun wifi(): WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    /**
     * Any exception from the lookup becomes null, so callers treat a failing lookup the same as a
     * device with no adapter.
     */
    private fun bt(): BluetoothAdapter? = try {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    } catch (_: Exception) { null }
    private fun usb(): UsbManager? = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    private fun hdmi(): TvInputManager? =
        context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
    private fun audio(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Read-only snapshot of the default network. With no active network, transports is empty, both
     * capability flags are false, dns_server_count is 0 and network_interface is JSON null.
     */
    fun networkInspect(): JSONObject {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        val props = active?.let { cm.getLinkProperties(it) }
        val transports = JSONArray()
        // A network can carry several transports, so more than one name can be listed. A VPN
        // running over Wi-Fi gives ["wifi","vpn"] in this fixed order.
        caps?.let {
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.put("wifi")
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.put("ethernet")
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.put("vpn")
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.put("cellular")
        }
        return JSONObject()
            .put("ok", true)
            .put("active_network", active != null)
            .put("transports", transports)
            .put("validated_internet", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            .put("internet_capability", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            .put("dns_server_count", props?.dnsServers?.size ?: 0)
            .put("network_interface", props?.interfaceName ?: JSONObject.NULL)
            .put("note", "Read-only snapshot. Wi-Fi changes require a local rollback mechanism.")
    }

    /**
     * Reports the radio state and whether a scan would be allowed, without scanning. It also nests
     * the full networkInspect() result.
     */
    fun wifiStatus(): JSONObject {
        val m = wifi() ?: return unsupported("wifi", "Android Wi-Fi service absent", "wifi_hardware")
        // If reading the state fails, WIFI_STATE_UNKNOWN is used, which the when below maps to
        // "unknown".
        val state = try { m.wifiState } catch (_: Exception) { WifiManager.WIFI_STATE_UNKNOWN }
        // If the setting cannot be read, location is treated as off, so location_services_enabled
        // becomes false.
        val locationMode = try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (_: Exception) { Settings.Secure.LOCATION_MODE_OFF }
        return JSONObject()
            .put("ok", true)
            .put("feature_reported", pm.hasSystemFeature(PackageManager.FEATURE_WIFI))
            .put("radio", when (state) {
                WifiManager.WIFI_STATE_ENABLING -> "enabling"
                WifiManager.WIFI_STATE_ENABLED -> "enabled"
                WifiManager.WIFI_STATE_DISABLED -> "disabled"
                WifiManager.WIFI_STATE_DISABLING -> "disabling"
                else -> "unknown"
            })
            .put("location_services_enabled", locationMode != Settings.Secure.LOCATION_MODE_OFF)
            .put("nearby_network_permission", granted(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("active_connection", networkInspect())
            .put("note", "Nearby SSIDs are not collected during automatic device discovery.")
    }

    /**
     * The gates run in order: service present, Wi-Fi feature reported, fine-location permission
     * granted, location services on. Only then is a scan requested or read. The first failed gate
     * returns at once, and nothing has been touched by then.
     */
    @Suppress("DEPRECATION")
    fun wifiScan(refresh: Boolean): JSONObject {
        val m = wifi() ?: return unsupported("wifi_scan", "No Android Wi-Fi service", "wifi_hardware")
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            return unsupported("wifi_scan", "No Wi-Fi feature reported", "wifi_hardware")
        }
        // This case gets its own needs_owner_approval status instead of the unsupported shape, so
        // callers can tell it is fixable through requestPermission("wifi_scan").
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return JSONObject().put("ok", false)
                .put("status", "needs_owner_approval")
                .put("permission", Manifest.permission.ACCESS_FINE_LOCATION)
                .put("reason", "Wi-Fi scanning requires Android location permission.")
                .put("side_effects", false)
        }
        val locationMode = try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (_: Exception) { Settings.Secure.LOCATION_MODE_OFF }
        if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
            return unsupported("wifi_scan", "Android location services are disabled", "owner_enabled_location_services")
        }
        // startScan only starts an asynchronous scan. The results read just after are the cached
        // ones from an earlier scan. A throw or a false return leaves asyncStarted false.
        val asyncStarted = if (refresh) try { m.startScan() } catch (_: Exception) { false } else false
        // A failure here returns from the whole method through the catch block, so no partial list
        // is produced.
        val results = try { m.scanResults } catch (_: Exception) {
            return unsupported("wifi_scan", "Android denied scan results", "wifi_scan_permissions")
        }
        val arr = JSONArray()
        // Capped at 40 networks. Each capabilities string is cut to 100 characters, and a null
        // SSID or capabilities becomes "".
        for (r in results.take(40)) {
            arr.put(JSONObject()
                .put("ssid", r.SSID ?: "")
                .put("signal_dbm", r.level)
                .put("frequency_mhz", r.frequency)
                .put("security", r.capabilities?.take(100) ?: ""))
        }
        // The status is cached_results whenever refresh was false or the scan request did not
        // start. The networks list is the same cached data in both cases.
        return JSONObject()
            .put("ok", true)
            .put("status", if (asyncStarted) "refresh_requested_async" else "cached_results")
            .put("refresh_started", asyncStarted)
            .put("count", arr.length())
            .put("networks", arr)
            .put("note", "Refresh may be throttled. Results can be from an earlier scan.")
    }

    /**
     * Below API 31 (S) there is no runtime BLUETOOTH_CONNECT permission, so access counts as
     * allowed there.
     */
    private fun btAllowed() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        granted(Manifest.permission.BLUETOOTH_CONNECT)

    @SuppressLint("MissingPermission")
    fun bluetoothStatus(): JSONObject {
        val a = bt()
        val hardware = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        // A missing adapter still gives ok true, because the absence itself is a valid status.
        // This differs from bluetoothPaired, which returns unsupported in the same case.
        if (a == null) return JSONObject().put("ok", true)
            .put("hardware_reported", hardware)
            .put("adapter_present", false)
            .put("reason", "Android does not expose a Bluetooth adapter")
        // Reports adapter_present true so the caller knows the hardware exists and only approval
        // is lacking.
        if (!btAllowed()) return JSONObject().put("ok", false)
            .put("adapter_present", true)
            .put("status", "needs_owner_approval")
            .put("permission", Manifest.permission.BLUETOOTH_CONNECT)
        // state is the adapter's raw integer state constant and is not turned into a name. A
        // SecurityException at read time becomes an unsupported result.
        return try {
            JSONObject().put("ok", true)
                .put("hardware_reported", hardware)
                .put("adapter_present", true)
                .put("enabled", a.isEnabled)
                .put("state", a.state)
        } catch (_: SecurityException) {
            unsupported("bluetooth", "Android denied adapter inspection", "bluetooth_permission")
        }
    }

    @SuppressLint("MissingPermission")
    fun bluetoothPaired(): JSONObject {
        val a = bt() ?: return unsupported("bluetooth_paired", "No Bluetooth adapter", "bluetooth_hardware")
        if (!btAllowed()) return unsupported(
            "bluetooth_paired",
            "Nearby Devices permission required",
            "BLUETOOTH_CONNECT"
        )
        return try {
            val arr = JSONArray()
            // A null bonded set is treated as empty. At most 35 devices are listed, and a device
            // without a name is shown as "Unknown".
            for (d in a.bondedDevices.orEmpty().take(35)) {
                arr.put(JSONObject()
                    .put("name", d.name ?: "Unknown")
                    .put("type", d.type)
                    .put("bond_state", d.bondState)
                    .put("address", d.address))
            }
            JSONObject().put("ok", true).put("devices", arr).put("count", arr.length())
        } catch (_: SecurityException) {
            unsupported("bluetooth_paired", "Android denied paired-device inspection", "bluetooth_permission")
        }
    }

    /**
     * Shared by usbList and usbInspect, so both report the same base fields. Any exception while
     * reading productName becomes "".
     */
    private fun usbDetails(d: UsbDevice, manager: UsbManager): JSONObject = JSONObject()
        .put("name", d.deviceName)
        .put("vendor_id", d.vendorId)
        .put("product_id", d.productId)
        .put("device_class", d.deviceClass)
        .put("device_subclass", d.deviceSubclass)
        .put("interface_count", d.interfaceCount)
        .put("permission_granted", manager.hasPermission(d))
        .put("product_name", try { d.productName ?: "" } catch (_: Exception) { "" })

    /**
     * Lists at most 40 attached devices. usb_host_feature is reported separately, so a device
     * without the host feature can still list what the manager returns.
     */
    fun usbList(): JSONObject {
        val m = usb() ?: return unsupported("usb", "No USB host manager", "usb_host_api")
        val arr = JSONArray()
        for (d in m.deviceList.values.take(40)) arr.put(usbDetails(d, m))
        return JSONObject().put("ok", true)
            .put("usb_host_feature", pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
            .put("count", arr.length())
            .put("devices", arr)
    }

    /**
     * name must be a key of deviceList, the same value reported as "name" by usbList. An unknown
     * key gives device_not_found, without the unsupported fields.
     */
    fun usbInspect(name: String): JSONObject {
        val m = usb() ?: return unsupported("usb", "No USB host manager")
        val d = m.deviceList[name]
            ?: return JSONObject().put("ok", false).put("status", "device_not_found")
        val interfaces = JSONArray()
        (0 until d.interfaceCount).forEach { i ->
            val iface = d.getInterface(i)
            // Reads each interface from index 0 up to interfaceCount - 1. With interfaceCount 2,
            // it reads getInterface(0) and getInterface(1).
            interfaces.put(JSONObject()
                .put("id", iface.id)
                .put("class", iface.interfaceClass)
                .put("subclass", iface.interfaceSubclass)
                .put("protocol", iface.interfaceProtocol)
                .put("endpoints", iface.endpointCount))
        }
        // Adds ok and the interface list onto the shared detail object, so the output holds both
        // sets of fields.
        return usbDetails(d, m).put("ok", true).put("interfaces", interfaces)
    }

    /**
     * Asks Android to show its USB access dialog for one device. The answer arrives later as a
     * broadcast to TvUsbPermissionReceiver, so this method always reports granted false.
     */
    fun usbRequestAccess(name: String): JSONObject {
        val m = usb() ?: return unsupported("usb", "No USB host manager")
        val d = m.deviceList[name]
            ?: return JSONObject().put("ok", false).put("status", "device_not_found")
        // Skips the dialog when access is already held.
        if (m.hasPermission(d)) return JSONObject().put("ok", true).put("status", "already_granted")
        // An explicit component together with setPackage keeps the result broadcast inside this
        // app.
        val intent = Intent(context, TvUsbPermissionReceiver::class.java)
            .setAction(TvUsbPermissionReceiver.ACTION)
            .setPackage(context.packageName)
        // The system adds the grant result to the intent, so it must stay mutable on API 31+.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // Request code 1721 together with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // device. A new request updates the existing intent instead of creating a second one.
        val pi = PendingIntent.getBroadcast(context, 1721, intent, flags)
        return try {
            m.requestPermission(d, pi)
            JSONObject().put("ok", true)
                .put("status", "owner_approval_requested")
                .put("device_name", name)
                .put("granted", false)
                .put("note", "Use tv.usb.inspect to verify after Android responds.")
        } catch (e: Exception) {
            unsupported("usb_permission", "Android USB approval failed: ${e.javaClass.simpleName}",
                "device_support_for_usb_approval")
        }
    }

    /**
     * Lists the inputs registered with the TV input framework, at most 35. Any failure while
     * listing turns the whole result into unsupported. Failures on a single input only reduce that
     * input's state or label.
     */
    fun hdmiInputs(): JSONObject {
        val m = hdmi() ?: return unsupported("hdmi", "No TV Input Manager", "tv_input_framework")
        return try {
            val arr = JSONArray()
            for (input in m.tvInputList.take(35)) {
                // A failed state query becomes -1. The when below has no branch for -1, so it
                // shows as "unknown".
                val state = try { m.getInputState(input.id) } catch (_: Exception) { -1 }
                arr.put(JSONObject()
                    .put("id", input.id)
                    .put("label", try { input.loadLabel(context)?.toString() ?: "" } catch (_: Exception) { "" })
                    .put("type", input.type)
                    .put("is_hdmi", input.type == TvInputInfo.TYPE_HDMI)
                    .put("state", when (state) {
                        TvInputManager.INPUT_STATE_CONNECTED -> "connected"
                        TvInputManager.INPUT_STATE_CONNECTED_STANDBY -> "standby"
                        TvInputManager.INPUT_STATE_DISCONNECTED -> "disconnected"
                        else -> "unknown"
                    }))
            }
            // hdmi_count is counted from the built entries. With 3 inputs of which 2 have
            // TYPE_HDMI, count is 3 and hdmi_count is 2.
            JSONObject().put("ok", true)
                .put("inputs", arr)
                .put("count", arr.length())
                .put("hdmi_count", (0 until arr.length()).count { arr.getJSONObject(it).optBoolean("is_hdmi") })
                .put("can_switch_physical_source", false)
                .put("note", if (arr.length() == 0)
                    "This firmware does not expose physical inputs through Android TV Input Manager."
                else
                    "Reading inputs is supported. Switching requires a tested system or OEM controller.")
        } catch (e: Exception) {
            unsupported("hdmi", "TV Input service denied access: ${e.javaClass.simpleName}", "tv_input_framework")
        }
    }

    /**
     * Always returns unsupported. The input lookup only picks which reason text is shown.
     */
    fun hdmiSwitch(id: String): JSONObject {
        // If hdmiInputs returned an unsupported result, it has no "inputs" key. The empty array
        // then makes known false.
        val inputs = hdmiInputs().optJSONArray("inputs") ?: JSONArray()
        val known = (0 until inputs.length()).any { inputs.getJSONObject(it).optString("id") == id }
        return unsupported(
            "hdmi_switch",
            if (known) "Input is known, but public APIs cannot change the television's physical source."
            else "Input ID is not exposed by this television.",
            "verified_oem_hdmi_adapter"
        ).put("requested_input_id", id)
    }

    /**
     * A failure while listing outputs is ignored and leaves the list empty. The volume fields are
     * still read, and ok stays true.
     */
    fun audioInspect(): JSONObject {
        val a = audio()
        val arr = JSONArray()
        try {
            for (d in a.getDevices(AudioManager.GET_DEVICES_OUTPUTS).take(35)) {
                arr.put(JSONObject().put("id", d.id).put("type", d.type)
                    .put("name", d.productName?.toString() ?: "Audio output"))
            }
        } catch (_: Exception) {}
        return JSONObject().put("ok", true)
            .put("media_volume", a.getStreamVolume(AudioManager.STREAM_MUSIC))
            .put("media_volume_max", a.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            .put("media_muted", a.isStreamMute(AudioManager.STREAM_MUSIC))
            .put("outputs", arr)
            .put("set_output_supported", false)
    }

    /**
     * Values outside 0..max throw IllegalArgumentException from require before any change is made.
     * With max 15, a value of 16 throws and 15 is accepted.
     */
    fun audioVolume(value: Int): JSONObject {
        val a = audio()
        val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        require(value in 0..max) { "Media volume must be in the range 0..$max" }
        // Flag 0 asks for no volume UI or sound.
        a.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
        // The read-back value decides ok. If the system stores a different level than requested,
        // for example by ignoring the change, the result is ok false with status readback_differs.
        val actual = a.getStreamVolume(AudioManager.STREAM_MUSIC)
        return JSONObject().put("ok", actual == value)
            .put("requested", value).put("actual", actual).put("max", max)
            .put("status", if (actual == value) "verified" else "readback_differs")
    }

    /**
     * Uses the mute and unmute adjustments, so the stored volume level is left as it was. The
     * result is verified by reading the mute state back.
     */
    fun audioMute(muted: Boolean): JSONObject {
        val a = audio()
        a.adjustStreamVolume(AudioManager.STREAM_MUSIC,
            if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        val actual = a.isStreamMute(AudioManager.STREAM_MUSIC)
        return JSONObject().put("ok", actual == muted)
            .put("requested_muted", muted).put("actual_muted", actual)
            .put("status", if (actual == muted) "verified" else "readback_differs")
    }

    /**
     * Read-only. The standby and reboot flags are fixed to false.
     */
    fun powerInspect(): JSONObject {
        val pmgr = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return JSONObject().put("ok", true)
            .put("screen_interactive", pmgr.isInteractive)
            .put("power_saver", pmgr.isPowerSaveMode)
            .put("standby_supported", false)
            .put("reboot_supported", false)
            .put("note", "Physical power operations require a verified OEM or privileged adapter.")
    }

    /**
     * Gives a no-side-effect refusal for any named operation and uses the default requires value.
     */
    fun unsupportedChange(name: String): JSONObject =
        unsupported(name, "No verified manufacturer or privileged controller is available for this operation.")

    /**
     * Maps a permission kind to the permission it needs. Before API 31, "bluetooth" maps to fine
     * location. Any other kind returns unsupported before any hardware check.
     */
    fun requestPermission(kind: String): JSONObject {
        val permission = when (kind) {
            "wifi_scan" -> Manifest.permission.ACCESS_FINE_LOCATION
            "bluetooth" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.ACCESS_FINE_LOCATION
            else -> return unsupported("permission", "Unknown hardware permission")
        }
        if (kind == "wifi_scan" && !pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            return unsupported("wifi_scan", "No Wi-Fi feature", "wifi_hardware")
        }
        if (kind == "bluetooth" && bt() == null) {
            return unsupported("bluetooth", "No Bluetooth adapter", "bluetooth_hardware")
        }
        // On API 31+ Bluetooth counts as granted only when both BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN are held. Holding CONNECT alone still leads to a request.
        val already = granted(permission) &&
            (kind != "bluetooth" || Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                granted(Manifest.permission.BLUETOOTH_SCAN))
        if (already) return JSONObject().put("ok", true).put("status", "already_granted")
        // FLAG_ACTIVITY_NEW_TASK is needed because the start may come from a context that is not
        // an Activity.
        val intent = Intent(context, TvHardwareApprovalActivity::class.java)
            .putExtra("permission_kind", kind)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            // On API 29 (Q) and later the activity is never started. The owner is told to open the
            // app instead, so the intent is only used below Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) JSONObject()
                .put("ok", false)
                .put("status", "owner_must_open_tv_app_for_approval")
                .put("permission", permission)
                .put("reason", "Android restricts background permission dialogs on this version.")
            else {
                context.startActivity(intent)
                JSONObject().put("ok", true)
                    .put("status", "android_permission_dialog_requested")
                    .put("permission", permission)
                    .put("note", "Android controls the dialog; approval is checked by the next scan.")
            }
        } catch (e: Exception) {
            // Also catches the start failing below Q, and reports the exception's class name.
            unsupported("permission", "Android refused the approval Activity: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Runs four live readers in turn. wifiStatus also runs networkInspect, so a single call
     * queries the system many times.
     */
    fun capabilities(): JSONObject {
        val wifiStatus = wifiStatus()
        val bluetoothStatus = bluetoothStatus()
        val usbStatus = usbList()
        val hdmiStatus = hdmiInputs()
        return JSONObject()
            .put("ok", true)
            .put("android_api", Build.VERSION.SDK_INT)
            .put("wifi", JSONObject()
                .put("inspect", wifiStatus.optBoolean("ok"))
                .put("radio", wifiStatus.optString("radio", "unknown"))
                .put("scan_requires_owner_location_permission", true)
                .put("connection_changes_supported", false))
            .put("bluetooth", JSONObject()
                .put("adapter_present", bluetoothStatus.optBoolean("adapter_present"))
                .put("inspect", bluetoothStatus.optBoolean("ok")))
            .put("usb", JSONObject()
                .put("inspect", usbStatus.optBoolean("ok"))
                .put("connected_devices", usbStatus.optInt("count")))
            .put("hdmi", JSONObject()
                .put("inspect", hdmiStatus.optBoolean("ok"))
                .put("visible_inputs", hdmiStatus.optInt("count"))
                .put("switch_source_supported", false))
            .put("audio", JSONObject().put("inspect", true).put("volume_control", true).put("mute", true).put("output_routing", false))
            .put("power", JSONObject().put("inspect", true).put("standby", false).put("reboot", false))
            .put("note", "Read-only discovery plus tested public-API controls; unsupported OEM operations fail without side effects.")
    }
}
