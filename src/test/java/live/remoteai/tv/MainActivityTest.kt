/*
 * Launches MainActivity under Robolectric and checks it through its view tree. The helpers flatten
 * the decor view, find the single BrandRing and click buttons by label. await pumps the main
 * looper while background work finishes. The tests cover the launch state and D-pad reach, pairing
 * against CloudStandIn through to a rename, and declining the first backup capture after a folder
 * is picked.
 */
package live.remoteai.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import live.remoteai.tv.stubs.CloudStandIn
import live.remoteai.tv.stubs.LocalDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first: the view itself, then each child's subtree in child order.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.views() = all(window.decorView)
    private fun Activity.ring() = views().filterIsInstance<BrandRing>().single()
    /**
     * single fails unless exactly one Button carries the label.
     */
    private fun Activity.click(label: String) = views().filterIsInstance<Button>().single { it.text == label }.performClick()

    /**
     * Polls for up to 20 s. Each round advances the main looper by 100 ms of virtual time and
     * sleeps 20 ms of real time so other threads can progress. A timeout fails with the named
     * condition.
     */
    private fun await(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }

    /**
     * A landscape television screen of 960 x 540 dp.
     */
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun launchShowsViewsInGray() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.views()
        assertEquals(BrandTone.GRAY, activity.ring().tone)
        assertTrue(views.any { it is TvEnergyBackground } && views.any { it is UsageRing })
        assertTrue(views.any { it is TextView && it.text == "Remote AI" })
        val controls = views.filter { it is Button || it is EditText }
        // At least eight buttons or text fields, and every one can take focus.
        assertTrue(controls.size >= 8 && controls.all { it.isFocusable })
        // The D-pad reaches each shown control: down from the first visits them all.
        val shown = controls.filter { it.isShown }; val seen = mutableSetOf<View>()
        var at: View? = shown.first()
        // The walk ends when focusSearch finds nothing or returns to an already visited view, so a
        // wrapping focus order cannot loop forever.
        while (at != null && seen.add(at)) at = at.focusSearch(View.FOCUS_DOWN)
        assertTrue(seen.containsAll(shown))
    }

    @Test fun pairingShowsCodeThenGreenAndRenameKeepsUsage() {
        CloudStandIn.start().use { cloud ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.click("Pair this TV")
            // Waits for exactly one pending pairing request at the cloud and for its code to
            // appear in a visible TextView.
            await("the pairing code") { cloud.pending().length() == 1 && activity.views().any { it is TextView && it.isShown && it.text == cloud.pending().getJSONObject(0).getString("code") } }
            // The ring stays orange while the code waits for approval.
            assertEquals(BrandTone.ORANGE, activity.ring().tone)
            cloud.approve(cloud.pending().getJSONObject(0).getString("code"))
            await("GREEN") { activity.ring().tone == BrandTone.GREEN }
            // The usage line is the name, a newline, then "N of 1000 tool calls". Passing ".+"
            // accepts any name.
            fun usage(name: String) = activity.views().any { it is TextView && Regex("$name\n\\d+ of 1000 tool calls").matches(it.text) }
            await("the usage line") { usage(".+") }
            // After Rename, the usage line must show the new name.
            activity.views().filterIsInstance<EditText>().single().setText("Den TV"); activity.click("Rename")
            await("the renamed usage line") { usage("Den TV") }
            // A token is stored once paired. The link is stopped so it does not outlive this test.
            assertNotNull(TvAgentLink.token(app))
            TvAgentLink.stop(app)
        }
    }

    @Test fun emptyBackupFolderAsksAndNoCapturesNothing() {
        LocalDocumentsProvider.install()
        val folder = File(app.cacheDir, "picked").apply { mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("Choose backup folder")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Answers the picker with the empty folder's tree URI and both read and write grants.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUri(folder))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        await("the confirmation") { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining leaves the folder empty and records no local baseline.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        assertFalse(TvExperienceVault(app).status().optBoolean("local_baseline_exists"))
    }
}
