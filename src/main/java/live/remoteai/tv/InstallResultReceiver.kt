/*
 * Records the result of a package installer session in the "remoteai.update" preferences as state
 * and detail strings, ignoring broadcasts with any other action. When the installer needs user
 * approval, it starts the confirmation activity carried in the intent.
 */
package live.remoteai.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_UPDATE_RESULT) return
        // A missing status counts as failure and falls to the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val prefs = context.getSharedPreferences("remoteai.update", Context.MODE_PRIVATE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // Needed because a receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If the launch fails, the state asks the user to open the app, and the early
                    // return keeps it from being overwritten below; no updated_at is written.
                    try { context.startActivity(confirm) } catch (_: Exception) {
                        prefs.edit().putString("state", "open_tv_to_confirm")
                            .putString("detail", "Open Remote AI on the TV to confirm the installer").apply()
                        return
                    }
                }
                prefs.edit().putString("state", "awaiting_tv_confirmation")
                    .putString("detail", "Approve the update using the TV remote").putLong("updated_at", System.currentTimeMillis()).apply()
            }
            PackageInstaller.STATUS_SUCCESS -> prefs.edit().putString("state", "installed")
                .putString("detail", "Android confirmed update installation").putLong("updated_at", System.currentTimeMillis()).apply()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                prefs.edit().putString("state", "failed")
                    .putString("detail", message?.take(200) ?: "Android installer status $status")
                    .putLong("updated_at", System.currentTimeMillis()).apply()
            }
        }
    }

    companion object { const val ACTION_UPDATE_RESULT = "live.remoteai.tv.UPDATE_RESULT" }
}
