package live.remoteai.tv

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

/** The control service Android binds after the owner enables it in Accessibility settings. */
class TvAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() { super.onServiceConnected(); connected = true }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
    override fun onUnbind(intent: Intent?): Boolean { connected = false; return super.onUnbind(intent) }
    override fun onDestroy() { connected = false; super.onDestroy() }

    companion object {
        @Volatile private var connected = false

        /** "enabled" is Android's setting; "connected" is whether an instance is bound right now. */
        fun status(context: Context): JSONObject {
            val self = ComponentName(context, TvAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty().split(':').any { ComponentName.unflattenFromString(it) == self }
            return JSONObject().put("enabled", enabled).put("connected", connected)
        }
    }
}
