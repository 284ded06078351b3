/*
 * Serves a fixed set of named methods that read or change VPN state from a JSON request carried in
 * a Bundle, and answers with a JSON snapshot under the result key. call checks arguments and size,
 * then dispatches, and every handler ends by building the same snapshot from routing settings, the
 * account, tunnel flags and a cached server catalog. The catalog is stored in hu_control
 * preferences with an account identity hash, a revision hash, a timestamp and the boot count, and
 * select trusts it only while these still match. Mutating work runs under one process-wide lock,
 * so a check and the write that follows cannot interleave.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Closed-method HU control surface with size-bounded requests. */
class HuControl(private val c: Context) {
    private val prefs get() = c.getSharedPreferences("hu_control", Context.MODE_PRIVATE)
    private val settingsPrefs get() = c.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun hash(value: String) = ProvisionVault.hash(value.toByteArray(Charsets.UTF_8))

    /**
     * Hash of the effective account's access token, or empty when there is none; it ties the
     * stored catalog to one account.
     */
    private fun identity() =
        VpnAccount(c).effective()?.optString("access_token")?.let(::hash).orEmpty()

    /**
     * Any change to any routing field changes this hash, so a client must echo it back before
     * saving.
     */
    private fun routingRevision(routing: RoutingSettings): String =
        hash(routing.json().toString())

    private fun catalog() = JSONArray(prefs.getString("catalog", "[]"))

