package live.remoteai.tv

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The TV's screen: brand ring, status, pairing code and usage on the left, the owner's actions on
 * the right. Network, file and installer work runs on [work]; its result is shown on the main thread.
 */
class MainActivity : Activity() {
    private val work = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var ring: BrandRing
    private lateinit var status: TextView
    private lateinit var code: TextView
    private lateinit var usage: UsageRing
    private lateinit var device: TextView
    private lateinit var pair: Button
    private lateinit var name: EditText
    private lateinit var allowUpdates: Button
    private lateinit var install: Button
    private lateinit var backupLine: TextView
    private lateinit var updateLine: TextView
    /** The startPairing answer while its code waits for approval. */
    private var pairing: JSONObject? = null
    private val linkChanged: (Boolean) -> Unit = { runOnUiThread(::render) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        ring = BrandRing(this).apply { tone = BrandTone.GRAY }
        status = text(18f); code = text(44f).apply { typeface = Typeface.MONOSPACE; letterSpacing = .2f }
        usage = UsageRing(this); device = text(16f)
        val left = column(Gravity.CENTER_HORIZONTAL).apply {
            addView(ring, LinearLayout.LayoutParams((220 * dp).toInt(), (220 * dp).toInt()))
            addView(text(30f).apply { setText(R.string.app_name) }); addView(status); addView(code)
            addView(usage, LinearLayout.LayoutParams((72 * dp).toInt(), (72 * dp).toInt())); addView(device)
        }
        pair = button("Pair this TV") { onPair() }
        // Centred like the buttons, so its cursor lies in their D-pad beam and up and down reach it.
        name = EditText(this).apply { hint = "New TV name"; isSingleLine = true; isFocusable = true; gravity = Gravity.CENTER_HORIZONTAL; setTextColor(Color.WHITE) }
        allowUpdates = button("Allow updates") { say("Updates: " + AppUpdater(this).openUpdatePermission().optString("status")) }
        install = button("Install prepared update") {
            background({ AppUpdater(this).commitPrepared() }) { say("Update: " + it.optString("status")); refresh() }
        }.apply { visibility = View.GONE }
        backupLine = text(14f); updateLine = text(14f)
        val right = column(Gravity.START).apply {
            addView(pair); addView(name); addView(button("Rename") { rename() })
            addView(button("Allow navigation") { say("Navigation: " + TvSystemSettings.openAccessibility(this@MainActivity).optString("status")) })
            addView(button("Allow Wi-Fi scan") { approveHardware("wifi_scan") })
            addView(button("Allow Bluetooth") { approveHardware("bluetooth") })
            addView(button("Choose backup folder") { chooseFolder() })
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) addView(button("Save original to Documents") { saveLegacy() })
            addView(allowUpdates); addView(install); addView(backupLine); addView(updateLine)
        }
        val front = LinearLayout(this).apply {
            setPadding((48 * dp).toInt(), (32 * dp).toInt(), (48 * dp).toInt(), (32 * dp).toInt())
            addView(left, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            addView(ScrollView(this@MainActivity).apply { addView(right) }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }
        setContentView(FrameLayout(this).apply { addView(TvEnergyBackground(this@MainActivity)); addView(front) })
        TvAgentLink.listener = linkChanged
        background({
            val profile = TvDeviceProfile(this)
            if (!profile.read().optBoolean("ok")) profile.refresh()
            CommanderDebugQa.run(this)
            if (BuildConfig.DEBUG) ReaMcpDispatchQa.run(this)
        }) {}
    }

    override fun onResume() { super.onResume(); refresh() }

    override fun onDestroy() {
        if (TvAgentLink.listener === linkChanged) TvAgentLink.listener = null
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun text(size: Float) = TextView(this).apply { textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER_HORIZONTAL }

    private fun column(gravity: Int) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; this.gravity = gravity }

    private fun button(label: String, click: () -> Unit) = Button(this).apply {
        text = label; isFocusable = true; setOnClickListener { click() }
        // The focused control shows in the brand green, so the D-pad's position reads from across the room.
        backgroundTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(BrandTone.GREEN.color, Color.DKGRAY))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    private fun say(message: String) { status.text = message }

    /** Runs [job] on the work pool; its result goes to [done] on the main thread, an error to the status line and [failed]. */
    private fun <T> background(job: () -> T, failed: (Throwable) -> Unit = {}, done: (T) -> Unit) = work.execute {
        val result = runCatching(job)
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            result.onSuccess(done).onFailure { say("Error: " + (it.message ?: it.javaClass.simpleName)); failed(it) }
        }
    }

    private fun render() {
        val token = TvAgentLink.token(this)
        ring.tone = when {
            TvAgentLink.connected -> BrandTone.GREEN
            token != null || pairing != null -> BrandTone.ORANGE
            else -> BrandTone.GRAY
        }
        pair.text = if (token != null) "Unpair this TV" else "Pair this TV"
        code.text = pairing?.optString("code").orEmpty()
        code.visibility = if (pairing != null) View.VISIBLE else View.GONE
        if (token == null) { device.text = ""; usage.fraction = 0f }
    }

