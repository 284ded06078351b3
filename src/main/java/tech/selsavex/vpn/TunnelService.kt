package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.net.HttpURLConnection
import java.net.URL

/** The VPN tunnel. (Skeleton: the connection logic is added next.) */
class TunnelService : VpnService() {
    companion object {
        @Volatile var active = false
        @Volatile var pending = false
        @Volatile var wanted = false
        @Volatile var stopping = false
        @Volatile var status = "ОТКЛЮЧЁН"
        @Volatile var serverName = ""
        /** Two-letter country of the connected server, for the flag. */
        @Volatile var country = ""
        /** SystemClock.elapsedRealtime() when the tunnel came up; 0 while not connected. */
        @Volatile var connectedAt = 0L

        const val STOP = "STOP"
        /** Extras: "account" (the account JSON text) and "receiver" (a ResultReceiver answered 1 or 0). */
        const val ACCOUNT_SWITCH = "ACCOUNT_SWITCH"

        fun note(text: String) {
            android.util.Log.i("AXM VPN", text)
        }

        fun refreshCarApps() {}

        fun refreshCnExit() {}

        fun controlConnection(url: URL, flag: Boolean = false): HttpURLConnection =
            url.openConnection() as HttpURLConnection

        fun stopFromActivity(context: Context) {
            context.startService(Intent(context, TunnelService::class.java).setAction(STOP))
        }
    }
}
