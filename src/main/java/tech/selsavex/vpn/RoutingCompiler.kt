/*
 * Turns routing settings, a policy object and an optional catalog into a list of field rules plus
 * a domain strategy. Rules are appended in this order: DNS, fixed provider hosts and a fixed
 * address, then the user's own rules, then either catalog and policy lists or private addresses,
 * depending on the mode.
 */
package tech.selsavex.vpn

import org.json.JSONArray
import org.json.JSONObject

object RoutingCompiler {
    /** Compiles the routing settings, policy and catalog into a routing object. */
    fun make(settings: RoutingSettings, policy: JSONObject, blocked: JSONArray? = null, guest: Boolean = false, catalog: JSONObject? = null): JSONObject {
        val routing = settings.checked()
        val rules = JSONArray()
        // Port 53 traffic is tagged dns-out ahead of every other rule.
        rules.put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
        // Guest sessions send this host through proxy; others go direct.
        rule(rules, "domain", JSONArray().put("full:cabinet.vpn-service.example"), if (guest) "proxy" else "direct")
        rule(rules, "domain", JSONArray().put("full:vpn-service.example"), "direct")
        rules.put(JSONObject().put("type", "field").put("ip", JSONArray().put("1.1.1.1/32")).put("port", "443").put("outboundTag", "direct"))
        // Each user rule becomes its own single-value rule, placed before every catalog and policy
        // list.
        routing.rules.forEach { rule(rules, it.kind, JSONArray().put(it.value), it.action) }
        // In axm mode proxy lists come before direct lists; policy must hold all four arrays, or
        // getJSONArray throws.
        if (routing.mode == "axm") {
            catalog?.let {
                rule(rules, "domain", RouteCatalog.domains(it, "proxy"), "proxy")
                rule(rules, "ip", RouteCatalog.domains(it, "proxy_ip"), "proxy")
            }
            if (blocked != null) rule(rules, "domain", blocked, "proxy")
            rule(rules, "domain", policy.getJSONArray("ProxySites"), "proxy")
            rule(rules, "ip", policy.getJSONArray("ProxyIp"), "proxy")
            catalog?.let {
                rule(rules, "domain", RouteCatalog.domains(it, "direct"), "direct")
                rule(rules, "ip", RouteCatalog.domains(it, "direct_ip"), "direct")
            }
            rule(rules, "domain", policy.getJSONArray("DirectSites"), "direct")
            rule(rules, "ip", policy.getJSONArray("DirectIp"), "direct")
        } else {
            // Modes other than axm only add private addresses as direct.
            rule(rules, "ip", JSONArray().put("geoip:private"), "direct")
        }
        // Custom mode ends with a catch-all sending all TCP and UDP direct.
        if (routing.mode == "custom") rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"))
        // For example, mode custom, or any user rule of kind ip, gives IPOnDemand; otherwise
        // IPIfNonMatch.
        return JSONObject()
            .put("domainStrategy", if (routing.mode == "custom") "IPOnDemand"
                else if (routing.rules.any { it.kind == "ip" }) "IPOnDemand" else "IPIfNonMatch")
            .put("rules", rules)
    }

    /**
     * An empty list adds no rule at all, so an absent catalog list leaves no empty matcher behind.
     */
    private fun rule(rules: JSONArray, kind: String, values: JSONArray, action: String) {
        if (values.length() > 0) rules.put(JSONObject().put("type", "field").put(kind, values).put("outboundTag", action))
    }
}
