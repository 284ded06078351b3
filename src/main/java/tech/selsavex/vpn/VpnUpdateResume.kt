/*
 * Keeps a record across an app update that the tunnel was running, then restarts it once the
 * update lands. arm stores the target, an elapsed-realtime stamp and the boot count, but only
 * while the tunnel is active. restore checks freshness and eligibility through VpnResumePolicy
 * before starting TunnelService in the foreground. The public methods are synchronized and use
 * commit, so each write is finished before they return.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import android.provider.Settings

object VpnUpdateResume {
    private fun prefs(c: Context) = c.getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * Gives -1 if the setting is missing or the read fails.
     */
    private fun boot(c: Context) = runCatching {
        Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }.getOrDefault(-1)
    @Synchronized
    fun clear(c: Context) {
        prefs(c).edit().remove("resume_target").remove("resume_at").remove("resume_boot")
            .commit()
    }
    @Synchronized
    fun arm(c: Context, target: Long) {
        // Clearing first means an inactive tunnel leaves no earlier record behind.
        clear(c)
        // check throws if the commit fails.
        if (TunnelService.active) check(prefs(c).edit().putLong("resume_target", target)
            .putLong("resume_at", SystemClock.elapsedRealtime()).putInt("resume_boot", boot(c)).commit())
    }
    @Synchronized
    fun restore(c: Context): Boolean {
        val p = prefs(c)
        val target = p.getLong("resume_target", -1L); if (target < 1L) return false
        val intentAt = p.getLong("resume_at", -1L); val intentBoot = p.getInt("resume_boot", -1)
        val now = SystemClock.elapsedRealtime(); val currentBoot = boot(c); val code = VpnRelease.code(c)
        // A stale record, or a version already past the target, discards the record.
        if (!VpnResumePolicy.fresh(intentAt, now, intentBoot, currentBoot) || code > target) { clear(c); return false }
        // A lower version code keeps the record, since the target has not been reached yet.
        if (code != target) return false
        // A tunnel that is already running or starting counts as success.
        if (TunnelService.active || TunnelService.pending) { clear(c); return true }
        // A null result from prepare means VPN permission is already granted.
        val prepared = VpnService.prepare(c) == null
        val hasAccount = VpnAccount(c).effective() != null
        if (!VpnResumePolicy.eligible(true, target, code, intentAt, now, intentBoot, currentBoot, prepared, hasAccount)) {
            clear(c)
            AutoConnect.notice(c, "Обновление установлено. Откройте AXM VPN для подключения.")
            return false
        }
        // If the start throws, the record is not cleared and the user gets a notice instead.
        return try {
            c.startForegroundService(Intent(c, TunnelService::class.java).setAction("UPDATE_RESTORE"))
            clear(c); true
        } catch (e: Exception) {
            AutoConnect.notice(c, "Обновление установлено. Откройте AXM VPN: Android ограничил фоновое подключение.")
            false
        }
    }
}
