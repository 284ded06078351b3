// Stand-in for the account, sign-in, telemetry and update servers behind
// https://vpn-service.example/project/vpn/…, https://cabinet.vpn-service.example and
// https://vpn-updates.example/vpn/updates/…, and for the health-check and speed-test endpoints
// https://cp.cloudflare.com/generate_204 and https://speed.cloudflare.com/__down: a local HTTP
// server (reached through StandIns' URL handler, which names the original host in a header).
// Tokens, device codes, sessions and generations are made and checked here; the server list,
// routing catalog and update files are read from stubs/host/data.
package tech.selsavex.vpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    const val HOST_HEADER = "X-Standin-Host"
    const val LEASE_SECONDS = 60
    const val CODE_SECONDS = 600
    /** The most one speed-test download sends. */
    const val MAX_DOWNLOAD = 100L shl 20
    /** The pause after each 64 KiB of a speed-test download, so it runs at a link's bounded rate. */
    private const val CHUNK_PAUSE_MS = 5L
    val DATA = File("stubs/host/data")
    private const val LOGIN_PAGE = "https://cabinet.vpn-service.example/vpn-login.html"

    private class Identity(val token: String, val guest: Boolean, val deviceId: String, val name: String) {
        var generation = 0L
        var leaseUntil = 0L
        var open = false
    }

    private class DeviceCode(val userCode: String, val name: String, val expires: Long) {
        var approved = false
    }

    private class Reply(val status: Int, val body: JSONObject)

    private val random = SecureRandom()
    private val identities = ConcurrentHashMap<String, Identity>()
    private val codes = ConcurrentHashMap<String, DeviceCode>()
    private val guestDevices = ConcurrentHashMap<String, String>()
    private val generations = AtomicLong(System.currentTimeMillis() / 1000)
    private val tokenShape = Regex("(axmv|axmg)_[A-Za-z0-9_-]{43}")

    /** Starts the server on a free loopback port and returns the port. */
    fun start(): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in server").apply { isDaemon = true } }
        // The dispatcher thread inherits daemon status from the thread that starts it, so the
        // server never keeps a finished run alive.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        return server.address.port
    }

    private fun token(prefix: String) =
        prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun error(status: Int, code: String) = Reply(status, JSONObject().put("error", code))

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst(HOST_HEADER).orEmpty()
        val path = exchange.requestURI.rawPath
        when {
            host == "vpn-updates.example" && path.startsWith("/vpn/updates/") -> file(exchange, path.removePrefix("/vpn/updates/"))
            host == "cabinet.vpn-service.example" && path == "/vpn-login.html" -> page(exchange)
            host == "cp.cloudflare.com" && path == "/generate_204" -> send(exchange, 204, ByteArray(0), "text/plain")
            host == "speed.cloudflare.com" && path == "/__down" -> download(exchange)
            host == "vpn-service.example" && path.startsWith("/project/vpn/") -> {
                val reply = runCatching { api(exchange, path.removePrefix("/project/vpn/")) }
                    .getOrElse { error(400, "invalid_request") }
                send(exchange, reply.status, reply.body.toString().toByteArray(), "application/json")
            }
            else -> send(exchange, 404, "not found".toByteArray(), "text/plain")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun file(exchange: HttpExchange, relative: String) {
        val root = File(DATA, "updates").canonicalFile
        val target = File(root, relative).canonicalFile
        if (exchange.requestMethod != "GET" || !target.path.startsWith(root.path + File.separator) || !target.isFile) {
            send(exchange, 404, "not found".toByteArray(), "text/plain")
        } else {
            send(exchange, 200, target.readBytes(), if (target.name.endsWith(".json")) "application/json" else "application/octet-stream")
        }
    }

    private fun download(exchange: HttpExchange) {
        val size = query(exchange)["bytes"]?.toLongOrNull()?.takeIf { it in 1..MAX_DOWNLOAD }
            ?: return send(exchange, 400, "bytes: 1..$MAX_DOWNLOAD".toByteArray(), "text/plain")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, size)
        val chunk = ByteArray(64 * 1024)
        exchange.responseBody.use { body ->
            var left = size
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                body.write(chunk, 0, n)
                body.flush()
                left -= n
                // Unlike Cloudflare's endpoint, which does not pause between chunks, this one caps
                // the rate: a 1 MiB request is 16 chunks with a pause after each of the first 15,
                // so at least 75 ms, which is no more than about 12.5 MiB/s.
                if (left > 0) Thread.sleep(CHUNK_PAUSE_MS)
            }
        }
    }

    // The real page signs the user in first; opening it here counts as that sign-in and approval.
    private fun page(exchange: HttpExchange) {
        val code = query(exchange)["code"]
        val entry = codes.values.firstOrNull { it.userCode == code && System.currentTimeMillis() < it.expires }
        entry?.approved = true
        val text = if (entry != null) "Устройство подключено" else "Код не найден или истёк"
        send(exchange, if (entry != null) 200 else 404, "<!doctype html><html><body><p>$text</p></body></html>".toByteArray(),
            "text/html; charset=utf-8")
    }

    private fun api(exchange: HttpExchange, path: String): Reply {
        val post = exchange.requestMethod == "POST"
        val body = if (post) JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
        if (path in setOf("login/start", "login/token", "guest/start", "telemetry") && !post) return error(405, "method_not_allowed")
        when (path) {
            "login/start" -> return loginStart(body)
            "login/token" -> return loginToken(body)
            "guest/start" -> return guestStart(body)
            "telemetry" -> {
                val events = body.getJSONArray("events")
                return Reply(200, JSONObject().put("accepted", events.length()))
            }
        }
        val guestPath = path.startsWith("guest/")
        val action = path.removePrefix("guest/")
        if (action !in setOf("connect", "heartbeat", "disconnect", "servers", "me")) return error(404, "not_found")
        if (post != (action in setOf("connect", "heartbeat", "disconnect"))) return error(405, "method_not_allowed")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || !tokenShape.matches(token)) return error(401, "invalid_token")
        val identity = identities[token]
        if (identity == null || identity.guest != guestPath) return error(403, "access_denied")
        return synchronized(identity) {
            when (action) {
                "connect" -> connect(identity)
                "heartbeat" -> heartbeat(identity, body.optLong("generation", -1))
                "disconnect" -> disconnect(identity, body.optLong("generation", -1))
                "servers" -> servers(identity, query(exchange))
                else -> Reply(200, describe(identity).put("connected", live(identity)))
            }
        }
    }

    private fun loginStart(body: JSONObject): Reply {
        val deviceCode = token("")
        val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("").chunked(4).joinToString("-")
        codes[deviceCode] = DeviceCode(userCode, body.optString("name", "Android"), System.currentTimeMillis() + CODE_SECONDS * 1000L)
        return Reply(200, JSONObject().put("device_code", deviceCode).put("user_code", userCode)
            .put("verification_uri", LOGIN_PAGE).put("verification_uri_complete", "$LOGIN_PAGE?code=$userCode")
            .put("interval", 1).put("expires_in", CODE_SECONDS))
    }

    private fun loginToken(body: JSONObject): Reply {
        val deviceCode = body.getString("device_code")
        val entry = codes[deviceCode] ?: return error(400, "invalid_grant")
        if (System.currentTimeMillis() >= entry.expires) {
            codes.remove(deviceCode)
            return error(400, "expired_token")
        }
        if (!entry.approved) return Reply(202, JSONObject().put("error", "authorization_pending"))
        // A code gives one token; polling it again afterwards is refused.
        if (codes.remove(deviceCode) == null) return error(400, "invalid_grant")
        val identity = Identity(token("axmv_"), false, token("dev_").take(20), entry.name)
        identities[identity.token] = identity
        return Reply(200, describe(identity).put("access_token", identity.token).put("token_type", "Bearer"))
    }

    private fun guestStart(body: JSONObject): Reply {
        val secret = body.optString("installation_secret")
        if (secret.isBlank()) return error(400, "invalid_request")
        // One installation keeps its device id across guest tokens.
        val deviceId = guestDevices.computeIfAbsent(secret) { token("dev_").take(20) }
        val identity = Identity(token("axmg_"), true, deviceId, body.optString("name", "Android"))
        identities[identity.token] = identity
        return Reply(200, describe(identity).put("access_token", identity.token).put("token_type", "Bearer"))
    }

    private fun describe(identity: Identity) = JSONObject().put("guest", identity.guest)
        .put("device_id", identity.deviceId).put("name", identity.name)
        .also { if (identity.guest) it.put("speed_limit_bps", 1_000_000) }

    private fun live(identity: Identity) = identity.open && System.currentTimeMillis() < identity.leaseUntil

    private fun lease(identity: Identity, reply: JSONObject = JSONObject()): Reply {
        identity.leaseUntil = System.currentTimeMillis() + LEASE_SECONDS * 1000L
        return Reply(200, reply.put("generation", identity.generation).put("lease_seconds", LEASE_SECONDS))
    }

    // One session per token. A connect while an earlier session is still live (its process was
    // killed before it could disconnect) revokes that session and is asked to come again.
    private fun connect(identity: Identity): Reply {
        if (live(identity)) {
            identity.open = false
            return error(409, "revocation_pending")
        }
        identity.generation = generations.incrementAndGet()
        identity.open = true
        return lease(identity, describe(identity))
    }

    private fun heartbeat(identity: Identity, generation: Long): Reply = when {
        !live(identity) -> error(409, "session_expired")
        generation != identity.generation -> error(409, "generation_mismatch")
        else -> lease(identity)
    }

    private fun disconnect(identity: Identity, generation: Long): Reply = when {
        !live(identity) -> error(409, "session_expired")
        generation != identity.generation -> error(409, "generation_mismatch")
        else -> {
            identity.open = false
            Reply(200, JSONObject().put("disconnected", true).put("generation", generation))
        }
    }

    // Manual servers are listed only for accounts that ask for them; the catalog when asked.
    private fun servers(identity: Identity, query: Map<String, String>): Reply {
        val all = JSONObject(File(DATA, "servers.json").readText()).getJSONArray("servers")
        val servers = JSONArray()
        for (i in 0 until all.length()) {
            val node = all.getJSONObject(i)
            if (!node.optBoolean("manual") || (!identity.guest && query["manual"] == "1")) servers.put(node)
        }
        val reply = JSONObject().put("servers", servers)
        if (query["routing"] == "1") reply.put("routing", JSONObject(File(DATA, "route-catalog.json").readText()))
        return Reply(200, reply)
    }
}
