/*
 * Handles package installer status broadcasts. Broadcasts whose session and nonce differ from the
 * stored ones are dropped. A final status records the outcome and restores or clears the tunnel
 * resume. Every matching broadcast is then forwarded to the live controller.
 */
package tech.selsavex.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class VpnUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val p = c.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val expectedSession = intent.getIntExtra("expected_session", -1)
        // A missing expected_session defaults to -1, which fails the positive-session check, so
        // such broadcasts are ignored.
        if (!VpnUpdateConsent.matches(expectedSession, p.getInt("session", 0), intent.getStringExtra("nonce"), p.getString("nonce", null))) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Pending user action is not final, so the stored session is kept and later broadcasts for
        // it still match.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Success counts only if the running version code equals the stored target.
            val installed = status == PackageInstaller.STATUS_SUCCESS && VpnRelease.code(c) == p.getLong("target", -1L)
            if (installed) VpnUpdateResume.restore(c) else VpnUpdateResume.clear(c)
            p.edit().remove("session").remove("nonce").remove("target").putString("receipt",
                if (installed) "Обновление установлено. Версия ${c.packageManager.getPackageInfo(c.packageName, 0).versionName}."
                else "Обновление отменено или не установлено. Можно повторить.").apply()
        }
        (VpnUpdateController.current.get() as? VpnUpdateController)?.status(intent)
    }
}
