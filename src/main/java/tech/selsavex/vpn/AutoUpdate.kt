package tech.selsavex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Automatic update check: reads the signed release feed, downloads and verifies a newer APK,
 * and offers it through a notification. Installing it always takes an explicit tap.
 */
object AutoUpdate {

    /**
     * Used both as the notification id and as the PendingIntent request code, so each new offer
     * replaces the previous one instead of adding another.
     */
    const val NOTICE = 95

    private const val INSTALL_REQUEST = "tech.selsavex.vpn.INSTALL_REQUEST"

    /** Shown once to tell the user that automatic updating is on. */
    const val WELCOME = "Автообновление включено"

    /** Minimum interval between background checks. */
    const val EVERY = 6L * 60 * 60 * 1000
    const val DEFAULT = true

    /** Guards the switch and the generation counter. A check whose generation changed while it
     *  ran discards its result instead of storing it. */
    private val stateLock = Any()
    private var generation = 0L

    /** Returns the welcome line once, and only if automatic updating is on. */
    fun welcome(c: Context): String? = prefs(c).run {
        if (getBoolean("auto_told", false)) return null
        // The flag is set before the switch is read, so a user who had it off never sees the
        // welcome, even after turning it on later.
        edit().putBoolean("auto_told", true).apply()
        if (enabled(c)) WELCOME else null
    }

    private fun prefs(c: Context) = c.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private fun name(c: Context) = c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()

    private fun folder(c: Context) = File(c.filesDir, "updates").apply { mkdirs() }

    /** The master switch. */
    fun enabled(c: Context) = prefs(c).getBoolean("auto", DEFAULT)

    /** Turning it off deletes downloaded packages and cancels the update notification. */
    fun set(c: Context, on: Boolean) {
        synchronized(stateLock) {
            // Bumping the generation makes every check already in flight fail checkCurrent and
            // drop its result.
            generation++
            prefs(c).edit()
                .putBoolean("auto", on)
                .remove("auto_checked").remove("auto_status")
                .remove("auto_bad").remove("auto_offered").remove("install_request")
                .commit()
            if (!on) {
                // Done under stateLock, so a check cannot rename a package into the folder between
                // this deletion and the switch change.
                folder(c).listFiles()?.forEach { it.delete() }
                c.getSystemService(NotificationManager::class.java).cancel(NOTICE)
            }
        }
    }

    /**
     * settle parses this exact prefix and suffix back into a version code, so both must change
     * together.
     */
    fun file(c: Context, code: Long) = File(folder(c), "AXM-VPN-$code.apk")

    /** The verified package for exactly this release, or null. `checkApk` re-checks the file on
     *  every call. */
    fun staged(c: Context, release: VpnRelease): File? =
        file(c, release.code).takeIf { it.isFile && runCatching { release.checkApk(c, it) }.isSuccess }

    /** Deletes the stray download and packages for versions that are already installed, and
     *  reports a finished update. Never starts a download. */
    private fun settle(c: Context) {
        val p = prefs(c)
        val current = VpnRelease.code(c)

        folder(c).listFiles()?.forEach {
            // A name that doesn't parse as a version code, such as download.part, gives null and
            // is deleted, except the download.part that a running check is still writing.
            if (running && it.name == "download.part") return@forEach
            val n = it.name.removePrefix("AXM-VPN-").removeSuffix(".apk").toLongOrNull()
            if (n == null || n <= current) it.delete()
        }

        val offered = p.getLong("auto_offered", -1)
        // -1 (nothing offered) falls outside 1..current. Any offered code at or below the
        // installed one means that update was installed.
        if (offered in 1..current) {
            p.edit().remove("auto_offered").putString("auto_status", "Обновлено до ${name(c)}").apply()
            c.getSystemService(NotificationManager::class.java).cancel(NOTICE)
        }
    }

    /** The current status line. */
    fun status(c: Context): String {
        // A failed cleanup still returns the stored status line.
        runCatching { settle(c) }
        return prefs(c).getString("auto_status", null) ?: "Обновления ещё не проверялись."
    }

    @Volatile
    private var running = false

    /** Starts a check on its own thread when one is due or forced, and returns at once. */
    fun tick(context: Context, force: Boolean = false) {
        val c = context.applicationContext
        synchronized(stateLock) {
            // Test and set happen under one lock, so two concurrent ticks cannot both start a
            // thread.
            if (running || !(enabled(c) && (force || due(prefs(c).getLong("auto_checked", 0), System.currentTimeMillis())))) return
            running = true
        }
        // running is cleared after runCatching, so it is reset even when check throws.
        Thread { runCatching { check(c) }; running = false }.start()
    }

