/*
 * Runs one update attempt for the activity: begin() fetches release metadata on a worker thread,
 * downloads and verifies an APK unless AutoUpdate already has one staged, then install()
 * re-verifies it and writes it into a PackageInstaller session that commit() hands a broadcast
 * PendingIntent. The installer's result comes back through status(Intent), which either launches
 * the system confirmation screen or sets the final message. Worker threads post field changes back
 * through the activity's UI thread, and the "updates" preferences keep the session id, nonce,
 * target code and receipt text across process restarts. resume() must run before begin() does
 * anything, and the lease deadline gates every step that would show system UI.
 */
package tech.selsavex.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID

// Checks for, downloads and installs signed app updates through PackageInstaller.
class VpnUpdateController(
    private val activity: MainActivity,
    private val render: () -> Unit,
) : ContextWrapper(activity) {
    /**
     * Fetched again on each access; the keys used here are session, nonce, target, receipt and
     * auto_offered.
     */
    private val prefs: SharedPreferences
        get() = getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * Main-looper handler that only carries the confirmation watchdog; release() drops everything
     * posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * While non-null this text replaces AutoUpdate.status in the status property.
     */
    private var message: String? = null
    private var busy = false
    /**
     * Set while the user is sent to the unknown-sources settings screen; resume() clears it and
     * either installs or fails.
     */
    private var awaitingPermission = false
    /**
     * Set together with release only after the APK passed checkApk and was moved to its
     * AutoUpdate.file path.
     */
    private var staged: File? = null
    private var release: VpnRelease? = null
    /**
     * Drives the retry label; say() overwrites it on every call, so any later non-failed message
     * clears it.
     */
    private var retry = false
    /**
     * Mirrors whether the activity is in the foreground; install() and confirmation launch are
     * refused while false.
     */
    private var resumed = false
    /**
     * elapsedRealtime deadline for showing install UI, set to five minutes after begin(); 0 marks
     * it expired. Example: begin() at 1000 ms gives 301000, and a download finishing later only
     * reports that the update is ready.
     */
    private var lease = 0L
    private var confirmationWatchdog: Runnable? = null

    private val isFinishing: Boolean
        get() = activity.isFinishing

    private val isDestroyed: Boolean
        get() = activity.isDestroyed

    /**
     * Drops the block if the activity is finishing or destroyed by the time it runs, so results
     * arriving after teardown are discarded.
     */
    private fun runOnUiThread(block: () -> Unit) {
        activity.runOnUiThread {
            if (!isFinishing && !isDestroyed) block()
        }
    }

    init {
        // When VpnUpdateConsent.installed accepts the stored session and target against the
        // running version code, the pending-install keys are removed and the receipt is replaced
        // with a text naming the installed version.
        if (VpnUpdateConsent.installed(prefs.getInt("session", 0), prefs.getLong("target", 0L), VpnRelease.code(this))) {
            prefs.edit()
                .remove("session")
                .remove("nonce")
                .remove("target")
                .putString(
                    "receipt",
                    "Обновление установлено. Версия ${packageManager.getPackageInfo(packageName, 0).versionName}.",
                )
                .apply()
        }
        // A leftover session means the previous install did not finish.
        retry = prefs.getInt("session", 0) > 0
        message = if (prefs.getInt("session", 0) > 0) "Предыдущая установка не завершена." else prefs.getString("receipt", null)
    }

    fun refreshAutoStatus() {
        // Only clears the message while idle, so progress text of a running attempt is not wiped.
        if (canStart) {
            message = null
            render()
        }
    }

    val canStart: Boolean
        get() = !busy && !awaitingPermission

    val actionLabel: String
        get() = when {
            retry -> "Повторить"
            busy || awaitingPermission -> "Обновление…"
            // Example: installed code 42 with auto_offered 42 or unset (-1) shows the check label;
            // auto_offered 43 or a staged file shows the update label.
            staged == null && prefs.getLong("auto_offered", -1) <= VpnRelease.code(this) -> "Проверить"
            else -> "Обновить"
        }

    val status: String
        get() = message ?: AutoUpdate.status(this)

    private fun say(value: String, failed: Boolean = false) {
        retry = failed
        message = value
        render()
    }

    private fun recoverWaitingInstall(expected: Int) {
        // Ignored once the attempt has settled or a newer commit stored a different session id, so
        // an old watchdog cannot reset a newer attempt.
        if (!busy || prefs.getInt("session", 0) != expected) return
        busy = false
        say("Android пока не открыл подтверждение.", failed = true)
    }

    fun begin() {
        // Refuses to start while another step runs, while waiting for the permission screen, or
        // while the activity is in the background.
        if (!canStart || !resumed) return
        lease = SystemClock.elapsedRealtime() + 5 * 60_000L
        // A leftover session is abandoned before a new attempt.
        val stale = prefs.getInt("session", 0)
        if (stale > 0) {
            try {
                // Failure to abandon is swallowed; the stored keys are cleared regardless.
                packageManager.packageInstaller.abandonSession(stale)
            } catch (_: Exception) {
            }
            prefs.edit().remove("session").remove("nonce").apply()
            VpnUpdateResume.clear(this)
        }
        // Cancels a watchdog left by an earlier commit before a new attempt starts.
        confirmationWatchdog?.let { handler.removeCallbacks(it) }
        confirmationWatchdog = null
        val verified = staged
        val verifiedRelease = release
        // An APK that already passed verification is installed without touching the network.
        if (verified != null && verified.isFile && verifiedRelease != null) {
            install()
            return
        }
        busy = true
        say("Проверяем подписанную версию…")
        Thread {
            try {
                val platform = VpnRelease.platform()
                val metadata = VpnRelease.parse(
                    String(VpnRelease.get("${VpnRelease.BASE}/$platform/latest.json", 8192), Charsets.UTF_8),
                    platform,
                )
                val current = VpnRelease.code(this)
                // An equal code means up to date and a lower code is treated as a rejected
                // downgrade; neither case stages a file.
                if (metadata.code <= current) {
                    runOnUiThread {
                        busy = false
                        say(
                            if (metadata.code < current) "Сервер предлагает старую версию. Понижение отклонено."
                            else "Установлена последняя версия (${packageManager.getPackageInfo(packageName, 0).versionName}).",
                        )
                    }
                    return@Thread
                }
                // A file already staged by AutoUpdate is reused; otherwise the download goes to a
                // cache name made unique with a random UUID.
                val stage = AutoUpdate.staged(this, metadata) ?: run {
                    val target = File(cacheDir, "vpn-update-${UUID.randomUUID()}.apk")
                    var lastUpdate = 0L
                    runOnUiThread {
                        say("Скачиваем ${metadata.version} · 0%")
                    }
                    try {
                        VpnRelease.get(metadata.url, metadata.size, target) { downloaded ->
                            val now = SystemClock.elapsedRealtime()
                            // Throttles progress to one message per 500 ms, but the final callback
                            // where downloaded equals the size always passes.
                            if (now - lastUpdate < 500 && downloaded != metadata.size) return@get
                            lastUpdate = now
                            // Example: 5242880 of 10485760 bytes gives 50%, shown as 5.0 of 10.0
                            // MB.
                            val percent = (downloaded * 100 / metadata.size).coerceIn(0, 100)
                            val observed = "Скачиваем ${metadata.version} · $percent%\n" +
                                String.format(Locale.ROOT, "%.1f", downloaded / 1048576.0) +
                                " из " + String.format(Locale.ROOT, "%.1f", metadata.size / 1048576.0) + " МБ"
                            runOnUiThread {
                                if (!isFinishing && !isDestroyed) say(observed)
                            }
                        }
                        runOnUiThread { say("Проверяем подпись и целостность ${metadata.version}…") }
                        // A failed check throws, and the catch below deletes the file before
                        // rethrowing to the outer handler.
                        metadata.checkApk(this, target)
                    } catch (error: Exception) {
                        // Delete a partially downloaded or unverified APK.
                        target.delete()
                        throw error
                    }
                    target
                }
                // Moves the file to the per-version path unless it already is that path; a failed
                // rename is reported as a normal failure.
                val stored = AutoUpdate.file(this, metadata.code)
                if (stage != stored && !stage.renameTo(stored)) {
                    throw IllegalStateException("update_stage_failed")
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Keeps the verified APK; installs right away only while the lease is valid.
                    staged = stored
                    release = metadata
                    busy = false
                    // Installs at once only while still in the foreground and within the lease;
                    // otherwise the staged file waits for the next tap.
                    if (resumed && SystemClock.elapsedRealtime() < lease) {
                        install()
                    } else {
                        say("Обновление скачано и готово к установке.")
                    }
                }
            } catch (error: Exception) {
                // A socket timeout gets its own message; every other failure, including
                // verification and rename, gets the generic one.
                runOnUiThread {
                    busy = false
                    say(
                        if (error is SocketTimeoutException) "Сервер не отвечает. Нажмите «Повторить»."
                        else "Обновление не загружено.",
                        failed = true,
                    )
                }
            }
        }.start()
    }

    private fun install() {
        // Proceeds only while the consent lease allows it.
        if (!VpnUpdateConsent.allows(
                lease,
                SystemClock.elapsedRealtime(),
                resumed,
            )
        ) {
            return
        }
        // Without the install permission, the settings screen is opened and resume() continues the
        // flow when the user returns.
        if (!packageManager.canRequestPackageInstalls()) {
            awaitingPermission = true
            say("Разрешите установку для Example VPN и вернитесь сюда.")
            try {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                )
            } catch (_: Exception) {
                awaitingPermission = false
                // Expiring the lease forces the next tap to go through begin() again.
                lease = 0L
                say("Android не открыл настройки установки. Можно повторить.", failed = true)
            }
            return
        }
        // Returns without a message if nothing verified is staged.
        val verifiedRelease = release ?: return
        val verified = staged ?: return
        busy = true
        say("Готовим установку ${verifiedRelease.version}…")
        val installer = packageManager.packageInstaller
        Thread {
            var createdSessionId = 0
            try {
                // Re-verifies the staged APK before writing it to the session.
                verifiedRelease.checkApk(this, verified)
                val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(packageName)
                    setSize(verifiedRelease.size)
                    // On Android 12 and later the session explicitly demands user confirmation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    }
                }
                val sessionId = installer.createSession(parameters)
                // Recorded so the catch block can abandon a session that was created but not
                // committed.
                createdSessionId = sessionId
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, verifiedRelease.size).use { output ->
                        // Writes the staged file that was just verified.
                        verified.inputStream().use { input -> input.copyTo(output) }
                        // Flushes the written APK to disk before the session is committed.
                        session.fsync(output)
                    }
                }
                // Uses the activity directly rather than the wrapper, so the abandon branch still
                // runs while the activity is finishing.
                activity.runOnUiThread {
                    if (!isDestroyed && !isFinishing && VpnUpdateConsent.allows(
                            lease,
                            SystemClock.elapsedRealtime(),
                            resumed,
                        )
                    ) {
                        commit(sessionId, verifiedRelease.code)
                    } else {
                        // The staged file is kept, so a later tap installs without downloading
                        // again.
                        runCatching { installer.abandonSession(sessionId) }
                        busy = false
                        if (!isDestroyed && !isFinishing) {
                            say("Обновление скачано и готово к установке.")
                        }
                    }
                }
            } catch (_: Exception) {
                if (createdSessionId > 0) {
                    runCatching { installer.abandonSession(createdSessionId) }
                }
                runOnUiThread {
                    // A failed install drops the staged APK and the lease; a later tap downloads again.
                    staged = null
                    busy = false; lease = 0L
                    say("Установка не начата. Можно повторить.", failed = true)
                }
            }
        }.start()
    }

    /**
     * Commits a written session and stores what is needed to recognise its result after a restart.
     */
    private fun commit(id: Int, target: Long) {
        val installer = packageManager.packageInstaller
        val nonce = UUID.randomUUID().toString()
        try {
            // Written with a synchronous commit() and checked, so the session id and nonce are on
            // disk before the installer can report back; a failed write jumps to the rollback.
            if (!prefs.edit()
                    .putInt("session", id)
                    .putString("nonce", nonce)
                    .putLong("target", target)
                    .putString("receipt", "Ожидается подтверждение Android…")
                    .commit()
            ) error("Check failed.")
            // Carries the nonce and session id just stored, for matching the broadcast to this
            // attempt.
            val intent = Intent(this, VpnUpdateReceiver::class.java).putExtra("nonce", nonce).putExtra("expected_session", id)
            // On Android 12 and later the PendingIntent must be mutable so the installer can add
            // its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            VpnUpdateResume.arm(this, target)
            installer.openSession(id).use { session ->
                session.commit(PendingIntent.getBroadcast(this, id, intent, flags).intentSender)
            }
            say("Ожидается подтверждение Android…")
            val watchdog = Runnable { recoverWaitingInstall(id) }
            // If no status arrives within 45 seconds, recoverWaitingInstall reports that the
            // confirmation did not open.
            handler.postDelayed(watchdog, 45_000)
            confirmationWatchdog = watchdog
        } catch (_: Exception) {
            // Rollback undoes both the session and the stored keys, leaving the same state as
            // before the commit.
            runCatching { installer.abandonSession(id) }
            prefs.edit().remove("session").remove("nonce").remove("target")
                .putString("receipt", "Установка не начата. Можно повторить.").apply()
            VpnUpdateResume.clear(this)
            busy = false; lease = 0L
            say("Установка не начата. Можно повторить.", failed = true)
        }
    }

    /**
     * Receives the installer's result intent and cancels the watchdog first, since a result has
     * arrived.
     */
    fun status(intent: Intent) {
        confirmationWatchdog?.let { handler.removeCallbacks(it) }
        confirmationWatchdog = null
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // The confirmation screen is launched only in the foreground and within the lease;
            // otherwise the session is abandoned and the user must retry.
            if (resumed && SystemClock.elapsedRealtime() < lease && confirmation != null) {
                try {
                    startActivity(confirmation)
                    say("Подтвердите обновление в Android.")
                    return
                } catch (_: Exception) {
                    busy = false
                    say("Android не открыл подтверждение. Нажмите «Повторить».", failed = true)
                    return
                }
            }
            prefs.getInt("session", 0).takeIf { it > 0 }?.let { runCatching { packageManager.packageInstaller.abandonSession(it) } }
            prefs.edit().remove("session").remove("nonce").apply()
            VpnUpdateResume.clear(this)
            busy = false; lease = 0L
            say("Подтверждение не открыто в фоне. Нажмите «Повторить».", failed = true)
            return
        }
        busy = false; lease = 0L
        // A final result shows the stored receipt text and marks anything but STATUS_SUCCESS as
        // failed.
        val text = prefs.getString("receipt", "Проверка завершена.")
        say(text!!, failed = status != PackageInstaller.STATUS_SUCCESS)
    }

    fun resume() {
        resumed = true
        // Registers this controller as the latest resumed one.
        current = WeakReference(this)
        if (!awaitingPermission) return
        awaitingPermission = false
        // Installs only if permission was granted before the lease ran out; otherwise the lease is
        // cleared.
        if (packageManager.canRequestPackageInstalls() && SystemClock.elapsedRealtime() < lease) {
            install()
        } else {
            lease = 0L
            say("Разрешение не получено. Нажмите «Повторить».", failed = true)
        }
    }

    fun pause() {
        resumed = false
    }

    /**
     * Clears every pending callback and clears the shared reference only when it still points at
     * this controller.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        if (current.get() === this) current.clear()
    }

    companion object {
        // The most recently resumed controller.
        var current: WeakReference<VpnUpdateController> = WeakReference(null)
    }
}