    /** Redraws, reads backup and update state off the main thread, and when paired loads the profile and starts the link. */
    private fun refresh() {
        render()
        background({ Triple(TvDurableBackup(this).status(), AppUpdater(this).state(), AppUpdater(this).verifiedPreparedUpdate()) }) { (backup, update, prepared) ->
            backupLine.text = "Backup: " + backup.optString("reason")
            updateLine.text = "Update: " + update.optString("state") + " " + update.optString("detail")
            allowUpdates.visibility = if (update.optBoolean("install_permission_granted")) View.GONE else View.VISIBLE
            install.visibility = if (prepared.optBoolean("available")) View.VISIBLE else View.GONE
        }
        val token = TvAgentLink.token(this) ?: return
        background({
            val prefs = getSharedPreferences("remoteai.main", MODE_PRIVATE)
            // bindExistingDevice runs once per token; a false answer is retried on the next refresh.
            if (prefs.getString("bound_token", null) != token && CloudApi.bindExistingDevice(this, token)) {
                prefs.edit().putString("bound_token", token).apply()
            }
            CloudApi.getProfile(token)
        }) { profile ->
            device.text = profile.optString("name")
            val used = profile.optJSONObject("usage")?.optInt("used") ?: 0
            val limit = profile.optJSONObject("usage")?.optInt("limit") ?: 0
            if (limit > 0) usage.fraction = used.toFloat() / limit
            device.append("\n$used of $limit tool calls")
        }
        TvAgentLink.start(this)
    }

    private fun tvName(): String = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        ?.takeIf { it.isNotBlank() } ?: Build.MODEL

    private fun onPair() {
        val token = TvAgentLink.token(this)
        if (token != null) {
            background({ CloudApi.revokePairing(token) }) { TvAgentLink.stop(this); say("Unpaired"); render() }
            return
        }
        if (pairing != null) return
        say("Asking Remote AI for a pairing code…")
        background({ CloudApi.startPairing(tvName(), this) }) {
            pairing = it; say("Enter this code in Remote AI to pair this TV"); render(); poll(it)
        }
    }

    /** Checks the pairing every POLL_MS until the cloud approves it, refuses it or fails. */
    private fun poll(start: JSONObject) {
        main.postDelayed({
            background({ CloudApi.checkPairing(start.getString("request_id"), start.getString("secret")) },
                { pairing = null; render() }) { answer ->
                val token = answer.optString("token")
                when {
                    token.isNotEmpty() -> { pairing = null; TvAgentLink.storeToken(this, token); say("Paired"); refresh() }
                    answer.optString("status") == "pending" -> poll(start)
                    else -> { pairing = null; say("Pairing " + answer.optString("status", "refused")); render() }
                }
            }
        }, POLL_MS)
    }

    private fun rename() {
        val wanted = name.text.toString().trim()
        if (wanted.isEmpty()) return say("Enter a name first")
        val token = TvAgentLink.token(this) ?: return say("Pair this TV first")
        background({ CloudApi.renameDevice(token, wanted) }) { say("Renamed to $it"); refresh() }
    }

    private fun approveHardware(kind: String) =
        startActivity(Intent(this, TvHardwareApprovalActivity::class.java).putExtra("permission_kind", kind))

    private fun chooseFolder() {
        try { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER) }
        catch (e: Exception) { say("Error: no folder picker on this TV (${e.javaClass.simpleName})") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_FOLDER) return super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return say("No folder chosen")
        val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        backup(false) { allow -> TvDurableBackup(this).selectFolder(uri, flags, allow) }
    }

    private fun saveLegacy() {
        if (!TvDurableBackup(this).legacyPermissionGranted()) return requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE)
        backup(false) { allow -> TvDurableBackup(this).ensureLegacyOriginal(allow) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != STORAGE) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) saveLegacy() else say("Storage permission refused")
    }

    /** Runs [save]; a first capture needs the owner's yes that no original was ever saved elsewhere. */
    private fun backup(allow: Boolean, save: (Boolean) -> JSONObject) {
        say("Saving the original…")
        background({ save(allow) }, {
            if (!allow && it.message.orEmpty().startsWith("FIRST_ENROLLMENT_CONFIRMATION_REQUIRED")) {
                say("No original found in that folder: is this the first one for this TV?")
                AlertDialog.Builder(this)
                    .setMessage("Has this TV never had an original saved anywhere else? If Remote AI was installed before, choose No and pick the folder that holds the saved original.")
                    .setPositiveButton("Yes, save the first original") { _, _ -> backup(true, save) }
                    .setNegativeButton("No") { _, _ -> say("Nothing saved. Choose the folder that holds this TV's original.") }
                    .show()
            }
        }) { say("Backup: " + it.optString("reason")); refresh() }
    }

    companion object {
        private const val PICK_FOLDER = 1
        private const val STORAGE = 2
        private const val POLL_MS = 3_000L
    }
}