    /** The stored catalog counts as fresh only within the same boot and for five minutes. */
    private fun fresh(): Boolean {
        // Example: saved at 1,000,000 ms and read at 1,200,000 gives age 200,000, which is fresh;
        // read at 1,400,000 gives 400,000, which is stale. The -1 and -2 defaults differ, so a
        // missing stored or system boot count never matches.
        val age = SystemClock.elapsedRealtime() - prefs.getLong("at", -1L)
        return prefs.getInt("boot", -1) ==
            Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -2) &&
            age in 0..300_000
    }

    /**
     * False whenever there is no identity, so without an account the catalog is treated as absent.
     */
    private fun ownCatalog() = identity().isNotEmpty() && identity() == prefs.getString("identity", "")

    /**
     * Only available and supported nodes are candidates; an out-of-range index yields an empty id,
     * so no server is marked selected.
     */
    private fun selected(nodes: JSONArray): String = (0 until nodes.length()).map { nodes.getJSONObject(it) }
        .filter { it.getBoolean("available") && it.getBoolean("supported") }
        .let { choices ->
            choices.getOrNull(AccountProfileSelection.index(
                choices, settingsPrefs.getString(AccountProfileSelection.SERVER, null),
                settingsPrefs.getString(AccountProfileSelection.MANUAL_CHOICE, null), { it.getString("id") },
                { it.getBoolean("manual") },
            ))?.getString("id")
        }.orEmpty()

    private fun state(): JSONObject {
        val routing = RoutingSettings.load(c)
        val account = VpnAccount(c)
        val servers = if (ownCatalog()) catalog() else JSONArray()
        val current = selected(servers)
        repeat(servers.length()) { i -> servers.getJSONObject(i).put("selected", servers.getJSONObject(i).getString("id") == current) }
        // Order matters: stopping wins over everything, an active tunnel counts as connected only
        // when its status equals the exact text checked here, and otherwise any pending, wanted or
        // active flag means connecting.
        val phase = when {
            TunnelService.stopping -> "STOPPING"
            TunnelService.active && TunnelService.status == "ПОДКЛЮЧЁН" -> "CONNECTED"
            TunnelService.pending || TunnelService.wanted || TunnelService.active -> "CONNECTING"
            else -> "DISCONNECTED"
        }
        return JSONObject()
            .put("schema", HuControlPolicy.SCHEMA).put("status", "OK")
            .put("state", phase)
            .put("account", when { account.saved() != null -> "ACCOUNT"; account.guest() != null -> "GUEST"; else -> "NONE" })
            .put("hasProfile", SecureStore(c).load() != null)
            .put("serverName", HuControlPolicy.text(TunnelService.serverName, 80))
            .put("servers", servers).put("catalogFresh", fresh() && ownCatalog()).put("catalogRevision", if (ownCatalog()) prefs.getString("revision", "") else "")
            .put("settings", JSONObject().put("revision", routingRevision(routing))
                .put("mode", routing.mode).put("appMode", routing.appMode).put("appCount", routing.apps.size)
                .put("ruleCount", routing.rules.size).put("bootRestore", routing.bootRestore)
                .put("connectOnOpen", routing.connectOnOpen)
                .put("localDirect", routing.localDirect))
    }

    /**
     * Since require throws, the whole list is rejected if it has more than 100 nodes or any id
     * breaks the pattern or repeats. Accepted nodes are rebuilt with only known keys: the country
     * is kept only as two letters, upper-cased, so ru becomes RU and RUS becomes empty. The
     * supported flag comes from CoreConfig rather than from the input.
     */
    internal fun sanitize(nodes: JSONArray): JSONArray {
        require(nodes.length() <= 100)
        val out = JSONArray(); val ids = HashSet<String>()
        repeat(nodes.length()) { i ->
            val node = nodes.getJSONObject(i); val id = node.getString("id")
            require(id.matches(Regex("[A-Za-z0-9_-]{1,96}")) && ids.add(id))
            out.put(JSONObject().put("id", id)
                .put("name", HuControlPolicy.text(node.getString("name"), 80))
                .put("country", node.optString("country").takeIf { it.matches(Regex("[A-Za-z]{2}")) }.orEmpty().uppercase(Locale.ROOT))
                .put("manual", node.optBoolean("manual"))
                .put("available", node.optBoolean("available"))
                .put("supported", CoreConfig.supports(node)))
        }
        return out
    }

    /**
     * Fetching and sanitizing run outside the lock; the identity is checked again inside it, so a
     * list fetched for one account is never stored under another.
     */
    private fun refresh(): JSONObject {
        val account = VpnAccount(c); val source = identity()
        if (source.isEmpty()) return state()
        val nodes = sanitize(account.servers().getJSONArray("servers"))
        return synchronized(lock) {
            require(source == identity()) { "HU_ACCOUNT_CHANGED" }
            val nodesText = nodes.toString()
            // The revision hashes identity plus catalog text, so the same list under another
            // account gets a different revision; commit writes synchronously and check throws if
            // it fails.
            check(prefs.edit().putString("catalog", nodesText)
                .putString("identity", source).putString("revision", hash(source + nodesText))
                .putLong("at", SystemClock.elapsedRealtime())
                .putInt("boot", Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1)).commit())
            state()
        }
    }

    /**
     * The target must appear exactly once in this account's stored catalog, otherwise
     * HU_SERVER_CHANGED is thrown.
     */
    private fun select(body: JSONObject): JSONObject = synchronized(lock) {
        val servers = if (ownCatalog()) catalog() else JSONArray()
        val target = (0 until servers.length()).map { servers.getJSONObject(it) }.singleOrNull { it.getString("id") == body.getString("id") }
            ?: throw IllegalStateException("HU_SERVER_CHANGED")
        HuControlPolicy.selectable(body.getString("revision"), prefs.getString("revision", "")!!,
            fresh(), ownCatalog(), target.getBoolean("available"), target.getBoolean("supported"),
            TunnelService.pending || TunnelService.stopping)
        require(VpnAccount(c).saved() != null) { "HU_GUEST_AUTOMATIC" }
        val id = target.getString("id")
        // A manual server is also recorded as the manual choice; picking a non-manual one removes
        // that entry.
        check(settingsPrefs.edit().putString(AccountProfileSelection.SERVER, id).also {
            if (target.getBoolean("manual")) it.putString(AccountProfileSelection.MANUAL_CHOICE, id)
            else it.remove(AccountProfileSelection.MANUAL_CHOICE)
        }.commit())
        // A switch is requested only when the client asked to reconnect and the tunnel is active;
        // if starting the service throws, the choice stays saved and the result is SERVER_SAVED.
        val applied = body.getBoolean("reconnect") && TunnelService.active && runCatching {
            c.startForegroundService(Intent(c, TunnelService::class.java).setAction("SWITCH"))
        }.isSuccess
        state().put("result", if (applied) "SERVER_SWITCH_REQUESTED" else "SERVER_SAVED")
    }

    /**
     * Takes the HU lock, then RoutingSettings.mutationLock, and compares the client's revision
     * with the current settings, so a request built from a stale snapshot fails with
     * HU_SETTINGS_CHANGED.
     */
    private fun save(body: JSONObject): JSONObject = synchronized(lock) {
        synchronized(RoutingSettings.mutationLock) {
            val current = RoutingSettings.load(c)
            require(body.getString("revision") == routingRevision(current)) { "HU_SETTINGS_CHANGED" }
            // Absent keys keep their current values; turning bootRestore off also clears
            // connectOnBoot, while turning it on leaves connectOnBoot unchanged.
            val next = current.copy(
                mode = body.optString("mode", current.mode),
                bootRestore = if (body.has("bootRestore")) body.getBoolean("bootRestore") else current.bootRestore,
                connectOnBoot = if (body.has("bootRestore") && !body.getBoolean("bootRestore")) false else current.connectOnBoot,
                connectOnOpen = if (body.has("connectOnOpen")) body.getBoolean("connectOnOpen") else current.connectOnOpen,
                localDirect = if (body.has("localDirect")) body.getBoolean("localDirect") else current.localDirect,
            ).checked()
            next.save(c)
            state().put("result", "SETTINGS_SAVED_NEXT_CONNECTION")
        }
    }

    private fun connect(): JSONObject = synchronized(lock) {
        require(VpnService.prepare(c) == null) { "HU_VPN_PERMISSION" }
        require(!TunnelService.stopping) { "HU_STOPPING" }
        val manual = ManualConnection(c)
        // A manual start happens only when every tunnel flag is idle and no ticket is outstanding;
        // otherwise the call only reports state.
        if (!TunnelService.active && !TunnelService.pending && !TunnelService.wanted && manual.ticket == 0L) {
            val ticket = manual.begin()
            try {
                check(manual.authorize(ticket))
                c.startForegroundService(Intent(c, TunnelService::class.java)
                    .setAction("MANUAL_CONNECT")
                    .putExtra("request", ticket))
            } catch (e: Exception) {
                // Clearing the ticket on failure keeps a later connect from being blocked by a
                // stale ticket.
                manual.clear(ticket); throw e
            }
        }
        state().put("result", "CONNECT_REQUESTED")
    }

    private fun disconnect(): JSONObject = synchronized(lock) {
        ManualConnection(c).let { it.clear(it.ticket) }
        if (TunnelService.active || TunnelService.pending || TunnelService.wanted) TunnelService.stopFromActivity(c)
        state().put("result", "DISCONNECT_REQUESTED")
    }

    /** Public closed ABI. Request size and keys are checked before any work is done. */
    fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // arg must be null and extras may hold only the request key; the body is capped at 4096
        // characters and defaults to an empty object.
        require(arg == null && (extras == null || extras.keySet() == setOf("request")))
        val json = extras?.getString("request") ?: "{}"
        require(json.length <= 4096)
        val body = JSONObject(json)
        HuControlPolicy.check(method, body.keys().asSequence().associateWith(body::get))
        // HU_STATE takes the lock here; the other handlers take it themselves, and refresh takes
        // it only around its write.
        val result = when (method) {
            "HU_STATE" -> synchronized(lock) { state() }
            "HU_SERVERS" -> refresh()
            "HU_SELECT" -> select(body)
            "HU_SETTINGS" -> save(body)
            "HU_CONNECT" -> connect()
            "HU_DISCONNECT" -> disconnect()
            else -> throw IllegalStateException("HU_METHOD")
        }
        return Bundle().apply { putString("result", result.toString()) }
    }

    companion object {
        /**
         * Held in the companion, so all HuControl instances in the process share one lock.
         */
        private val lock = Any()
    }
}
