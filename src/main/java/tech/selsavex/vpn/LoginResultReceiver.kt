/*
 * Ends a login attempt on the handler's thread: it clears both login flags, toasts success only
 * for code 1, then refreshes the account views.
 */
package tech.selsavex.vpn

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.widget.Toast

class LoginResultReceiver(private val activity: MainActivity, handler: Handler) : ResultReceiver(handler) {
    override fun onReceiveResult(code: Int, data: Bundle?) {
        activity.loginRunning = false
        activity.loginCommitting = false
        Toast.makeText(activity, if (code == 1) "Аккаунт AXM подключён" else "Аккаунт не сменён", Toast.LENGTH_LONG).show()
        activity.refreshAccount()
        // Page 2 is redrawn only while it is selected.
        if (activity.selectedPage == 2) activity.refreshPage()
    }
}
