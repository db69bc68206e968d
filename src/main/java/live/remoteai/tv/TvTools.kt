/*
 * Builds the agent's tool set and runs one tool by name. Its own tools are registered in init,
 * each pairing a definition with a runner. CommanderEngine's tools get runners that wrap its text
 * reply, and REA catalog contracts get no runner. The merged definitions are built lazily on first
 * inventory or call, after init has filled the lists. call looks a name up in them, checks the
 * arguments against its inputSchema, then runs the runner or, if there is none, queues the tool on
 * ReaMcpEngine.
 */
package live.remoteai.tv

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The agent's tools: their definitions, and call, which runs one and never throws. */
class TvTools(context: Context) {
    private val app = context.applicationContext
    private val control = TvSystemControl(app)
    private val updater = AppUpdater(app)
    private val catalog = ReaOfficialCatalog(app)
    private val commander = commander(app)
    private val own = JSONArray()
    private val runners = LinkedHashMap<String, (JSONObject) -> JSONObject>()
    // Own tools, then Commander's, then the catalog's; the first definition of a name wins.
    private val definitions by lazy {
        // Lazy so that own and Commander's tool list are complete when it is first read, from
        // inventory or call.
        LinkedHashMap<String, JSONObject>().apply {
            for (list in listOf(own, commander.tools)) for (i in 0 until list.length()) list.getJSONObject(i).let { putIfAbsent(it.getString("name"), it) }
            catalog.names().forEach { putIfAbsent(it, catalog.contract(it)) }
        }
    }

    /**
     * Appends the definition to own and sets the runner. Registering a name again adds a second
     * definition, of which the lazy map keeps the first, and replaces the runner.
     */
    private fun tool(name: String, description: String, vararg specs: String, run: (JSONObject) -> JSONObject) {
        own.put(toolDefinition(name, description, specs)); runners[name] = run
    }

    /**
     * Registers a tool with no arguments whose runner reports through control.unsupportedChange,
     * so the name is listed but the device is left as it is.
     */
    private fun change(name: String) = tool(name, "Not supported without a verified manufacturer controller; changes nothing.") { control.unsupportedChange(name) }

