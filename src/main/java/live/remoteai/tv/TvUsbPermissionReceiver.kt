/*
 * Records the answer to an Android USB permission request. Only broadcasts carrying this
 * receiver's own action are handled. The device name, the grant flag and the receipt time are
 * written to private preferences, and each answer overwrites the previous one.
 */
package live.remoteai.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Receiver for the Android USB permission answer; stores it in the USB approval preferences.
 */
class TvUsbPermissionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // A missing device is stored as an empty name, and a missing grant extra counts as denied.
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        context.getSharedPreferences("remoteai.usb_approval", Context.MODE_PRIVATE)
            .edit()
            .putString("device", device?.deviceName ?: "")
            .putBoolean("android_granted", granted)
            .putLong("at_ms", System.currentTimeMillis())
            .apply()
    }

    companion object {
        const val ACTION = "live.remoteai.tv.USB_PERMISSION_RESULT"
    }
}
