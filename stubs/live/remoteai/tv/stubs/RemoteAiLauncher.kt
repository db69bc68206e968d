// STAND-IN, not part of the app: the start of the app here. It does Android's part under Robolectric:
// starts the cloud stand-in, installs what a TV holds (a Home app, TV apps, a USB stick, Wi-Fi networks nearby,
// paired Bluetooth devices, audio outputs and HDMI inputs), signs the installed app with a key of its own,
// launches MainActivity, keeps the main loop running, plays the TV remote from a control file, the document
// picker from a local folder and the questions that Android asks the owner (answered with allow or deny, the
// package installer's among them), and draws the screen to a PNG.
// Run it with the README's start command; it is not a test.
package live.remoteai.tv.stubs

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.tv.ITvInputManager
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.TimeUnit
import live.remoteai.tv.MainActivity
import live.remoteai.tv.TvAccessibilityService
import live.remoteai.tv.stubs.ShadowApkSigners.Companion.signedBy
import okhttp3.tls.HeldCertificate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [RemoteAiLauncher.UsbDialog::class, RemoteAiLauncher.InstallDialog::class])
class RemoteAiLauncher {
    private val dir = File("target/launcher").apply { mkdirs() }
    private val control = File(dir, "remote")
    private val screen = File(dir, "screen.png")
    private val keys = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK)
    private val moves = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
    private val app = RuntimeEnvironment.getApplication()
    private val label by lazy { app.packageManager.getApplicationLabel(app.applicationInfo) }
    /** What Android is asking the owner, oldest first, each with what it does with the answer. */
    private val asking = ArrayDeque<(Boolean) -> Unit>()
    private lateinit var main: ActivityController<MainActivity>
    /** An activity of the app that Android shows over MainActivity. */
    private var shown: ActivityController<out Activity>? = null

    @Test
    fun run() {
        val cloud = CloudStandIn.start((System.getProperty("launcher.operatorPort") ?: "8790").toInt())
        LocalDocumentsProvider.install()
        val folder = File(dir, "backup-folder").apply { mkdirs() }
        installTv()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        // A TV has no touch mode: the remote's keys reach the focused view from the start.
        activity.window.decorView.requestFocusFromTouch()
        control.writeText("")
        println("Remote AI is running. Screen: ${screen.absolutePath}. Remote: echo down >> ${control.absolutePath}. " +
            "Operator side: http://127.0.0.1:${cloud.operatorPort}/")
        val deadline = System.currentTimeMillis() + (System.getProperty("launcher.seconds") ?: "1800").toLong() * 1000
        var read = 0; var drawnAt = 0L
        while (System.currentTimeMillis() < deadline && !activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            androidsPart(activity, folder)
            val lines = control.readLines()
            for (line in lines.drop(read)) {
                if (line.trim() == "stop") { cloud.close(); return }
                press(top(), line.trim())
                shadowOf(Looper.getMainLooper()).idle()
                androidsPart(activity, folder)
                println("$line -> focus: " + ((ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: top().window).currentFocus as? android.widget.TextView)?.text)
                draw(top()); drawnAt = System.currentTimeMillis()
            }
            read = lines.size
            if (System.currentTimeMillis() - drawnAt > 3_000) { draw(top()); drawnAt = System.currentTimeMillis() }
            Thread.sleep(50)
        }
        cloud.close()
    }

    private fun top(): Activity = shown?.get() ?: main.get()

    /**
     * What a TV holds before the app starts: Android's Settings (its Accessibility screen), a Home app, two TV
     * apps, the app's control service among the installed Accessibility services, a USB stick, two Wi-Fi networks
     * nearby, two paired Bluetooth devices, two audio outputs, two HDMI inputs, and the installed app's signer.
     */
    private fun installTv() {
        val pm = shadowOf(app.packageManager)
        fun install(pkg: String, activity: String, system: Boolean, filter: IntentFilter, label: String? = null) {
            pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = activity; exported = true; nonLocalizedLabel = label
                applicationInfo = ApplicationInfo().apply { packageName = pkg; if (system) flags = ApplicationInfo.FLAG_SYSTEM } })
            pm.addIntentFilterForActivity(ComponentName(pkg, activity), filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        install("com.android.settings", "com.android.settings.Settings", true, IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        install("tv.home.launcher", "tv.home.launcher.Home", false, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        val tvApp = { IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) } }
        install("tv.video.player", "tv.video.player.Main", false, tvApp(), "Video Player")
        install("tv.music", "tv.music.Main", false, tvApp(), "music")
        val service = AccessibilityServiceInfo().also { ReflectionHelpers.setField(it, "mResolveInfo", ResolveInfo().apply { serviceInfo = service() }) }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setInstalledAccessibilityServiceList(listOf(service))
        val stick = UsbInterface(0, 0, "Mass Storage", 8, 6, 80).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0))) }
        val usb = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Generic", "USB stick", "1.00",
            arrayOf(UsbConfiguration(1, "Default", 0x80, 50).apply { setInterfaces(arrayOf(stick)) }), "0001", false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, false)
        fun network(ssid: String, bssid: String, dbm: Int, mhz: Int, security: String) =
            ScanResult().apply { SSID = ssid; BSSID = bssid; level = dbm; frequency = mhz; capabilities = security }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            network("Home", "02:00:00:00:01:01", -48, 5180, "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]"),
            network("Neighbour", "02:00:00:00:01:02", -79, 2437, "[WPA3-SAE-CCMP][ESS]")))
        fun device(address: String, name: String, kind: Int) = ShadowBluetoothDevice.newInstance(address).also {
            shadowOf(it).setName(name); shadowOf(it).setType(kind); shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(
            device("02:00:00:00:02:01", "TV Remote", BluetoothDevice.DEVICE_TYPE_LE),
            device("02:00:00:00:02:02", "Soundbar", BluetoothDevice.DEVICE_TYPE_CLASSIC)))
        fun output(id: Int, kind: Int, name: String) = AudioDeviceInfoBuilder.newBuilder().setType(kind).build().also {
            ReflectionHelpers.setField(it.port, "mName", name); ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it.port, "mHandle"), "mId", id) }
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(
            output(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "TV speaker"), output(2, AudioDeviceInfo.TYPE_HDMI_ARC, "HDMI ARC")))
        // Android's TV input framework, which Robolectric does not publish: the inputs and each one's state.
        val inputs = mapOf("tv.inputs.hdmi/.HdmiInputService/HW1" to ("HDMI 1" to TvInputManager.INPUT_STATE_CONNECTED),
            "tv.inputs.hdmi/.HdmiInputService/HW2" to ("HDMI 2" to TvInputManager.INPUT_STATE_DISCONNECTED))
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, object : ITvInputManager.Default() {
            override fun getTvInputList(userId: Int) = inputs.map { (id, input) -> Shadow.newInstanceOf(TvInputInfo::class.java).also {
                ReflectionHelpers.setField(it, "mId", id); ReflectionHelpers.setField(it, "mType", TvInputInfo.TYPE_HDMI)
                ReflectionHelpers.setField(it, "mLabel", input.first) } }
            override fun getTvInputState(inputId: String, userId: Int) = inputs[inputId]?.second ?: TvInputManager.INPUT_STATE_DISCONNECTED
        })
        pm.getInternalMutablePackageInfo(app.packageName).signedBy(listOf(signingKey()), 2)
    }

    /** The installed app's signing key, made once: a PKCS12 keystore that apksigner signs its updates with. */
    private fun signingKey(): X509Certificate {
        val store = File(dir, "signing.p12"); val alias = "remoteai"; val password = "launcher"
        val keys = KeyStore.getInstance("PKCS12")
        if (store.isFile) store.inputStream().use { keys.load(it, password.toCharArray()) } else {
            val held = HeldCertificate.Builder().commonName("Remote AI TV").rsa2048().duration(3650, TimeUnit.DAYS).build()
            keys.load(null, null); keys.setKeyEntry(alias, held.keyPair.private, password.toCharArray(), arrayOf(held.certificate))
            store.outputStream().use { keys.store(it, password.toCharArray()) }
        }
        println("The installed app is signed with ${store.path} (PKCS12, alias $alias, password $password)")
        return keys.getCertificate(alias) as X509Certificate
    }

    /** Android's part between keys: the activities that the app starts, and the dialogs that it asks for. */
    private fun androidsPart(activity: Activity, folder: File) {
        // What an opened activity starts in its turn (the permission dialog) is opened too.
        while (true) generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().ifEmpty { break }
            .asReversed().forEach { open(activity, it.intent, folder) }
        shown?.takeIf { it.get().isFinishing }?.let { it.pause().stop().destroy(); shown = null; main.resume() }
        InstallDialog.asked?.let { reply ->
            InstallDialog.asked = null
            over("install the update of $label?") { allow ->
                reply.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                    if (allow) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_ABORTED), null, null)
            }
        }
        UsbDialog.asked?.let { (device, reply) ->
            UsbDialog.asked = null
            ask("allow $label to access the USB device ${device.productName} (${device.deviceName})?") { allow ->
                if (allow) app.getSystemService(UsbManager::class.java)!!.grantPermission(device)
                reply.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
            }
        }
    }

    private fun ask(question: String, answer: (Boolean) -> Unit) {
        asking.addLast(answer)
        println("Android asks: $question; answer with echo allow|deny >> ${control.path}")
    }

    /** Android opens what the app starts: the picker answers at once, the app's own activities show, dialogs and settings ask the owner. */
    private fun open(activity: Activity, intent: Intent, folder: File) {
        println("Android opens: " + listOfNotNull(intent.action, intent.component?.flattenToShortString() ?: intent.`package` ?: intent.dataString).joinToString(" "))
        when {
            // The permission dialog: its answer returns to the activity that asked, as onRequestPermissionsResult.
            intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty(); val from = top()
                ask("allow $label to use ${names.joinToString { it.substringAfterLast('.') }}?") { allow ->
                    if (allow) shadowOf(app).grantPermissions(*names)
                    shadowOf(from).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
                }
            }
            // The document picker: a tree URI of the local folder, with read and write grants.
            intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE -> shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
                Intent().setData(LocalDocumentsProvider.treeUri(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            intent.component?.packageName == app.packageName -> {
                main.pause()
                @Suppress("UNCHECKED_CAST")
                shown = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            }
            intent.action == Settings.ACTION_ACCESSIBILITY_SETTINGS -> over("turn on ${service().loadLabel(app.packageManager)} in Accessibility settings?") {
                if (!it) return@over
                Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    ComponentName(app, TvAccessibilityService::class.java).flattenToString())
                // Android binds the service that the owner enabled.
                val bound = Robolectric.buildService(TvAccessibilityService::class.java).create().get()
                TvAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(bound)
            }
            intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> over("allow $label to install unknown apps?") {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(it)
            }
        }
    }

    private fun service() = app.packageManager.getServiceInfo(ComponentName(app, TvAccessibilityService::class.java), PackageManager.GET_META_DATA)

    /** A screen of Android's over MainActivity: the owner answers, Android acts on it, and the app resumes. */
    private fun over(question: String, answer: (Boolean) -> Unit) {
        main.pause()
        ask(question) { answer(it); shadowOf(Looper.getMainLooper()).idle(); main.resume() }
    }

    /** A remote key goes to the top window; unhandled D-pad keys move focus, as Android's view root does. */
    private fun press(activity: Activity, command: String) {
        if (command == "allow" || command == "deny") {
            return asking.removeFirstOrNull()?.invoke(command == "allow") ?: println("Android asks nothing now")
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val window = dialog?.window ?: activity.window
        if (window.currentFocus == null) window.decorView.requestFocusFromTouch()
        if (command.startsWith("text ")) {
            // Typing leaves the cursor after the last character.
            (window.currentFocus as? EditText)?.apply { setText(command.removePrefix("text ")); setSelection(length()) }; return
        }
        val code = keys[command] ?: return println("Unknown remote command: $command")
        val handled = window.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) or
            window.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        if (handled) return
        if (code == KeyEvent.KEYCODE_BACK) { if (dialog != null) dialog.cancel() else activity.onBackPressed(); return }
        val direction = moves[code] ?: return
        (window.currentFocus?.focusSearch(direction) ?: window.decorView.focusSearch(direction))?.requestFocus(direction)
    }

    private fun draw(activity: Activity) {
        val root = activity.window.decorView
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { top ->
            canvas.save(); canvas.translate((root.width - top.width) / 2f, (root.height - top.height) / 2f); top.draw(canvas); canvas.restore()
        }
        val staged = File(dir, "screen.tmp.png")
        staged.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        staged.renameTo(screen)
    }

    /** Android's USB dialog: the launcher asks the owner, and the answer goes to the app's PendingIntent. */
    @Implements(UsbManager::class)
    class UsbDialog : ShadowUsbManager() {
        @Implementation
        protected fun requestPermission(device: UsbDevice, pi: PendingIntent) { asked = device to pi }

        companion object { @Volatile var asked: Pair<UsbDevice, PendingIntent>? = null }
    }

    /** Android's package installer: a committed session waits for the owner's confirmation, which the launcher asks for. */
    @Implements(PackageInstaller.Session::class)
    class InstallDialog : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) { asked = statusReceiver }

        companion object { @Volatile var asked: IntentSender? = null }
    }
}
