/*
 * Probes a check endpoint over a chosen network with a bearer token. On a valid answer it builds a
 * VLESS outbound that uses TLS and xhttp to the same host, with the returned peer id as the user.
 */
package tech.selsavex.vpn

import android.net.Network
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Builds the Russian-exit outbound after probing the exit over a given network. */
object RussianWebExit {
    private const val HOST = "exit.example"
    private const val PATH = "/project/vpn/ru-exit"
    /**
     * A token of any other shape is refused before any connection is opened.
     */
    private val accountToken = Regex("axm[vg]_[A-Za-z0-9_-]{43}")
    private val peerId = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", RegexOption.IGNORE_CASE,
    )

    /**
     * Returns an outbound only when the check endpoint answers 204 with a valid,
     * non-nil peer id on the given network; anything else yields null.
     */
    fun probe(network: Network?, token: String?): JSONObject? {
        // A null network or a token that does not match returns null immediately.
        if (network == null || token?.matches(accountToken) != true) return null
        return try {
            (network.openConnection(URL("https://$HOST/project/vpn/ru-exit-check")) as HttpURLConnection).run {
                try {
                    // With redirects off, a 3xx answer is seen as its own code and yields null.
                    // Caching is off, and the timeouts bound the probe to about two seconds.
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = 1_100
                    readTimeout = 800
                    setRequestProperty("Authorization", "Bearer $token")
                    // The peer header is read only on a 204 answer and must have the full UUID
                    // pattern; any other code or format gives null.
                    val candidate = if (responseCode == 204) getHeaderField("X-AXM-RU-Peer")
                        ?.takeIf(peerId::matches)?.let(UUID::fromString) else null
                    // The all-zero UUID is rejected even though it parses.
                    candidate?.takeIf { it.mostSignificantBits != 0L || it.leastSignificantBits != 0L }
                        ?.let { outbound(it, token) }
                } finally { disconnect() }
            }
        } catch (_: Exception) { null }
    }

    /**
     * The same token that passed the probe is sent as the Authorization header on the xhttp path,
     * with packet-up mode and ALPN h2 then http/1.1.
     */
    private fun outbound(peer: UUID, token: String) = JSONObject()
        .put("tag", "ru-it15").put("protocol", "vless")
        .put("settings", JSONObject().put("vnext", JSONArray().put(
            JSONObject().put("address", HOST).put("port", 443)
                .put("users", JSONArray().put(JSONObject().put("id", peer.toString()).put("encryption", "none"))),
        )))
        .put("streamSettings", JSONObject().put("network", "xhttp").put("security", "tls")
            .put("tlsSettings", JSONObject().put("serverName", HOST).put("alpn", JSONArray().put("h2").put("http/1.1")))
            .put("xhttpSettings", JSONObject().put("path", PATH).put("mode", "packet-up")
                .put("headers", JSONObject().put("Authorization", "Bearer $token"))))
}
