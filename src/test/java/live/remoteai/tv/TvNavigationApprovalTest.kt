package live.remoteai.tv

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TvNavigationApprovalTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun listService() {
        val info = AccessibilityServiceInfo()
        ReflectionHelpers.setField(info, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = TvAccessibilityService::class.java.name }
        })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setInstalledAccessibilityServiceList(listOf(info))
    }

    private fun navigation() = TvSystemSettings.navigationCapability(app).let { it.getString("availability") to it.getBoolean("ready") }

    @Test fun navigationFollowsAndroidsAccessibilityState() {
        assertEquals("control_service_not_registered" to false, navigation())
        listService()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.pkg/.Svc:${app.packageName}/.TvAccessibilityService")
        assertEquals("waiting_for_android_service" to false, navigation())
        val service = Robolectric.buildService(TvAccessibilityService::class.java).create()
        // Android calls onServiceConnected once it has bound the enabled service.
        TvAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service.get())
        assertEquals("ready_accessibility" to true, navigation())
        assertTrue(TvAccessibilityService.status(app).getBoolean("enabled"))
        service.destroy()
        assertEquals("waiting_for_android_service" to false, navigation())
    }

    @Test fun inputCommandAbsentIsNotVerified() {
        val status = TvInputControl.status(app)
        assertEquals("/system/bin/input", status.getString("binary"))
        assertFalse(status.getBoolean("present") || status.getBoolean("verified") || TvInputControl.verified(app))
        assertFalse(status.has("exit_code") || status.has("error"))
    }

    @Test fun approvalActivityAsksForBluetoothAndLocationAndFinishesOnUnknownKind() {
        fun start(kind: String) = Robolectric.buildActivity(TvHardwareApprovalActivity::class.java,
            Intent(app, TvHardwareApprovalActivity::class.java).putExtra("permission_kind", kind)).create().get()
        val bluetooth = start("bluetooth")
        val asked = shadowOf(bluetooth).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked.requestedPermissions.toList())
        assertFalse(bluetooth.isFinishing)
        bluetooth.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        assertTrue(bluetooth.isFinishing)
        assertTrue(start("camera").isFinishing)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(start("wifi_scan")).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun manifestReceiversStoreAndroidsAnswers() {
        fun send(intent: Intent) { app.sendBroadcast(intent.setPackage(app.packageName)); shadowOf(Looper.getMainLooper()).idle() }
        val update = app.getSharedPreferences("remoteai.update", Context.MODE_PRIVATE)
        fun updateResult(status: Int) = Intent(InstallResultReceiver.ACTION_UPDATE_RESULT).putExtra(PackageInstaller.EXTRA_STATUS, status)
        send(updateResult(PackageInstaller.STATUS_SUCCESS))
        assertEquals("installed", update.getString("state", null))
        send(updateResult(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals("awaiting_tv_confirmation" to "Approve the update using the TV remote", update.getString("state", null) to update.getString("detail", null))
        send(updateResult(PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "x".repeat(300)))
        assertEquals("failed" to "x".repeat(200), update.getString("state", null) to update.getString("detail", null))
        val device = Shadow.newInstanceOf(UsbDevice::class.java).also { ReflectionHelpers.setField(it, "mName", "/dev/bus/usb/001/004") }
        send(Intent(TvUsbPermissionReceiver.ACTION).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        val usb = app.getSharedPreferences("remoteai.usb_approval", Context.MODE_PRIVATE)
        assertEquals("/dev/bus/usb/001/004" to true, usb.getString("device", null) to usb.getBoolean("android_granted", false))
    }
}
