package tech.selsavex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The VPN tunnel: account session, profile choice, TUN interface and core, kept up by heartbeats,
 * health checks and retries. All of that runs on one worker thread, so the fields below need no
 * locks; the companion holds what the screen, receivers and the head-unit control read.
 */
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
        private const val CONNECTED = "ПОДКЛЮЧЁН"
        private const val OFF = "ОТКЛЮЧЁН"
        private const val CONNECTING = "ПОДКЛЮЧЕНИЕ…"
        private const val NOTIFICATION = 1
        /** The core's SOCKS inbound that follows routing; the health-probe inbound is the next port. */
        private const val PROBE_PORT = 17891
        private const val PROBE_URL = "https://cp.cloudflare.com/generate_204"

        /** The running service, for the refreshes that receivers and the provider ask for. */
        @Volatile private var instance: TunnelService? = null

        fun note(text: String) {
            Log.i("AXM VPN", text)
        }

        /** The selected apps changed: a running tunnel is built again with the new app list. */
        fun refreshCarApps() {
            instance?.post { rebuild(newTunnel = true) }
        }

        /** The CN exit changed: a running core gets a config with or without it. */
        fun refreshCnExit() {
            instance?.post { rebuild(newTunnel = false) }
        }

        /** Update downloads pass true; they are opened the same way as the other requests. */
        fun controlConnection(url: URL, flag: Boolean = false): HttpURLConnection =
            url.openConnection() as HttpURLConnection

        fun stopFromActivity(context: Context) {
            context.startService(Intent(context, TunnelService::class.java).setAction(STOP))
        }
    }

    private val worker = ScheduledThreadPoolExecutor(1) { Thread(it, "AXM tunnel").apply { isDaemon = true } }.apply {
        // Heartbeats, checks and retries still waiting when the service ends are dropped.
        executeExistingDelayedTasksAfterShutdownPolicy = false
    }
    private val fence = LeaseFence()
    private val recovery = RecoveryPolicy()
    private val retries = ResumeQueue()
    private val prefs get() = getSharedPreferences("settings", MODE_PRIVATE)
    private var attempt = 0
    /** Bumped on every teardown, so heartbeats and checks scheduled for an older tunnel do nothing. */
    private var round = 0
    private var tunnel: ParcelFileDescriptor? = null
    private var generation = 0L
    /** The account or guest the session was opened with; it also heartbeats and releases it. */
    private var identity: JSONObject? = null
    private var lease = 60
    private var profiles = emptyList<JSONObject>()
    private var index = -1
    private val tried = HashSet<Int>()
    private var automatic = false
    private var waiting = false
    private var handled = 0

    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = post {
            VpnDiagnostics.record(this, VpnEvent.NETWORK_AVAILABLE)
            recovery.networkChanged(SystemClock.elapsedRealtime())
            if (waiting && wanted) {
                waiting = false
                connect()
            }
        }

        override fun onLost(network: Network) = post {
            VpnDiagnostics.record(this, VpnEvent.NETWORK_LOST)
            recovery.networkChanged(SystemClock.elapsedRealtime())
        }
    }

    // Since Android 8 installs reach no manifest receiver; the running tunnel, which is what they
    // refresh, listens for them itself.
    private val installs = CarPackageReceiver()

    private fun post(block: TunnelService.() -> Unit) {
        if (!worker.isShutdown) worker.execute { block() }
    }

    /**
     * Commands run in the order they came; stopSelf(handled) then ends the service only when no
     * later command is waiting behind the one that stops it.
     */
    private fun command(startId: Int, block: TunnelService.() -> Unit) = post {
        handled = startId
        block()
    }

    private fun later(delayMs: Long, block: () -> Unit) {
        val scheduled = round
        if (!worker.isShutdown) worker.schedule({ if (scheduled == round) block() }, delayMs, TimeUnit.MILLISECONDS)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        VpnDiagnostics.record(this, VpnEvent.SERVICE_CREATED)
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(network)
        registerReceiver(installs, IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == STOP) {
            // Shown at once; the worker finishes any step it is in, then stops.
            if (wanted || pending || active) stopping = true
            wanted = false
            command(startId) { stop(user = true) }
            return START_NOT_STICKY
        }
        // Every other action may come from startForegroundService.
        startForeground(NOTIFICATION, notification())
        when (action) {
            ManualConnection.START -> {
                val account = VpnAccount(this)
                val enroll = account.saved() == null && account.guest() == null && SecureStore(this).load() == null
                if (ManualConnection(this).claim(intent.getLongExtra("request", 0), enroll)) {
                    command(startId) { begin(VpnReason.USER) }
                } else command(startId) { idle() }
            }
            // SERVICE_INTERFACE is how Android starts an always-on VPN.
            "BOOT_RESTORE", "UPDATE_RESTORE", SERVICE_INTERFACE -> command(startId) { begin(VpnReason.SYSTEM_RESTORE) }
            "OPEN_RESTORE" -> command(startId) { begin(VpnReason.USER) }
            "SWITCH" -> command(startId) {
                if (active) {
                    VpnDiagnostics.record(this, VpnEvent.PROFILE_CHANGED, VpnReason.USER)
                    reconnect()
                } else idle()
            }
            ACCOUNT_SWITCH -> {
                val account = intent.getStringExtra("account")
                @Suppress("DEPRECATION") val receiver = intent.getParcelableExtra<ResultReceiver>("receiver")
                command(startId) { switchAccount(account, receiver) }
            }
            else -> command(startId) { idle() }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        VpnDiagnostics.record(this, VpnEvent.SYSTEM_REVOKED)
        wanted = false
        post { stop(user = false) }
    }

    override fun onDestroy() {
        VpnDiagnostics.record(this, VpnEvent.SERVICE_DESTROYED)
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(network) }
        runCatching { unregisterReceiver(installs) }
        if (instance === this) instance = null
        post { if (wanted || pending || active) stop(user = false) }
        worker.shutdown()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("tunnel", "AXM VPN", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(
            this, 0, Intent(this, TunnelService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, "tunnel")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("AXM VPN")
            .setContentText(status)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_launcher_monochrome), "Отключить", stop
            ).build())
            .build()
    }

    private fun show(text: String) {
        status = text
        if (wanted || active) startForeground(NOTIFICATION, notification())
    }

    /** Nothing to run: the service ends unless a later start came in. */
    private fun idle() {
        if (wanted || pending || active) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(handled)
    }

    private fun begin(reason: VpnReason) {
        if (active || pending) return
        wanted = true
        pending = true
        stopping = false
        VpnDiagnostics.record(this, VpnEvent.START_REQUESTED, reason)
        AutoConnect.remember(this, true)
        attempt = 0
        connect()
    }

    private fun connect() {
        if (!wanted) return
        pending = true
        VpnDiagnostics.record(this, VpnEvent.CONNECT_STARTED)
        try {
            if (getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
                waiting = true
                show("ОЖИДАЕМ СЕТЬ")
                VpnDiagnostics.record(this, VpnEvent.NETWORK_WAIT)
                return
            }
            show(CONNECTING)
            val manual = ManualConnection(this)
            if (manual.enrollmentPending) {
                VpnAccount(this).startGuest()
                manual.endEnrollment()
            }
            identity = VpnAccount(this).effective()
            automatic = identity != null
            if (automatic) {
                val account = VpnAccount(this, identity)
                session(account)
                val servers = account.servers().getJSONArray("servers")
                // Only available servers are candidates, as HuControl marks the selected one, and a
                // manual server only as the manual choice, so recovery never rotates onto another.
                val manualChoice = prefs.getString(AccountProfileSelection.MANUAL_CHOICE, null)
                val nodes = JSONArray((0 until servers.length()).map(servers::getJSONObject).filter {
                    it.optBoolean("available") && (!it.optBoolean("manual") || it.getString("id") == manualChoice)
                })
                profiles = Transports.expand(nodes) { prefs.getString("transport_$it", "")!! }
                if (profiles.isEmpty()) error("no_available_servers")
                index = AccountProfileSelection.index(
                    profiles, prefs.getString(AccountProfileSelection.SERVER, null),
                    manualChoice, { it.getString("id") }, { it.optBoolean("manual") },
                )
                if (index < 0) error("no_available_servers")
                VpnDiagnostics.record(this, VpnEvent.PROFILE_SELECTED, server = id(), generation = generation)
            } else {
                profiles = listOf(JSONObject().put("link", SecureStore(this).load() ?: error("login_required")))
                index = 0
            }
            tried.clear()
            tried += index
            launch(newTunnel = true)
            attempt = 0
            if (automatic) later(heartbeatMs()) { heartbeat() }
            later(recovery.nextCheckMs()) { health() }
        } catch (e: Exception) {
            failed(e)
        }
    }

    /** A new account session: its generation, and the lease granted on the fence. */
    private fun session(account: VpnAccount) {
        val ticket = fence.ticket()
        val answer = account.connect()
        generation = answer.getLong("generation")
        lease = answer.optInt("lease_seconds", lease)
        fence.grant(ticket, SystemClock.elapsedRealtime(), lease)
    }

    private fun id() = profiles[index].optString("id")

    private fun heartbeatMs() = lease.coerceIn(1, 180) * 1000L / 3

    /** The TUN interface (when asked for, or none is open) and the core for the current profile. */
    private fun launch(newTunnel: Boolean) {
        val profile = profiles[index]
        val link = profile.getString("link")
        val settings = RoutingSettings.load(this)
        val old = tunnel
        val fd = if (newTunnel || old == null) establish(settings) else old
        tunnel = fd
        if (fd !== old) runCatching { old?.close() }
        GeoAssets.ensure(this)
        val config = CoreConfig.make(this, link, automatic, fd.fd, settings = settings, dns = profile.optJSONObject("dns"))
        runCatching { CoreConfig.invoke("stopXray") }
        CoreConfig.invoke("runXrayFromJSON", JSONObject().put("datDir", filesDir.absolutePath).put("config", config))
        serverName = CoreConfig.validate(link)
        country = profile.optString("country").uppercase(Locale.ROOT)
        if (!active) connectedAt = SystemClock.elapsedRealtime()
        active = true
        pending = false
        show(CONNECTED)
        VpnDiagnostics.record(this, VpnEvent.TUNNEL_STARTED, server = id(), generation = generation)
        recovery.startedCandidate(tried.size < profiles.size)
    }

    private fun establish(settings: RoutingSettings): ParcelFileDescriptor {
        val builder = Builder().setSession("AXM VPN").setMtu(1500)
            // Inside LocalNetwork.OWN, which stays in the tunnel in every mode; the core answers
            // DNS sent to the second address.
            .addAddress(InetAddress.getByName("10.111.0.1"), 30)
            .addAddress(InetAddress.getByName("fd66:6178:6d::1"), 126)
            .addDnsServer(InetAddress.getByName("10.111.0.2"))
            .addDnsServer(InetAddress.getByName("fd66:6178:6d::2"))
        LocalNetwork.tunnelRoutes(settings.localDirect).forEach {
            builder.addRoute(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt())
        }
        val installed = settings.apps.filter { runCatching { packageManager.getApplicationInfo(it, 0) }.isSuccess }
        if (settings.appMode == "only") {
            val apps = DirectAppExceptions.tunnelApps(installed)
            if (apps.isEmpty()) error("no_selected_apps")
            apps.forEach { builder.addAllowedApplication(it) }
        } else {
            settings.disallowedApps(installed, RouteCatalog.directApps(this, RouteCatalog.load(this)))
                .forEach { builder.addDisallowedApplication(it) }
        }
        return builder.establish() ?: error("vpn_permission")
    }

    /** The app list or the CN exit changed: the running tunnel is built again on the same profile. */
    private fun rebuild(newTunnel: Boolean) {
        if (!active) return
        try {
            launch(newTunnel)
        } catch (e: Exception) {
            failed(e)
        }
    }

    private fun heartbeat() {
        val ticket = fence.ticket()
        try {
            val answer = VpnAccount(this, identity).heartbeat(generation)
            lease = answer.optInt("lease_seconds", lease)
            if (fence.grant(ticket, SystemClock.elapsedRealtime(), lease)) {
                VpnDiagnostics.record(this, VpnEvent.HEARTBEAT_OK, server = id(), generation = generation)
            }
        } catch (e: AccountError) {
            if (e.statusCode == 401 || e.statusCode == 403) {
                VpnDiagnostics.record(this, VpnEvent.ACCESS_REJECTED, generation = generation, error = e)
                stop(user = false, text = "НЕ УДАЛОСЬ: ${VpnDiagnostics.errorCode(e)}")
                return
            }
            if (e.statusCode == 409 && e.code in setOf("session_expired", "generation_mismatch")) {
                try {
                    session(VpnAccount(this, identity))
                } catch (again: Exception) {
                    VpnDiagnostics.record(this, VpnEvent.HEARTBEAT_FAILED, generation = generation, error = again)
                }
            } else VpnDiagnostics.record(this, VpnEvent.HEARTBEAT_FAILED, generation = generation, error = e)
        } catch (e: Exception) {
            VpnDiagnostics.record(this, VpnEvent.HEARTBEAT_FAILED, generation = generation, error = e)
        }
        if (fence.expire(SystemClock.elapsedRealtime())) {
            VpnDiagnostics.record(this, VpnEvent.LEASE_EXPIRED, generation = generation)
            reconnect()
            return
        }
        later(heartbeatMs()) { heartbeat() }
    }

    private fun health() {
        if (!active) return
        val epoch = recovery.begin(SystemClock.elapsedRealtime())
        val primary = probe(PROBE_PORT + 1)
        val secondary = probe(PROBE_PORT)
        val online = getSystemService(ConnectivityManager::class.java).activeNetwork != null
        val now = SystemClock.elapsedRealtime()
        when (recovery.evaluate(now, epoch, online, primary, secondary)) {
            // The transport that passed a check is the one the server is next tried with.
            RecoveryPolicy.Decision.HEALTHY, RecoveryPolicy.Decision.PARTIAL -> profiles[index].optString("transport")
                .takeIf { it.isNotEmpty() }?.let { prefs.edit().putString("transport_${id()}", it).apply() }
            RecoveryPolicy.Decision.RECOVER -> if (recovery.claim(now, epoch)) {
                recover()
                if (!active) return
            } else VpnDiagnostics.record(this, VpnEvent.PROBE_DEFERRED, server = id(), healthy = false)
            else -> VpnDiagnostics.record(this, VpnEvent.PROBE_DEFERRED, server = id(), healthy = false)
        }
        later(recovery.nextCheckMs()) { health() }
    }

    /** An HTTP request through one of the core's SOCKS inbounds. */
    private fun probe(port: Int) = runCatching {
        val connection = URL(PROBE_URL).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            connection.responseCode == 204
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    /** The server stopped answering: the next profile is tried on the same session. */
    private fun recover() {
        VpnDiagnostics.record(this, VpnEvent.RECOVERY_STARTED, server = id(), generation = generation)
        show("СЕРВЕР НЕ ОТВЕЧАЕТ")
        index = (index + 1) % profiles.size
        tried += index
        VpnDiagnostics.record(this, VpnEvent.PROFILE_ROTATED, server = id(), generation = generation)
        try {
            launch(newTunnel = false)
        } catch (e: Exception) {
            failed(e)
            return
        }
        VpnDiagnostics.record(this, VpnEvent.RECOVERY_COMPLETED, server = id(), generation = generation)
        recovery.completed(SystemClock.elapsedRealtime())
    }

    private fun failed(e: Exception) {
        VpnDiagnostics.record(this, VpnEvent.CONNECT_FAILED, generation = generation, error = e)
        note("connect failed: ${VpnDiagnostics.errorCode(e)}")
        // A stop already queued finishes the rest.
        if (!wanted) return teardown()
        if (!ConnectionResume.transient(e)) return stop(user = false, text = "НЕ УДАЛОСЬ: ${VpnDiagnostics.errorCode(e)}")
        teardown()
        pending = true
        show(CONNECTING)
        val ticket = retries.reserve() ?: return
        val delay = ConnectionResume.delayMs(attempt++)
        VpnDiagnostics.record(this, VpnEvent.RETRY_SCHEDULED, durationMs = delay, error = e)
        later(delay) { if (retries.consume(ticket)) connect() }
    }

    private fun reconnect() {
        retries.cancel()
        teardown()
        connect()
    }

    private fun switchAccount(account: String?, receiver: ResultReceiver?) {
        VpnDiagnostics.record(this, VpnEvent.ACCOUNT_SWITCH_STARTED)
        val saved = try {
            VpnAccount(this).save(JSONObject(account!!))
            VpnDiagnostics.record(this, VpnEvent.ACCOUNT_SWITCH_COMMITTED)
            true
        } catch (e: Exception) {
            VpnDiagnostics.record(this, VpnEvent.ACCOUNT_SWITCH_FAILED, error = e)
            false
        }
        receiver?.send(if (saved) 1 else 0, null)
        // The old session is released under the identity that opened it; the new one is the account's.
        if (saved && (active || pending)) reconnect() else idle()
    }

    /** Ends the session, the core and the TUN interface; the flags are left to the caller. */
    private fun teardown() {
        round++
        waiting = false
        fence.invalidate()
        runCatching { CoreConfig.invoke("stopXray") }
        if (generation != 0L) {
            val released = generation
            generation = 0L
            runCatching { VpnAccount(this, identity).disconnect(released) }
                .onSuccess { VpnDiagnostics.record(this, VpnEvent.SESSION_RELEASED, generation = released) }
        }
        runCatching { tunnel?.close() }
        tunnel = null
        active = false
        connectedAt = 0L
    }

    private fun stop(user: Boolean, text: String = OFF) {
        if (user) {
            VpnDiagnostics.record(this, VpnEvent.STOP_REQUESTED, VpnReason.USER)
            AutoConnect.remember(this, false)
        }
        wanted = false
        retries.cancel()
        val up = tunnel != null
        teardown()
        if (up) VpnDiagnostics.record(this, VpnEvent.TUNNEL_STOPPED, if (user) VpnReason.USER else VpnReason.NONE)
        pending = false
        serverName = ""
        country = ""
        status = text
        stopping = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(handled)
    }
}