    init {
        tool("tv.get_info", "App and Android versions, API level, manufacturer, model and the device profile summary.") {
            JSONObject().put("ok", true).put("app_version", BuildConfig.VERSION_NAME).put("android_version", Build.VERSION.RELEASE)
                .put("api_level", Build.VERSION.SDK_INT).put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                .put("device_profile", TvDeviceProfile(app).summary())
        }
        tool("tv.profile.read", "The cached device discovery; asks for a rescan when the device or app changed.") { TvDeviceProfile(app).read() }
        tool("tv.profile.refresh", "Rescan the device and cache the profile.") { TvDeviceProfile(app).refresh() }
        tool("tv.list_apps", "Launchable apps (TV and regular launcher), package and label, sorted by label.") {
            // Queries the TV launcher category first, so putIfAbsent keeps that label when a
            // package appears under both. The map also drops duplicate packages before ordering by
            // TvToolsListAppsComparator.
            val pm = app.packageManager; val labels = HashMap<String, String>()
            for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER))
                for (info in pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0))
                    labels.putIfAbsent(info.activityInfo.packageName, info.loadLabel(pm).toString())
            val apps = JSONArray()
            labels.entries.sortedWith(TvToolsListAppsComparator()).forEach { apps.put(JSONObject().put("package", it.key).put("label", it.value)) }
            JSONObject().put("ok", true).put("count", apps.length()).put("apps", apps)
        }
        tool("tv.network.inspect", "The active network's transports and state.") { control.networkInspect() }
        tool("tv.wifi.status", "Wi-Fi radio, location services and the active connection.") { control.wifiStatus() }
        // A missing refresh reads as false through optBoolean, so only an explicit true starts a
        // scan.
        tool("tv.wifi.scan", "Nearby Wi-Fi networks; refresh starts a new scan.", "refresh?:boolean") { control.wifiScan(it.optBoolean("refresh")) }
        tool("tv.bluetooth.status", "Bluetooth adapter state.") { control.bluetoothStatus() }
        tool("tv.bluetooth.paired", "Paired Bluetooth devices.") { control.bluetoothPaired() }
        tool("tv.usb.list", "Connected USB devices.") { control.usbList() }
        tool("tv.usb.inspect", "A USB device's interfaces, by the name that tv.usb.list gives.", "name:string") { control.usbInspect(it.getString("name")) }
        tool("tv.usb.request_access", "Ask the owner to allow access to a USB device.", "name:string") { control.usbRequestAccess(it.getString("name")) }
        tool("tv.hdmi.inputs", "The TV inputs that Android exposes.") { control.hdmiInputs() }
        tool("tv.hdmi.switch", "Switch to an input (unsupported through public APIs; changes nothing).", "id:string") { control.hdmiSwitch(it.getString("id")) }
        tool("tv.audio.inspect", "Media volume, mute and audio outputs.") { control.audioInspect() }
        tool("tv.audio.volume", "Set the media volume (0..max) and read it back.", "value:integer") { control.audioVolume(it.getInt("value")) }
        tool("tv.audio.mute", "Mute or unmute media and read it back.", "muted:boolean") { control.audioMute(it.getBoolean("muted")) }
        tool("tv.power.inspect", "Screen and power saver state.") { control.powerInspect() }
        tool("tv.permission.request", "Ask the owner for a hardware permission: kind \"wifi_scan\" or \"bluetooth\".", "kind:string") { control.requestPermission(it.getString("kind")) }
        tool("tv.capabilities", "What this TV supports.") { control.capabilities() }
        listOf("tv.wifi.connect", "tv.power.standby", "tv.power.reboot", "tv.audio.set_output").forEach(::change)
        tool("tv.open_original_home", "Open the first-observed Home app.") { TvExperienceVault(app).openOriginalHome() }
        tool("tv.update.state", "The app update state.") { updater.state() }
        tool("tv.update.permission", "Whether this app may install updates.") { updater.permissionStatus() }
        tool("tv.update.prepare", "Download an HTTPS update APK and verify its SHA-256 and signature.", "url:string", "sha256:string") {
            updater.prepare(it.getString("url"), it.getString("sha256"))
        }
        tool("tv.update.install", "Install the prepared update; the TV asks the owner to confirm.") { updater.commitPrepared() }
        tool("tv.update.open_permission", "Open the setting that allows this app to install updates.") { updater.openUpdatePermission() }
        // Gives each Commander tool a runner that passes the name and arguments to commander.call
        // and puts its reply under "text".
        for (i in 0 until commander.tools.length()) commander.tools.getJSONObject(i).getString("name").let { name ->
            runners[name] = { JSONObject().put("text", commander.call(name, it)) }
        }
        tool("rea.engine.status", "REA engine and Node binary state.") { ReaMcpEngine.status(app) }
        tool("rea.engine.probe", "Run the REA runtime probe end to end and report.") { ReaUpstreamRuntime(app).probe() }
        tool("rea.engine.report", "The last REA probe report.") { ReaUpstreamRuntime(app).status() }
        tool("rea.engine.selftest", "Queue inspect_elf_notes on the APK's libssl.so; returns the job_id.") {
            // Points at libssl.so in the app's native library directory. It is submitted as a
            // catalog job capped at 16_777_216 bytes (16 MiB) and 48 entries. The reply is
            // whatever ReaMcpEngine.submit returns.
            val library = File(app.applicationInfo.nativeLibraryDir, "libssl.so")
            ReaMcpEngine.submit(app, "inspect_elf_notes", JSONObject().put("path", library.absolutePath)
                .put("max_file_bytes", 16_777_216).put("max_entries", 48), catalog)
        }
        // catalog.contract throws IllegalArgumentException for an unknown name, and call turns
        // that into an ok:false reply.
        tool("rea.tools.schema", "The contract of one REA tool.", "name:string") { JSONObject().put("ok", true).put("contract", catalog.contract(it.getString("name"))) }
        tool("rea.job.status", "The state of a queued REA job.", "job_id:string") { ReaMcpEngine.jobStatus(app, it.getString("job_id")) }
        tool("rea.job.read", "Read a finished REA job's result from a byte offset, limit bytes at most.", "job_id:string", "offset?:integer", "limit?:integer") {
            // When absent, offset defaults to 0 and limit to 24_576 bytes (24 KiB), through
            // optLong and optInt.
            ReaMcpEngine.jobRead(app, it.getString("job_id"), it.optLong("offset", 0), it.optInt("limit", 24_576))
        }
    }

    fun inventory(): JSONObject = JSONObject().put("tools", JSONArray(definitions.values))

    /**
     * Any Throwable, from the lookup, the argument check, a runner or submit, becomes {ok:false,
     * tool, error}. For example, a schema that requires "job_id" with args {} gives
     * "IllegalArgumentException: Missing required argument: job_id". ok:true only means nothing
     * threw; the runner's own result, which may hold its own ok, sits under result.
     */
    fun call(name: String, args: JSONObject): JSONObject = try {
        // A definition without an inputSchema counts as unknown, so only names whose definition
        // has a schema can run.
        val schema = definitions[name]?.optJSONObject("inputSchema") ?: throw IllegalArgumentException("Unknown tool: $name")
        checkArguments(schema, args)
        // Names without a runner are the catalog's, run by REA as queued jobs.
        val result = runners[name]?.invoke(args) ?: ReaMcpEngine.submit(app, name, args, catalog)
        JSONObject().put("ok", true).put("tool", name).put("result", result)
    } catch (e: Throwable) {
        JSONObject().put("ok", false).put("tool", name).put("error", "${e.javaClass.simpleName}: ${e.message}")
    }

    private fun checkArguments(schema: JSONObject, args: JSONObject) {
        // Required names only need to be present. A present JSON null passes here and is judged by
        // the type check below.
        val required = schema.optJSONArray("required") ?: JSONArray()
        for (i in 0 until required.length()) require(args.has(required.getString(i))) { "Missing required argument: ${required.getString(i)}" }
        val properties = schema.optJSONObject("properties") ?: return
        // Only keys declared in properties are type-checked; extra arguments reach the runner
        // unchecked.
        for (key in properties.keys()) if (args.has(key)) {
            val type = properties.getJSONObject(key).optString("type"); val value = args.get(key)
            // Whole numbers parse as Int or Long, so 3 fits "integer" but 3.0 (a Double) does not,
            // while "number" takes either. JSONObject.NULL fits no named type, and an unknown or
            // missing type accepts anything.
            val fits = when (type) {
                "string" -> value is String; "integer" -> value is Int || value is Long; "number" -> value is Number
                "boolean" -> value is Boolean; "array" -> value is JSONArray; "object" -> value is JSONObject; else -> true
            }
            require(fits) { "Argument $key must be $type" }
        }
    }

    companion object {
        /**
         * Holds the application context with its engine. A call with another context builds a new
         * engine and keeps it in place of the old one.
         */
        private var shared: Pair<Context, CommanderEngine>? = null

        // One engine per application (the process has one), so a search that one call starts is found by the next.
        @Synchronized private fun commander(app: Context): CommanderEngine =
            shared?.takeIf { it.first === app }?.second ?: CommanderEngine(app).also { shared = app to it }
    }
}
