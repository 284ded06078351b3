// Stand-in for the Xray core's native library (libXray), which can't run here. It converts
// vless:// share links into outbounds for real, and checks and keeps the config TunnelService
// runs. While a config runs, each of its socks inbounds listens as a plain SOCKS5 proxy (no auth,
// CONNECT) that relays bytes to the address asked for; it moves no TUN packets.
package libXray

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object LibXray {
    /** The config last accepted by runXrayFromJSON (JSON text), or null when stopped. */
    @Volatile
    var running: String? = null
        private set

    /** The running config's listening inbounds and the connections they relay; closed on stop. */
    private val open = HashSet<Closeable>()

    /** The threads waiting in accept() on the running config's listeners. */
    private val acceptors = HashSet<Thread>()

    @JvmStatic
    fun invoke(request: String): String = try {
        val call = JSONObject(request)
        val payload = call.optJSONObject("payload") ?: JSONObject()
        val data: Any? = when (val method = call.optString("method")) {
            "convertShareLinksToXrayJson" -> convert(payload.getString("text"))
            "runXrayFromJSON" -> run(payload)
            "stopXray" -> { close(); null }
            else -> throw IllegalArgumentException("unknown method: $method")
        }
        JSONObject().put("success", true).also { if (data != null) it.put("data", data) }.toString()
    } catch (e: Exception) {
        JSONObject().put("success", false).put("error", e.message ?: e.toString()).toString()
    }

    private fun convert(text: String): JSONObject {
        val outbounds = JSONArray()
        text.split(' ', '\n', '\r', '\t').filter { it.isNotBlank() }.forEach { outbounds.put(vless(it.trim())) }
        require(outbounds.length() > 0) { "no share link" }
        return JSONObject().put("outbounds", outbounds)
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    // vless://<uuid>@<host>:<port>?<query>#<name>
    private fun vless(link: String): JSONObject {
        // Only vless links are converted here. The real libXray conversion also accepts other
        // share link schemes, such as vmess, trojan and ss.
        require(link.startsWith("vless://", ignoreCase = true)) { "unsupported link: ${link.substringBefore("://")}" }
        val body = link.substring(8).substringBefore('#')
        val at = body.lastIndexOf('@', body.indexOf('?').let { if (it < 0) body.length else it })
        require(at > 0) { "vless link without user id" }
        val id = decode(body.substring(0, at))
        UUID.fromString(id)
        val authority = body.substring(at + 1).substringBefore('?').substringBefore('/')
        val host = if (authority.startsWith("[")) authority.substringBefore(']').substring(1) else authority.substringBeforeLast(':')
        val port = authority.substringAfterLast(':').toIntOrNull()
        require(host.isNotBlank() && port != null && port in 1..65535) { "invalid address: $authority" }
        val query = body.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val user = JSONObject().put("id", id).put("encryption", query["encryption"] ?: "none").put("level", 0)
        query["flow"]?.takeIf { it.isNotEmpty() }?.let { user.put("flow", it) }
        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", query["sni"].orEmpty()).put("publicKey", query["pbk"].orEmpty())
                .put("shortId", query["sid"].orEmpty()).put("fingerprint", query["fp"].orEmpty())
                .put("spiderX", query["spx"].orEmpty()))
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", query["sni"].orEmpty())
                .put("fingerprint", query["fp"].orEmpty()))
        }
        if (network == "xhttp") stream.put("xhttpSettings", JSONObject().put("path", query["path"].orEmpty())
            .put("host", query["host"].orEmpty()).put("mode", query["mode"] ?: "auto"))
        return JSONObject().put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", host).put("port", port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream)
    }

    private fun run(payload: JSONObject): Any? {
        val config = when (val value = payload.opt("config")) {
            is JSONObject -> value
            is String -> JSONObject(value)
            else -> throw IllegalArgumentException("config missing")
        }
        val fd = config.optJSONObject("env")?.optString("xray.tun.fd")?.toIntOrNull()
        require(fd != null && fd >= 0) { "env xray.tun.fd missing" }
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        require((0 until inbounds.length()).any { inbounds.optJSONObject(it)?.optString("protocol") == "tun" }) { "tun inbound missing" }
        val outbounds = config.optJSONArray("outbounds") ?: JSONArray()
        require((0 until outbounds.length()).any {
            outbounds.optJSONObject(it)?.let { o -> o.optString("tag") == "proxy" && o.optString("protocol").isNotEmpty() } == true
        }) { "proxy outbound missing" }
        close()
        try {
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                // Only socks inbounds are opened. Xray would also listen on the other listening
                // inbounds of a config, such as http or dokodemo-door, which stay closed here.
                if (inbound.optString("protocol") == "socks") socks(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port"))
            }
        } catch (e: IOException) {
            close()
            throw e
        }
        running = config.toString()
        return null
    }

    /** Stops the running config; returns once its listeners have let go of their ports. */
    private fun close() {
        val waiting = synchronized(open) {
            running = null
            open.forEach { runCatching { it.close() } }
            open.clear()
            acceptors.toList().also { acceptors.clear() }
        }
        // A closed listener frees its port only when the thread blocked in accept() wakes.
        waiting.forEach { it.join() }
    }

    /** Keeps [item] to be closed on stop, or closes it at once when the config already stopped. */
    private fun track(item: Closeable, listener: ServerSocket): Boolean = synchronized(open) {
        if (listener in open) open += item else item.close()
        listener in open
    }

    private fun untrack(item: Closeable) = synchronized(open) { open -= item }

    private fun socks(listen: String, port: Int) {
        val listener = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(listen, port)) }
        synchronized(open) {
            open += listener
            acceptors += thread(isDaemon = true, name = "core socks $port") {
                while (true) {
                    val client = try { listener.accept() } catch (_: IOException) { break }
                    if (track(client, listener)) thread(isDaemon = true, name = "core socks $port relay") {
                        try { client.use { relay(it, listener) } } catch (_: Exception) {} finally { untrack(client) }
                    }
                }
            }
        }
    }

    // RFC 1928: greeting, then one request; replies name no bound address (0.0.0.0:0).
    private fun relay(client: Socket, listener: ServerSocket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        fun reply(code: Int) = output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        require(input.readUnsignedByte() == 5) { "not socks5" }
        val methods = ByteArray(input.readUnsignedByte()).also(input::readFully)
        if (0.toByte() !in methods) return output.write(byteArrayOf(5, 0xFF.toByte()))
        output.write(byteArrayOf(5, 0))
        require(input.readUnsignedByte() == 5) { "not socks5" }
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.US_ASCII)
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            else -> return reply(8)
        }
        val port = input.readUnsignedShort()
        if (command != 1) return reply(7)
        val target = try { Socket(host, port) } catch (_: IOException) { return reply(4) }
        if (!track(target, listener)) return
        target.use {
            reply(0)
            thread(isDaemon = true, name = "core socks upload") {
                runCatching { input.copyTo(target.getOutputStream()) }
                runCatching { target.shutdownOutput() }
            }
            try { target.getInputStream().copyTo(output) } finally { untrack(target) }
        }
    }
}
