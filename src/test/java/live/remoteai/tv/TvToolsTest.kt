package live.remoteai.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Build
import java.io.File
import java.util.UUID
import live.remoteai.tv.stubs.LocalDocumentsProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tools = TvTools(app)
    private fun result(name: String, args: JSONObject = JSONObject()): JSONObject =
        tools.call(name, args).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    @Test fun inventoryHoldsEachToolOnce() {
        val list = tools.inventory().getJSONArray("tools")
        val names = (0 until list.length()).map { list.getJSONObject(it).getString("name") }
        val commander = CommanderEngine(app).tools.let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("name") } }
        val own = ("tv.get_info tv.profile.read tv.profile.refresh tv.list_apps tv.network.inspect tv.wifi.status tv.wifi.scan " +
            "tv.bluetooth.status tv.bluetooth.paired tv.usb.list tv.usb.inspect tv.usb.request_access tv.hdmi.inputs tv.hdmi.switch " +
            "tv.audio.inspect tv.audio.volume tv.audio.mute tv.power.inspect tv.permission.request tv.capabilities tv.wifi.connect " +
            "tv.power.standby tv.power.reboot tv.audio.set_output tv.open_original_home tv.update.state tv.update.permission " +
            "tv.update.prepare tv.update.install tv.update.open_permission rea.engine.status rea.engine.probe rea.engine.report " +
            "rea.engine.selftest rea.tools.schema rea.job.status rea.job.read").split(" ")
        assertEquals(own + commander + "inspect_elf_notes", names)
        assertEquals(25, commander.size)
    }

    @Test fun getInfo() {
        val info = result("tv.get_info")
        assertEquals(Build.VERSION.RELEASE, info.getString("android_version"))
        assertEquals("0.49.0", info.getString("app_version"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertFalse(info.getJSONObject("device_profile").getBoolean("cached"))
    }

    @Test fun listAppsInLabelOrder() {
        val pm = shadowOf(app.packageManager)
        fun add(category: String, pkg: String, label: String) = pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category),
            ResolveInfo().apply { nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } } })
        add(Intent.CATEGORY_LEANBACK_LAUNCHER, "tv.zeta", "zeta")
        add(Intent.CATEGORY_LAUNCHER, "tv.alpha", "Alpha")
        add(Intent.CATEGORY_LAUNCHER, "tv.mid", "mid")
        val apps = result("tv.list_apps").getJSONArray("apps")
        val labels = (0 until apps.length()).map { apps.getJSONObject(it).getString("label") }
        assertEquals(labels.sortedBy { it.lowercase() }, labels)
        assertTrue(labels.containsAll(listOf("Alpha", "mid", "zeta")))
    }

    @Test fun audioVolumeIsSetReadBackAndRangeChecked() {
        assertEquals("verified", result("tv.audio.volume", JSONObject().put("value", 3)).getString("status"))
        assertEquals(3, result("tv.audio.inspect").getInt("media_volume"))
        val refused = tools.call("tv.audio.volume", JSONObject().put("value", 999))
        assertFalse(refused.getBoolean("ok"))
        assertTrue(refused.getString("error"), refused.getString("error").startsWith("IllegalArgumentException: Media volume must be in the range 0.."))
    }

    @Test fun hardwareThatCannotChangeIsLeftAlone() {
        assertEquals("device_not_found", result("tv.usb.inspect", JSONObject().put("name", "/dev/bus/usb/001/099")).getString("status"))
        val hdmi = result("tv.hdmi.switch", JSONObject().put("id", "hdmi1"))
        assertEquals("unsupported_on_this_tv", hdmi.getString("status"))
        assertFalse(hdmi.getBoolean("side_effects"))
        assertEquals("hdmi1", hdmi.getString("requested_input_id"))
    }

    @Test fun commanderSearchOutlivesTheToolsThatStartedIt() {
        File(app.filesDir, "a.txt").writeText("x")
        assertTrue(result("list_directory", JSONObject().put("path", ".")).getString("text").contains("[FILE] a.txt"))
        val id = JSONObject(result("start_search", JSONObject().put("path", ".").put("pattern", "a"))
            .getString("text")).getString("sessionId")
        val found = TvTools(app).call("get_more_search_results", JSONObject().put("sessionId", id))
        assertTrue(found.toString(), found.getBoolean("ok"))
    }

    @Test fun commanderProcessesWaitForTheBackupAndUseTheConfiguredShell() {
        fun text(name: String, args: JSONObject) = JSONObject(result(name, args).getString("text"))
        val echo = JSONObject().put("command", "echo hi")
        assertTrue(tools.call("start_process", echo).getString("error").startsWith("SecurityException: Mandatory first-ever original backup"))
        LocalDocumentsProvider.install()
        TvDurableBackup(app).selectFolder(LocalDocumentsProvider.treeUri(File(app.cacheDir, "owner").apply { mkdirs() }),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION, allowFirstCapture = true)
        result("set_config_value", JSONObject().put("key", "defaultShell").put("value", "/bin/sh"))
        result("set_config_value", JSONObject().put("key", "blockedCommands").put("value", JSONArray().put("rm")))
        val done = text("start_process", echo)
        assertEquals("hi\n" to 0, done.getString("output") to done.getInt("exit_code"))
        assertEquals("SecurityException: Command is blocked: rm", tools.call("start_process", JSONObject().put("command", "/bin/rm none")).getString("error"))
        val cat = text("start_process", JSONObject().put("command", "sleep 0.5; echo ready; cat").put("timeout_ms", 1))
        val pid = JSONObject().put("pid", cat.getInt("pid"))
        assertEquals("ready\n", cat.getString("output") + text("read_process_output", pid).getString("output"))
        assertEquals("ping\n", text("interact_with_process", JSONObject(pid.toString()).put("input", "ping")).getString("output"))
        assertFalse(text("force_terminate", pid).getBoolean("running"))
    }

    @Test fun reaSchemaAndUnknownJob() {
        val contract = result("rea.tools.schema", JSONObject().put("name", "inspect_elf_notes")).getJSONObject("contract")
        assertEquals("inspect_elf_notes", contract.getString("name"))
        assertEquals("[\"path\"]", contract.getJSONObject("inputSchema").getJSONArray("required").toString())
        assertEquals("unknown_job", result("rea.job.status", JSONObject().put("job_id", UUID.randomUUID().toString())).getString("state"))
    }

    @Test fun unknownToolAndBadArgumentsComeBackAsErrors() {
        assertEquals(JSONObject().put("ok", false).put("tool", "tv.nothing").put("error", "IllegalArgumentException: Unknown tool: tv.nothing").toString(),
            tools.call("tv.nothing", JSONObject()).toString())
        assertEquals("IllegalArgumentException: Missing required argument: name",
            tools.call("tv.usb.inspect", JSONObject()).getString("error"))
        assertEquals("IllegalArgumentException: Argument value must be integer",
            tools.call("tv.audio.volume", JSONObject().put("value", "loud")).getString("error"))
    }

    @Test fun dispatchQaReportsEachCheck() {
        ReaMcpDispatchQa.run(app)
        val report = JSONObject(File(app.noBackupFilesDir, "rea-original-mcp-cleanup-qa.json").readText())
        val checks = report.getJSONArray("checks")
        val outcomes = (0 until checks.length()).associate { checks.getJSONObject(it).let { c -> c.getString("name") to c.getBoolean("passed") } }
        assertEquals(mapOf("all_234_real_REA_names" to true, "desktop_commander_complete_25" to true,
            "desktop_commander_all_preserved" to true, "native_tv_controls_preserved" to true,
            "actual_desktop_commander_file_tool_executed" to true, "upstream_REA_input_schema_preserved" to true,
            "original_Node_binary_present" to false, "real_REA_MCP_tool_queued" to true, "original_MCP_tool_completed" to false), outcomes)
        assertEquals(7, report.getInt("passed"))
        assertFalse(report.getBoolean("ok"))
    }
}
