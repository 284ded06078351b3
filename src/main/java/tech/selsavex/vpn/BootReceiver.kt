package tech.selsavex.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restores the tunnel after a reboot when the settings ask for it. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AutoConnect.start(context, true)
    }
}
