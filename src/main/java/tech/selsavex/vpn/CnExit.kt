/*
 * Keeps a timed switch that sends a domain list and two fixed resolvers through a separate
 * outbound tagged cn, built from a stored link. apply() checks a request, saves the link through
 * SecureStore, and writes an expiry time and extra domains to private preferences. The other
 * methods read these back as status text or turn them into routing and DNS entries.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object CnExit {
    const val MIN_MINUTES = 5
    const val MAX_MINUTES = 360

    val DOMAINS = listOf(
        "zeekrlife.com", "zeekr.com", "zeekr.com.cn", "zeekrlife.cn",
        "ecarx.com.cn", "ecarxgroup.com", "geely.com", "geely.cn", "geelyauto.com.cn",
    )
    val RESOLVERS = listOf("223.5.5.5", "119.29.29.29")
    const val SYSTEM_PACKAGE = "ecarx.upgrade"

    private val DOMAIN = Regex(
        "[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?){1,6}",
    )

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("cn_exit", Context.MODE_PRIVATE)

    fun until(c: Context) = prefs(c).getLong("until", 0)

    /**
     * All three conditions must hold, so once the expiry passes the switch turns off without any
     * further write.
     */
    fun active(c: Context, now: Long = System.currentTimeMillis()) =
        RoutingSettings.car(c) && until(c) > now && SecureStore(c).cnLink() != null

    fun link(c: Context) = if (active(c)) SecureStore(c).cnLink() else null

    fun domains(c: Context): List<String> {
        // A missing or unparsable saved list counts as empty, so the built-in domains are always
        // returned.
        val saved = runCatching { JSONArray(prefs(c).getString("domains", "[]")) }.getOrNull() ?: JSONArray()
        return (DOMAINS + List(saved.length()) { saved.getString(it) }).distinct()
    }

    internal fun checkedDomains(list: JSONArray?): List<String> {
        if (list == null) return emptyList()
        require(list.length() <= 32) { "CN_DOMAINS" }
        // Entries are trimmed and lowercased before the pattern check, which allows 2 to 7 labels
        // of 1 to 63 characters each. More than 32 entries fails with the same code.
        return List(list.length()) { list.getString(it).trim().lowercase() }.onEach {
            require(DOMAIN.matches(it)) { "CN_DOMAINS" }
        }
    }

    fun apply(c: Context, request: JSONObject): JSONObject {
        require(RoutingSettings.car(c)) { "CN_NOT_CAR" }
        require(request.keys().asSequence().toSet().all { it in setOf("on", "minutes", "link", "domains") }) { "CN_FORMAT" }
        val store = SecureStore(c)
        // Turning the switch off only clears the expiry; the link and the saved domains stay.
        if (!request.getBoolean("on")) {
            check(prefs(c).edit().putLong("until", 0).commit())
            return JSONObject().put("status", "CN_OFF")
                .put("fingerprint", summary(c))
        }
        val minutes = request.getInt("minutes")
        require(minutes in MIN_MINUTES..MAX_MINUTES) { "CN_MINUTES" }
        // A request without domains stores an empty list, which drops any earlier extra domains.
        val names = checkedDomains(request.optJSONArray("domains"))
        if (request.has("link")) {
            val link = request.getString("link")
            CoreConfig.validate(link)
            store.saveCnLink(link)
        }
        // The link may come from this request or from an earlier one.
        require(store.cnLink() != null) { "CN_NO_LINK" }
        check(prefs(c).edit()
            .putLong("until", System.currentTimeMillis() + minutes * 60_000L)
            .putString("domains", JSONArray(names).toString()).commit())
        return JSONObject().put("status", "CN_ON")
            .put("fingerprint", summary(c))
    }

    fun status(c: Context): JSONObject {
        // Whole minutes are rounded down, so 90 seconds left reports 1.
        val remaining = (until(c) - System.currentTimeMillis()).coerceAtLeast(0) / 60_000
        val raw = SecureStore(c).cnLink()
        // First 12 hex chars of the link's SHA-256
        val fingerprint = raw?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
                .joinToString("") { b -> "%02x".format(b) }.take(12)
        }
        return JSONObject()
            .put("active", active(c))
            .put("minutesLeft", remaining)
            .put("hasLink", raw != null)
            .put("linkFingerprint", fingerprint ?: JSONObject.NULL)
            .put("domains", domains(c).size)
    }

    fun summary(c: Context): String {
        val state = status(c)
        val exit = if (state.getBoolean("active")) "on:${state.getLong("minutesLeft")}m" else "off"
        // Without a link the fingerprint is JSONObject.NULL, which reads back as the text null and
        // is turned into nolink, giving for example cn:off:nolink.
        return "cn:$exit:${state.optString("linkFingerprint", "nolink").ifEmpty { "nolink" }.replace("null", "nolink")}"
    }

    /**
     * The first rule sends the domain list to the cn outbound, and the second sends each resolver
     * there as a single-host /32.
     */
    internal fun rules(c: Context): List<JSONObject> = listOf(
        JSONObject().put("type", "field")
            .put("domain", JSONArray(domains(c).map { "domain:$it" }))
            .put("outboundTag", "cn"),
        JSONObject().put("type", "field")
            .put("ip", JSONArray(RESOLVERS.map { "$it/32" }))
            .put("outboundTag", "cn"),
    )

    /**
     * Only the first resolver answers these domains, and fallback is skipped.
     */
    internal fun dnsServer(c: Context) = JSONObject()
        .put("address", RESOLVERS.first())
        .put("domains", JSONArray(domains(c).map { "domain:$it" }))
        .put("skipFallback", true)
}
