/*
 * Reports whether the TV can be navigated remotely and, when it cannot, opens Android's
 * Accessibility approval screen only through a verified system route. exactAccessibilityRoute
 * turns the Accessibility settings action into an explicit intent for an exported system activity.
 * navigationCapability combines that route with the service status, the input-command check and
 * the installed-service list into one JSON summary. diagnostics and openAccessibility both build
 * on that summary. Nothing is cached, so each call queries the package manager and accessibility
 * manager again.
 */
package live.remoteai.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import org.json.JSONArray
import org.json.JSONObject

/** Resolves Android's real Accessibility approval screen and its authoritative state. */
object TvSystemSettings {
    private const val ACCESSIBILITY_SETTINGS = Settings.ACTION_ACCESSIBILITY_SETTINGS

    /**
     * Returns null when the action does not resolve, when resolution throws, or when the resolving
     * activity fails the system-and-exported check; otherwise it returns the same intent pinned to
     * the component that passed the check.
     */
    private fun exactAccessibilityRoute(context: Context): Intent? {
        val intent = Intent(ACCESSIBILITY_SETTINGS)
        val resolved = try {
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        } catch (_: Exception) { null } ?: return null
        val info = resolved.activityInfo ?: return null
        // Only an exported activity of a system (or updated system) app counts as the approval screen.
        val safe = (info.applicationInfo.flags and
            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 &&
            info.exported
        if (!safe) return null
        return intent.setClassName(info.packageName, info.name)
    }

    /**
     * True only when the installed Accessibility services include one whose package is this app
     * and whose class is TvAccessibilityService; any exception while querying counts as not
     * registered.
     */
    private fun registeredControlService(context: Context): Boolean = try {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        manager.installedAccessibilityServiceList.any {
            it.resolveInfo.serviceInfo.packageName == context.packageName &&
                it.resolveInfo.serviceInfo.name == TvAccessibilityService::class.java.name
        }
    } catch (_: Exception) { false }

    /** Current authority. No gesture, tap, selection or foreground-app proxy is involved. */
    fun navigationCapability(context: Context): JSONObject {
        val status = TvAccessibilityService.status(context)
        val route = exactAccessibilityRoute(context)
        // optBoolean yields false when the status JSON lacks the key, so a missing field reads as
        // not connected or not enabled.
        val connected = status.optBoolean("connected")
        val directInput = TvInputControl.verified(context)
        val registered = registeredControlService(context)
        // ready is true if either path works, but can_open_approval also needs a resolved route
        // and a registered service, so an unregistered service never offers the approval screen.
        return JSONObject()
            .put("ready", connected || directInput)
            .put("verified_input_binary", directInput)
            .put("input_binary_status", TvInputControl.status(context))
            .put("android_enabled", status.optBoolean("enabled"))
            .put("service_registered", registered)
            .put("direct_accessibility_route", route != null)
            .put("can_open_approval", !connected && route != null && registered)
            .put("generic_settings_fallback_allowed", false)
            .put("availability", when {
                // Branches are tested in order and the first true one wins. For example, a service
                // that is enabled but not connected reports waiting_for_android_service even when
                // registered is false.
                connected -> "ready_accessibility"
                directInput -> "ready_verified_input_binary"
                status.optBoolean("enabled") -> "waiting_for_android_service"
                !registered -> "control_service_not_registered"
                route == null -> "unsupported_no_accessibility_approval_route"
                else -> "owner_approval_available"
            })
            .put("reason", when {
                // The reason branches follow the same order as availability, so the two fields
                // always describe the same state.
                connected -> "Remote AI navigation connected through Accessibility"
                directInput -> "Android input command verified on this TV without extra approval"
                status.optBoolean("enabled") -> "Android enabled Remote AI but has not connected the service"
                !registered -> "Android does not report Remote AI Control as an installed Accessibility service"
                route == null -> "This firmware exposes no verified Accessibility approval screen"
                else -> "Android offers a direct Accessibility approval screen"
            })
    }

    /**
     * Probes both the Accessibility and the generic Settings actions. Only the Accessibility
     * candidate can be marked valid_approval_route, and only when exactAccessibilityRoute also
     * accepts it; the generic one is listed for comparison.
     */
    fun diagnostics(context: Context): JSONObject {
        val routes = JSONArray()
        listOf("accessibility_approval" to Intent(ACCESSIBILITY_SETTINGS),
            "generic_oem_settings_not_approval" to Intent(Settings.ACTION_SETTINGS)).forEach { (name, intent) ->
            val resolved = try {
                context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            } catch (_: Exception) { null }
            routes.put(JSONObject().put("candidate", name).put("intent", intent.action)
                .put("resolves", resolved != null)
                .put("component", resolved?.let { "${it.activityInfo.packageName}/${it.activityInfo.name}" }
                    ?: JSONObject.NULL)
                .put("valid_approval_route", name == "accessibility_approval" &&
                    exactAccessibilityRoute(context) != null))
        }
        // Embeds the full navigationCapability result, so diagnostics repeats every query that
        // method makes.
        return JSONObject()
            .put("android_build", Build.DISPLAY)
            .put("android_api", Build.VERSION.SDK_INT)
            .put("navigation", navigationCapability(context))
            .put("routes", routes)
            .put("note", "A generic Settings activity is not a validated Accessibility approval route.")
    }

    /** Opens only the verified approval destination. */
    fun openAccessibility(activity: Activity): JSONObject {
        // The checks run in order: already ready, then approval not allowed, and only then a
        // launch attempt. No path ever opens generic Settings.
        val capability = navigationCapability(activity)
        if (capability.optBoolean("ready")) {
            return JSONObject().put("launched", false).put("status", "already_ready")
        }
        if (!capability.optBoolean("can_open_approval")) {
            return JSONObject().put("launched", false)
                .put("status", capability.optString("availability"))
                .put("reason", capability.optString("reason"))
                .put("generic_settings_opened", false)
        }
        // The route is resolved again because the capability JSON stores only a boolean. If the
        // route is gone by now, the result is unsupported rather than a launch.
        val route = exactAccessibilityRoute(activity)
            ?: return JSONObject().put("launched", false)
                .put("status", "unsupported_no_accessibility_approval_route")
        // A failing startActivity, for example ActivityNotFoundException, is returned as a status
        // instead of being thrown to the caller.
        return try {
            activity.startActivity(route)
            JSONObject().put("launched", true).put("status", "owner_approval_requested")
                .put("destination", "verified_android_accessibility")
                .put("generic_settings_opened", false)
        } catch (_: Exception) {
            JSONObject().put("launched", false).put("status", "verified_accessibility_route_failed")
                .put("generic_settings_opened", false)
        }
    }
}
