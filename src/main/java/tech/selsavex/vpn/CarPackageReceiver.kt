/*
 * Reacts only to a fresh install, not an update, of a preset car app that is in the allow-only app
 * list while car mode is on. It then asks the tunnel to refresh its car apps, and it ignores
 * settings it cannot read.
 */
package tech.selsavex.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CarPackageReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_PACKAGE_ADDED ||
            intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        ) return
        val name = intent.data?.schemeSpecificPart ?: return
        if (name !in CarAppPreset.defaults() || !RoutingSettings.car(c)) return
        val settings = runCatching { RoutingSettings.load(c) }.getOrNull() ?: return
        if (settings.appMode == "only" && name in settings.apps) {
            TunnelService.refreshCarApps()
        }
    }
}
