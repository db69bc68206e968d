// STAND-IN, not part of the app: the start of the app here. It does Android's part under Robolectric:
// starts the cloud stand-in, launches MainActivity, keeps the main loop running, plays the TV remote
// from a control file and the document picker from a local folder, and draws the screen to a PNG.
// Run it with the README's start command; it is not a test.
package live.remoteai.tv.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import java.io.File
import java.time.Duration
import live.remoteai.tv.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RemoteAiLauncher {
    private val dir = File("target/launcher").apply { mkdirs() }
    private val control = File(dir, "remote")
    private val screen = File(dir, "screen.png")
    private val keys = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK)
    private val moves = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)

    @Test
    fun run() {
        val cloud = CloudStandIn.start((System.getProperty("launcher.operatorPort") ?: "8790").toInt())
        LocalDocumentsProvider.install()
        val folder = File(dir, "backup-folder").apply { mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A TV has no touch mode: the remote's keys reach the focused view from the start.
        activity.window.decorView.requestFocusFromTouch()
        control.writeText("")
        println("Remote AI is running. Screen: ${screen.absolutePath}. Remote: echo down >> ${control.absolutePath}. " +
            "Operator side: http://127.0.0.1:${cloud.operatorPort}/")
        val deadline = System.currentTimeMillis() + (System.getProperty("launcher.seconds") ?: "1800").toLong() * 1000
        var read = 0; var drawnAt = 0L
        while (System.currentTimeMillis() < deadline && !activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            answerPicker(activity, folder)
            val lines = control.readLines()
            for (line in lines.drop(read)) {
                if (line.trim() == "stop") { cloud.close(); return }
                press(activity, line.trim())
                shadowOf(Looper.getMainLooper()).idle()
                println("$line -> focus: " + ((ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window).currentFocus as? android.widget.TextView)?.text)
                draw(activity); drawnAt = System.currentTimeMillis()
            }
            read = lines.size
            if (System.currentTimeMillis() - drawnAt > 3_000) { draw(activity); drawnAt = System.currentTimeMillis() }
            Thread.sleep(50)
        }
        cloud.close()
    }

    /** Android's document picker: a tree URI of the local folder, with read and write grants. */
    private fun answerPicker(activity: Activity, folder: File) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        if (started.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUri(folder))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    /** A remote key goes to the top window; unhandled D-pad keys move focus, as Android's view root does. */
    private fun press(activity: Activity, command: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val window = dialog?.window ?: activity.window
        if (window.currentFocus == null) window.decorView.requestFocusFromTouch()
        if (command.startsWith("text ")) {
            (window.currentFocus as? EditText)?.setText(command.removePrefix("text ")); return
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
}
