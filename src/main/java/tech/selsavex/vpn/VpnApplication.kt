/*
 * Schedules telemetry, then submits it once with an empty callback.
 */
package tech.selsavex.vpn

import android.app.Application

class VpnApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VpnTelemetry.schedule(this)
        VpnTelemetry.submit(this) {}
    }
}