    fun check(c: Context): String {
        val gen = synchronized(stateLock) {
            if (!enabled(c)) return status(c)
            generation
        }
        val p = prefs(c)
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        val stamp = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date())
        runCatching { settle(c) }
        val outcome = try {
            val platform = VpnRelease.platform()
            val feed = try {
                VpnRelease.get("${VpnRelease.BASE}/$platform/latest.json", 8192).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                // Wrapping every fetch failure in IOException maps it to the "no connection"
                // status below.
                throw IOException(e)
            }
            val release = try {
                VpnRelease.parse(feed, platform)
            } catch (e: Exception) {
                // Any parse failure is reported as a failed signature check, and the cause's
                // message is dropped.
                throw IllegalStateException("лента обновлений не прошла проверку подписи")
            }

            if (release.code <= VpnRelease.code(c)) "Проверено в $stamp · обновлений нет" else {
                val apk = staged(c, release)
                if (apk == null) {
                    // A bad digest or tampered bytes do not retry forever; a transient transport failure does.
                    check(p.getString("auto_bad", null) != release.sha) { "файл версии ${release.version} не прошёл проверку подписи и суммы" }
                    // Downloading under a separate name means staged() never finds a partial file
                    // under the release name.
                    val partial = File(folder(c), "download.part").apply { delete() }
                    try {
                        VpnRelease.get(release.url, release.size, partial)
                    } catch (e: Exception) {
                        partial.delete(); throw IOException(e)
                    }
                    synchronized(stateLock) {
                        if (!checkCurrent(c, gen)) { partial.delete(); return status(c) }
                    }
                    try {
                        release.checkApk(c, partial)
                    } catch (e: Exception) {
                        // Recording the digest makes the check at the top of this branch refuse to
                        // download this release again.
                        partial.delete(); p.edit().putString("auto_bad", release.sha).apply()
                        throw IllegalStateException("файл версии ${release.version} не прошёл проверку подписи и суммы")
                    }
                    synchronized(stateLock) {
                        if (!checkCurrent(c, gen)) { partial.delete(); return status(c) }
                        // The rename happens under the lock, so set(false) either runs first and
                        // this check bails out, or it runs after and deletes the file.
                        check(partial.renameTo(file(c, release.code))) { "не удалось сохранить файл" }
                    }
                }

                synchronized(stateLock) {
                    if (!checkCurrent(c, gen)) return status(c)
                    // auto_offered is stored only when offer posted the notification, so without
                    // permission the next check tries again.
                    if (p.getLong("auto_offered", -1) != release.code && offer(c, release)) p.edit().putLong("auto_offered", release.code).apply()
                }
                "Доступна ${release.version}"
            }
        } catch (e: IOException) {
            "Не удалось проверить — нет связи с сервером обновлений"
        } catch (e: Exception) {
            "Не удалось проверить — ${e.message ?: "ошибка"}"
        }
        synchronized(stateLock) {
            if (!checkCurrent(c, gen)) return status(c)
            p.edit().putLong("auto_checked", System.currentTimeMillis()).putString("auto_status", outcome).apply()
        }
        // Cuts the error detail after " —" and caps the log line at 40 characters.
        TunnelService.note("auto-update: ${outcome.substringBefore(" —").take(40)}")
        return outcome
    }

    private fun checkCurrent(c: Context, g: Long) = enabled(c) && generation == g

    /** Returns true only for the exact notification issued by this installation. The nonce is
     *  stored before the notification is posted; a stale tap or forged extra remains an
     *  ordinary launch. */
    fun consumeInstallRequest(c: Context, intent: Intent): Boolean = synchronized(stateLock) {
        val nonce = intent.getStringExtra(INSTALL_REQUEST) ?: return false
        // Removing the extra keeps a redelivered or recreated intent from counting a second time.
        intent.removeExtra(INSTALL_REQUEST)
        // The stored nonce is single-use. The result is true only if removing it was committed.
        nonce == prefs(c).getString("install_request", null) &&
            prefs(c).edit().remove("install_request").commit()
    }

    internal fun installRequest(c: Context): Intent {
        val nonce = UUID.randomUUID().toString()
        // commit is synchronous, so the nonce is stored before any notification can carry it. A
        // failed write throws.
        check(prefs(c).edit().putString("install_request", nonce).commit())
        return Intent(c, MainActivity::class.java)
            .putExtra(INSTALL_REQUEST, nonce)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    private fun offer(c: Context, release: VpnRelease): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("updates", "Обновления AXM VPN", NotificationManager.IMPORTANCE_DEFAULT))
        // FLAG_UPDATE_CURRENT replaces the extras of the pending intent under the same request
        // code, so an older tap carries the new nonce.
        val go = PendingIntent.getActivity(
            c, NOTICE, installRequest(c),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        nm.notify(NOTICE, Notification.Builder(c, "updates")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("AXM VPN ${release.version}")
            .setContentText("Нажмите, чтобы установить")
            .setContentIntent(go).setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, "Установить", go).build())
            .build())
        return true
    }

    /**
     * Due when never checked (0), when the clock moved backwards, or after EVERY (6 h = 21,600,000
     * ms). Example: last = 1,000, now = 21,601,000 is due.
     */
    fun due(last: Long, now: Long) = last <= 0 || now < last || now - last >= EVERY
}
