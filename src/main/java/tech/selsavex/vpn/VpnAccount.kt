/*
 * Talks to the account service over HTTP and keeps tokens in SecureStore. The identity is the
 * constructor credentials, else a saved account, else a guest. request builds the URL through
 * endpoint, adds the bearer token and reads a capped JSON reply. start and poll carry a
 * device-code login whose token the caller passes to save. Authenticated calls throw
 * login_required until an account or guest exists.
 */
package tech.selsavex.vpn

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import org.json.JSONObject

internal class VpnAccount(
    private val context: Context,
    private val credentials: JSONObject? = null,
) {
    /**
     * A new SecureStore is built on every access.
     */
    private val store get() = SecureStore(context)

    /**
     * Any read or parse failure yields null instead of throwing.
     */
    fun saved() = runCatching { store.account()?.let(::JSONObject) }.getOrNull()

    /**
     * A stored record that does not pass isGuest also yields null.
     */
    fun guest() = runCatching {
        store.guest()?.let(::JSONObject)?.takeIf(::isGuest)
    }.getOrNull()

    fun effective() = credentials ?: saved() ?: guest()

    fun startGuest(): JSONObject {
        // An existing account or guest is returned with no network call.
        saved()?.let { return it }
        guest()?.let { return it }
        // The request is unauthenticated, so endpoint adds no prefix and the URL ends in
        // guest/start.
        val (status, value) = request("guest/start", JSONObject()
            .put("installation_secret", store.guestInstallationSecret())
            .put("name", Build.MODEL)
            .put("platform", "android"), guestPath = true)
        if (status != 200) error("guest_unavailable")
        // Nothing is stored unless the reply is a guest token limited to 1,000,000 bps that
        // carries a device_id.
        if (!isGuest(value) || value.optInt("speed_limit_bps") != 1_000_000 || !value.has("device_id")) {
            throw IllegalArgumentException("invalid_guest_token")
        }
        store.saveGuest(value.toString())
        return saved() ?: value
    }

    fun save(value: JSONObject) {
        // The token must be axmv_ plus exactly 43 allowed characters, 48 in all.
        require(Regex("axmv_[A-Za-z0-9_-]{43}").matches(value.getString("access_token"))) {
            "invalid_account_token"
        }
        store.saveAccount(value.toString())
    }

    private fun request(
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = false,
        guestPath: Boolean = false,
    ): Pair<Int, JSONObject> {
        // Identity is resolved only for authenticated requests, and its absence throws before any
        // connection opens.
        val identity = if (authenticated) effective() ?: error("login_required") else null
        val url = URL(endpoint(path, identity, authenticated, guestPath))
        val connection = TunnelService.controlConnection(url)
        try {
            // A 3xx comes back as a status and is not followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            if (authenticated) {
                connection.setRequestProperty("Authorization", "Bearer ${identity!!.getString("access_token")}")
            }
            // A body switches the request to POST, otherwise the default GET is kept.
            body?.let {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream so their JSON error still parses. A null
            // stream throws account_response_empty.
            val bytes = (if (status in 200 until 300) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    // Reads the response, refusing anything above 64 KiB.
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    while (true) {
                        val read = stream.read(chunk)
                        if (read < 0) break
                        // The size is checked before writing: with 63 KiB buffered, a 4096-byte
                        // read makes 68608 > 65536 and throws.
                        if (buffer.size() + read > 64 * 1024) error("account_response_too_large")
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toByteArray()
                }
                ?: error("account_response_empty")
            return status to JSONObject(String(bytes))
        } finally {
            // Runs on every path, including the size and empty-stream errors.
            connection.disconnect()
        }
    }

    fun start() = request("login/start", JSONObject()
        .put("name", Build.MODEL)
        .put("platform", "android"))
        .let { (status, value) ->
            if (status != 200) error("account_login_unavailable")
            // The link must be https on the expected host, on port 443 or no port, with the exact
            // path and no user info.
            URI(value.getString("verification_uri_complete")).let {
                check(it.scheme == "https" && it.host == "cabinet.vpn-service.example" &&
                    it.port in listOf(-1, 443) && it.path == "/vpn-login.html" &&
                    it.userInfo == null) { "account_login_url_invalid" }
            }
            value
        }

    fun poll(deviceCode: String): JSONObject? {
        val (status, value) = request("login/token", JSONObject().put("device_code", deviceCode))
        return when (status) {
            // Both statuses mean keep polling and are returned as null.
            202, 429 -> null
            // The token is validated but not stored here.
            200 -> value.also {
                require(Regex("axmv_[A-Za-z0-9_-]{43}").matches(it.getString("access_token"))) {
                    "invalid_account_token"
                }
            }
            else -> error("account_login_denied")
        }
    }

    fun connect() = JSONObject().also {
        // Only non-guest identities send manual=true.
        if (!isGuest(effective())) it.put("manual", true)
    }.let { call("connect", it) }

    fun heartbeat(generation: Long) = call("heartbeat", JSONObject()
        .put("generation", generation).put("transports", true).put("dns", true))

    fun disconnect(generation: Long) {
        call("disconnect", JSONObject().put("generation", generation))
    }

    /**
     * Guests request the plain list. Any routing object in the reply is persisted through
     * RouteCatalog.
     */
    fun servers() = call(if (isGuest(effective())) "servers" else "servers?manual=1&catalog=1&routing=1", null).also {
        it.optJSONObject("routing")?.let { routing -> RouteCatalog.save(context, routing) }
    }

    /**
     * Uses request directly, so its fallback error code is account_session_unavailable.
     */
    fun me() = request("me", authenticated = true).let { (status, value) ->
        if (status != 200) throw AccountError(value.optString("error", "account_session_unavailable"), status)
        value
    }

    /**
     * Every call is authenticated, and a non-200 status becomes AccountError with the server's
     * error string.
     */
    private fun call(path: String, body: JSONObject?) =
        request(path, body, authenticated = true).let { (status, value) ->
            if (status != 200) throw AccountError(value.optString("error", "account_unavailable"), status)
            value
        }

    companion object {
        private const val ORIGIN = "https://vpn-service.example"

        /**
         * Null, a false guest flag or a token that is not axmg_ plus 43 characters all give false.
         */
        internal fun isGuest(value: JSONObject?) = value?.optBoolean("guest") == true &&
            Regex("axmg_[A-Za-z0-9_-]{43}").matches(value.optString("access_token"))

        internal fun endpoint(
            path: String,
            identity: JSONObject?,
            authenticated: Boolean,
            guestPath: Boolean = false,
        ): String {
            // An authenticated guest calling "heartbeat" hits /project/vpn/guest/heartbeat.
            val guest = guestPath || isGuest(identity)
            return "$ORIGIN/project/vpn/" + if (authenticated && guest) "guest/$path" else path
        }
    }
}
