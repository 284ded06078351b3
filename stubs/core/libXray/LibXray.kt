// Stand-in for the Xray core's native library (libXray), which can't run here. It converts
// vless:// share links into outbounds for real, and checks and keeps the config TunnelService
// runs; it moves no packets.
package libXray

import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LibXray {
    /** The config last accepted by runXrayFromJSON (JSON text), or null when stopped. */
    @Volatile
    var running: String? = null
        private set

    @JvmStatic
    fun invoke(request: String): String = try {
        val call = JSONObject(request)
        val payload = call.optJSONObject("payload") ?: JSONObject()
        val data: Any? = when (val method = call.optString("method")) {
            "convertShareLinksToXrayJson" -> convert(payload.getString("text"))
            "runXrayFromJSON" -> run(payload)
            "stopXray" -> { running = null; null }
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
        running = config.toString()
        return null
    }
}
