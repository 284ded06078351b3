/*
 * Validates a JSON routing catalog, keeps it in the "settings" preferences with a save time, and
 * reads it back, falling back to a bundled asset, so callers get either a fully checked catalog or
 * null. save checks before writing, and load checks again both the cached copy and the asset, so a
 * stored string that no longer passes is skipped. directApps and domains read lists out of
 * whatever load returned.
 */
package tech.selsavex.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RouteCatalog {
    private const val PREF = "route_catalog"
    /**
     * Whole-string pattern: a lowercase geosite or geoip tag of up to 64 characters, or a domain
     * or full hostname of up to 253 characters.
     */
    private val ENTRY = Regex("(geosite|geoip):[a-z0-9!@._-]{1,64}|(domain|full):[a-z0-9.-]{1,253}")
    private val PACKAGE = Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")

    /** Validates every list of a raw catalog and returns a clean copy; throws on any invalid entry. */
    fun checked(raw: JSONObject): JSONObject {
        // Only the keys checked below reach the copy; other keys in raw are dropped, and a missing
        // version becomes 0.
        val clean = JSONObject().put("version", raw.optInt("version", 0))
        checkedList(raw, clean, "proxy") { ENTRY.matches(it) }
        checkedList(raw, clean, "direct") { ENTRY.matches(it) }
        checkedList(raw, clean, "proxy_ip") { ip(it) }
        checkedList(raw, clean, "direct_ip") { ip(it) }
        checkedList(raw, clean, "guard_ip", 64) { cidr(it) }
        checkedList(raw, clean, "direct_apps", 200) { it.length <= 255 && PACKAGE.matches(it) }
        val dns = raw.optString("dns_direct", "")
        if (dns.isNotEmpty()) {
            require(Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""").matches(dns) &&
                dns.split('.').all { it.toInt() in 0..255 }) { "route_catalog_dns" }
            clean.put("dns_direct", dns)
        }
        return clean
    }

    /**
     * A missing list becomes an empty array. Values are trimmed before the checks, and one bad
     * value or an oversized list throws through require and rejects the whole catalog; the cap
     * defaults to 512, while guard_ip allows only 64.
     */
    private fun checkedList(raw: JSONObject, target: JSONObject, key: String, max: Int = 512, valid: (String) -> Boolean) {
        val source = raw.optJSONArray(key) ?: JSONArray()
        require(source.length() <= max) { "route_catalog_too_large" }
        val out = JSONArray()
        for (i in 0 until source.length()) {
            val value = source.getString(i).trim()
            require(value.length <= 255 && valid(value)) { "route_catalog_entry" }
            out.put(value)
        }
        target.put(key, out)
    }

    private fun cidr(value: String) = Regex("""[0-9.]{7,15}/[0-9]{1,2}|[0-9a-fA-F:]{2,39}/[0-9]{1,3}""").matches(value)

    private fun ip(value: String) =
        value.startsWith("geoip:") && ENTRY.matches(value) || cidr(value) ||
            Regex("""[0-9.]{7,15}""").matches(value)

    /**
     * Returns false and writes nothing when checked throws.
     */
    fun save(context: Context, raw: JSONObject): Boolean = runCatching {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString(PREF, checked(raw).toString())
            .putLong("route_catalog_at", System.currentTimeMillis())
            .apply()
    }.isSuccess

    /**
     * If nothing was ever saved, the stored time reads as 0, so the result is the full current
     * epoch time, a very large age.
     */
    fun ageMs(context: Context): Long =
        System.currentTimeMillis() - context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getLong("route_catalog_at", 0)

    fun load(context: Context): JSONObject? {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The return inside runCatching leaves load with the cached catalog; if parsing or
        // checking fails, control falls through to the asset.
        prefs.getString(PREF, null)?.let { cached ->
            runCatching { return checked(JSONObject(cached)) }
        }
        return runCatching {
            context.assets.open("route-catalog.json").bufferedReader().use { checked(JSONObject(it.readText())) }
        }.getOrNull()
    }

    /** Returns the catalog's direct apps that are installed, excluding this app. */
    fun directApps(context: Context, catalog: JSONObject?): List<String> = buildList {
        // A null catalog or missing list gives an empty result; a package whose lookup throws,
        // such as one not installed, is left out.
        val packages = catalog?.optJSONArray("direct_apps") ?: return@buildList
        for (i in 0 until packages.length()) {
            val name = packages.getString(i)
            if (name != context.packageName && runCatching {
                    context.packageManager.getApplicationInfo(name, 0)
                }.isSuccess) add(name)
        }
    }

    fun domains(catalog: JSONObject?, key: String): JSONArray =
        catalog?.optJSONArray(key) ?: JSONArray()
}
