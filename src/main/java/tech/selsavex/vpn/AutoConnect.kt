/*
 * Decides whether to bring the tunnel up at boot or at app launch, then starts TunnelService as a
 * foreground service. The inputs are the routing settings, a remembered on/off flag, VPN consent
 * and the presence of an account key. Every exit path of start records an AUTOSTART event with
 * VpnDiagnostics. On the boot path, a refusal also posts a notification that opens MainActivity
 * when tapped. The flag read by wasOn is stored only through remember.
 */
package tech.selsavex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build

/**
 * Starts the tunnel on boot or on app launch when the routing settings and
 * the remembered tunnel state allow it.
 */
object AutoConnect {
    private const val PREFERENCES = "settings"
    /**
     * Stored in the "settings" preferences; reads default to false when it was never written.
     */
    private const val WAS_ON = "vpn_was_on"
    /**
     * Used both as the notification id and as the PendingIntent request code, so a later notice
     * replaces the earlier one.
     */
    private const val NOTIFICATION = 93

    fun wasOn(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(WAS_ON, false)

    /** Only writes when the value changes. */
    fun remember(context: Context, on: Boolean) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getBoolean(WAS_ON, false) != on) {
            // commit writes synchronously, so the flag is persisted before this returns.
            preferences.edit().putBoolean(WAS_ON, on).commit()
        }
    }

    /**
     * Starts the tunnel from boot or from the app itself.
     * Returns whether a start was actually requested.
     */
    fun start(context: Context, fromBoot: Boolean): Boolean {
        val routing = try {
            // A failure here ends the attempt, recorded as AUTOSTART_FAILED.
            RoutingSettings.load(context)
        } catch (exception: Exception) {
            VpnDiagnostics.record(context, VpnEvent.AUTOSTART_FAILED, error = exception)
            return false
        }
        val wasOn = wasOn(context)
        // On boot, connectOnBoot acts as "always", e.g. restore=true, connectOnBoot=false,
        // wasOn=true gives true. On open, connectOnOpen alone suffices; otherwise it needs restore
        // and wasOn, e.g. connectOnOpen=false, restore=true, wasOn=false gives false.
        val wanted = if (fromBoot) bootWanted(
            routing.bootRestore, routing.connectOnBoot, wasOn
        ) else routing.connectOnOpen || bootWanted(routing.bootRestore, false, wasOn)
        if (fromBoot) {
            TunnelService.note(
                "boot: restore=${routing.bootRestore} wasOn=$wasOn " +
                    "start=$wanted active=${TunnelService.active}"
            )
        }
        // Skip when not wanted or when a tunnel is already running or starting.
        if (!wanted || TunnelService.active || TunnelService.pending) {
            VpnDiagnostics.record(
                context,
                VpnEvent.AUTOSTART_SKIPPED,
                reason = if (wanted) VpnReason.ALREADY_CONNECTED else VpnReason.DISABLED
            )
            return false
        }
        // prepare returns null only when the user has already granted VPN consent to this app.
        val consented = VpnService.prepare(context) == null
        val account = VpnAccount(context)
        val ready = account.effective() != null
        if (fromBoot) {
            TunnelService.note("boot: consent=$consented key=$ready")
        }
        // TunnelService.active is read again here because it may have changed since the earlier
        // check.
        if (!eligible(wanted, consented, ready, TunnelService.active)) {
            // With a key present, only consent can be missing; without a key, NO_ACCOUNT is
            // reported even if consent is also missing.
            val reason = if (ready) VpnReason.CONSENT_REQUIRED else VpnReason.NO_ACCOUNT
            VpnDiagnostics.record(context, VpnEvent.AUTOSTART_SKIPPED, reason = reason)
            if (fromBoot) notice(
                context,
                "Откройте AXM VPN: нужен ключ или разрешение на VPN."
            )
            return false
        }
        try {
            VpnDiagnostics.record(
                context,
                VpnEvent.AUTOSTART_REQUESTED,
                reason = if (fromBoot) VpnReason.SYSTEM_RESTORE else VpnReason.USER
            )
            // The system can refuse a foreground start from the background, which lands in the
            // catch below.
            context.startForegroundService(
                Intent(context, TunnelService::class.java)
                    .setAction(if (fromBoot) "BOOT_RESTORE" else "OPEN_RESTORE")
            )
            return true
        } catch (exception: Exception) {
            VpnDiagnostics.record(context, VpnEvent.AUTOSTART_FAILED, error = exception)
            TunnelService.note("autostart refused: ${VpnDiagnostics.errorCode(exception)}")
            if (fromBoot) notice(
                context,
                "Автоподключение ограничено системой. Откройте AXM VPN."
            )
            return false
        }
    }

    internal fun notice(context: Context, text: String) {
        // Without the permission on Android 13+ the notification cannot be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so this runs on every notice.
        manager.createNotificationChannel(
            NotificationChannel(
                "autoconnect",
                "Автоподключение AXM VPN",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        manager.notify(
            NOTIFICATION,
            Notification.Builder(context, "autoconnect")
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("AXM VPN")
                .setContentText(text)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        NOTIFICATION,
                        Intent(context, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setAutoCancel(true)
                .build()
        )
    }

    /** Wanted when restoring is enabled and either always on or the tunnel was on. */
    fun bootWanted(restore: Boolean, always: Boolean, wasOn: Boolean): Boolean =
        restore && (always || wasOn)

    /** A start needs VPN consent, a key, and no running tunnel. */
    fun eligible(enabled: Boolean, prepared: Boolean, hasKey: Boolean, active: Boolean): Boolean =
        enabled && prepared && hasKey && !active
}
