/*
 * Turns a share link plus routing settings into a complete core configuration JSON, and talks to
 * the bundled core through a JSON request API. validate checks a link, then outbound turns it into
 * the proxy outbound: hysteria2 links are built locally and vless links go through the core's
 * converter. make then adds routing, DNS servers and inbounds around that outbound. Several steps
 * prepend rules to one list, so the call order in make sets precedence: the health-probe rule
 * comes first, then any CN exit rules, then the DNS rules, then the compiled rules.
 */
package tech.selsavex.vpn

import android.content.Context
import android.net.Uri
import java.util.UUID
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

object CoreConfig {
    val PROTOCOLS = setOf("vless-reality-xhttp")

    // Calls the core API; ids in rejection messages are masked before they surface.
    fun invoke(method: String, payload: JSONObject = JSONObject()): JSONObject {
        // The request carries apiVersion 3, the method name and the payload, and the reply is
        // parsed for success, error and data.
        val response = JSONObject(LibXray.invoke(JSONObject().put("apiVersion", 3).put("method", method).put("payload", payload).toString()))
        // error() throws IllegalStateException, so a core rejection reaches callers as an
        // exception whose message starts with core_rejected.
        if (!response.optBoolean("success")) error("core_rejected: " + Regex("[0-9a-fA-F]{8}-[0-9a-fA-F-]{27,}").replace(response.optString("error"), "[id]"))
        // data may arrive as an object or as JSON text; anything else, including no data at all,
        // gives an empty object.
        return when (val data = response.opt("data")) {
            is JSONObject -> data
            is String -> JSONObject(data)
            else -> JSONObject()
        }
    }

    /**
     * A node with no protocol field counts as vless-reality-xhttp and is therefore supported.
     */
    fun supports(node: JSONObject) = PROTOCOLS.contains(node.optString("protocol", "vless-reality-xhttp"))

    fun validate(link: String): String {
        // Checks run in order and throw IllegalArgumentException. A link without a port has
        // Uri.port of -1, which fails the range check.
        require(link.length <= 8192 && !link.contains('\n') && !link.contains('\r')) { "invalid_link" }
        val u = Uri.parse(link)
        if (u.scheme == "hysteria2") {
            require(u.host?.isNotBlank() == true && u.port in 1..65535) { "invalid_link" }
            // The user info must parse as a UUID, otherwise UUID.fromString throws.
            UUID.fromString(u.userInfo)
            // pinSHA256 must be exactly 64 lowercase hex characters; uppercase fails the match.
            require(!u.getQueryParameter("sni").isNullOrBlank() && u.getQueryParameter("pinSHA256").orEmpty().matches(Regex("[0-9a-f]{64}"))) { "invalid_link" }
            // The display name is the decoded fragment, or the host when there is none, cut to 80
            // characters.
            return Uri.decode(u.fragment ?: u.host!!).take(80)
        }
        require(u.scheme == "vless" && u.host?.isNotBlank() == true && u.port in 1..65535) { "invalid_link" }
        UUID.fromString(u.userInfo)
        val transport = u.getQueryParameter("type")
        // Two vless shapes are accepted: REALITY over xhttp, or REALITY over tcp with the vision
        // flow. For example, type=tcp with no flow fails with unsupported_protocol, not
        // invalid_link.
        val mobile = u.getQueryParameter("security") == "reality" && (transport == "xhttp" || (transport == "tcp" && u.getQueryParameter("flow") == "xtls-rprx-vision"))
        require(mobile) { "unsupported_protocol" }
        require(!u.getQueryParameter("pbk").isNullOrBlank() && !u.getQueryParameter("sni").isNullOrBlank()) { "invalid_link" }
        return Uri.decode(u.fragment ?: u.host!!).take(80)
    }

    fun outbound(link: String): JSONObject {
        val u = Uri.parse(link)
        // The hysteria2 outbound is assembled here from the link: TLS with the link's sni, h3
        // ALPN, a certificate pinned to pinSHA256, and the UUID user info as auth.
        if (u.scheme == "hysteria2") return JSONObject().put("protocol", "hysteria").put("settings", JSONObject().put("version", 2).put("address", u.host).put("port", u.port))
            .put("streamSettings", JSONObject().put("network", "hysteria").put("security", "tls").put("tlsSettings", JSONObject().put("serverName", u.getQueryParameter("sni")).put("alpn", JSONArray().put("h3")).put("pinnedPeerCertSha256", u.getQueryParameter("pinSHA256"))).put("hysteriaSettings", JSONObject().put("version", 2).put("auth", u.userInfo)))
        val outbounds = invoke("convertShareLinksToXrayJson", JSONObject().put("text", link)).getJSONArray("outbounds")
        // A link that expands to several outbounds is rejected, since make tags only one outbound
        // as proxy.
        require(outbounds.length() == 1) { "single_server_required" }
        return outbounds.getJSONObject(0)
    }

    // Resolver advertised by the node; its filtering port is used when ad
    // blocking is enabled and the node offers one, otherwise the plain port.
    fun dnsTarget(context: Context, dns: JSONObject?): Pair<String, Int>? {
        val address = dns?.optString("address").orEmpty()
        if (address.isBlank()) return null
        // Example: with adblock on and filter 5353, the filter port is read. With adblock off or
        // filter 0, plain is read, and a missing plain key gives 0, so the method returns null.
        val port = dns!!.optInt(if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("adblock", false) && dns.optInt("filter") > 0) "filter" else "plain")
        return if (port in 1..65535) address to port else null
    }

    // Builds the DNS server list: per-rule domain groups, catalog groups, and
    // a final fallback server.
    internal fun dnsServers(
        nodeDns: Pair<String, Int>?,
        catalog: JSONObject? = null,
        ipv4Only: Boolean = false,
        settings: RoutingSettings = RoutingSettings(),
    ): JSONArray {
        // Deep-copies objects through a string round trip, so later puts never change the shared
        // fallback; a plain string becomes an object with that address.
        fun copy(value: Any): JSONObject = if (value is JSONObject) JSONObject(value.toString()) else JSONObject().put("address", value)
        // Without a node resolver, the fallback is a DNS-over-HTTPS URL.
        val fallback: Any = if (nodeDns == null) "https://1.1.1.1/dns-query"
            else JSONObject().put("address", nodeDns.first).put("port", nodeDns.second)
        val dns = JSONArray()
        val direct = catalog?.optString("dns_direct").orEmpty()
        // IPv4-only mode adds UseIPv4 only to resolvers used for proxied names and to the final
        // entry.
        val catalogFallback: Any = if (ipv4Only) copy(fallback).put("queryStrategy", "UseIPv4") else fallback
        if (ipv4Only || direct.isNotEmpty()) {
            var group: JSONObject? = null
            var place = ""
            // Consecutive domain rules with the same action share one server entry, and because
            // place starts empty the first rule opens a group. Example: a proxy, b proxy, c
            // direct, d proxy gives three entries holding [a,b], [c] and [d].
            settings.rules.filter { it.kind == "domain" }.forEach {
                if (it.action != place) {
                    val upstream: Any = when {
                        it.action == "proxy" -> catalogFallback
                        // Non-proxy actions use the catalog's direct resolver, or the fallback
                        // when the catalog has none.
                        direct.isEmpty() -> fallback
                        else -> direct
                    }
                    group = copy(upstream).put("domains", JSONArray()).put("skipFallback", true)
                        .also { entry -> if (it.action == "proxy") entry.put("finalQuery", true) }
                    dns.put(group)
                    place = it.action
                }
                group!!.getJSONArray("domains").put(it.value)
            }
        }
        // Catalog groups are added only when there is a direct resolver, which the direct list
        // uses on port 53.
        if (catalog != null && direct.isNotEmpty()) {
            val proxy = RouteCatalog.domains(catalog, "proxy")
            val directDomains = RouteCatalog.domains(catalog, "direct")
            if (proxy.length() > 0) dns.put(copy(catalogFallback).put("domains", proxy).put("skipFallback", true).put("finalQuery", true))
            if (directDomains.length() > 0) dns.put(JSONObject().put("address", direct).put("port", 53).put("domains", directDomains).put("skipFallback", true))
        }
        // The last entry has no domain list, so it answers every other query. Custom mode leaves
        // out the IPv4 restriction here.
        dns.put(if (settings.mode == "custom") fallback else catalogFallback)
        return dns
    }

    fun make(context: Context, link: String, automatic: Boolean, fd: Int, port: Int = 17891, settings: RoutingSettings? = null, dns: JSONObject? = null, ipv4Only: Boolean = false): JSONObject {
        validate(link)
        val proxy = outbound(link).put("tag", "proxy")
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")
        val config = JSONObject(context.assets.open("routing.json").bufferedReader().use { it.readText() })
        // Explicit settings come first, then saved routing_v1, then a default picked by automatic.
        val routingSettings = settings ?: when {
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("routing_v1") -> RoutingSettings.load(context)
            automatic -> RoutingSettings("axm")
            else -> RoutingSettings("vpn")
        }
        val catalog = if (routingSettings.mode == "axm") RouteCatalog.load(context) else null
        val base = RoutingCompiler.make(routingSettings, config, BlockedSites.domains(context), VpnAccount.isGuest(VpnAccount(context).effective()), catalog)
        // Points the core at filesDir for its asset files and passes the tun descriptor as a
        // string.
        val env = JSONObject().put("xray.location.asset", context.filesDir.absolutePath).put("xray.tun.fd", fd.toString())
        val outbounds = JSONArray().put(proxy).put(direct).put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        val nodeDns = dnsTarget(context, dns)
        val dnsServers = dnsServers(nodeDns, catalog, ipv4Only, routingSettings)
        val dnsRules = JSONArray()
        // Queries to the node's resolver travel through the proxy.
        if (nodeDns != null) dnsRules.put(JSONObject().put("type", "field").put("ip", JSONArray().put(nodeDns.first)).put("port", nodeDns.second.toString()).put("outboundTag", "proxy"))
        // The catalog's direct resolver is reached outside the tunnel.
        val directDns = catalog?.optString("dns_direct")?.takeIf { it.isNotEmpty() }
        if (directDns != null) dnsRules.put(JSONObject().put("type", "field").put("ip", JSONArray().put(directDns)).put("port", "53").put("outboundTag", "direct"))
        // DNS rules go before the compiled rules, so resolver traffic is matched first.
        if (dnsRules.length() > 0) {
            val currentRules = base.getJSONArray("rules")
            for (i in 0 until currentRules.length()) dnsRules.put(currentRules.get(i))
            base.put("rules", dnsRules)
        }
        // Runs after the DNS rules are prepended, so the CN exit rules end up ahead of them.
        // withCnExit changes base, outbounds and dnsServers in place.
        CnExit.link(context)?.let { withCnExit(context, it, base, outbounds, dnsServers, routingSettings.appMode == "only") }
        // Called last, so the health-probe rule sits at the very front.
        healthRouting(base)
        // The probe and health-probe socks inbounds listen on port and port + 1, which are 17891
        // and 17892 by default.
        return JSONObject().put("env", env).put("log", JSONObject().put("loglevel", "none"))
            .put("dns", JSONObject().put("servers", dnsServers))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "tun").put("protocol", "tun").put("settings", JSONObject().put("name", "AXMVPN").put("mtu", 1500)).put("sniffing", JSONObject().put("enabled", true).put("routeOnly", true).put("destOverride", JSONArray().put("http").put("tls").put("quic"))))
                .put(JSONObject().put("tag", "probe").put("listen", "127.0.0.1").put("port", port).put("protocol", "socks"))
                .put(JSONObject().put("tag", "health-probe").put("listen", "127.0.0.1").put("port", port + 1).put("protocol", "socks")))
            .put("outbounds", outbounds).put("routing", base)
    }

    // Traffic from the health-probe inbound always goes through the proxy,
    // ahead of every other rule.
    internal fun healthRouting(routing: JSONObject): JSONObject {
        val rules = JSONArray().put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("health-probe")).put("outboundTag", "proxy"))
        // Returns the same routing object it was given, now with the new rule list.
        val current = routing.getJSONArray("rules")
        for (i in 0 until current.length()) rules.put(current.get(i))
        return routing.put("rules", rules)
    }

    // Adds the "cn" outbound, puts its rules and DNS server in front of the
    // existing ones.
    internal fun withCnExit(context: Context, link: String, routing: JSONObject, outbounds: JSONArray, dnsServers: JSONArray, onlySelected: Boolean) {
        // Throws on an invalid CN link before anything is changed, so a failed call leaves routing
        // and DNS as they were.
        validate(link)
        outbounds.put(outbound(link).put("tag", "cn"))
        val rules = routing.getJSONArray("rules")
        val next = JSONArray()
        for (rule in CnExit.rules(context)) next.put(rule)
        for (i in 0 until rules.length()) next.put(rules.get(i))
        // In only-selected mode, anything not matched above goes direct.
        if (onlySelected) next.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"))
        routing.put("rules", next)
        // The CN resolver goes first, ahead of every existing server.
        val dns = JSONArray().put(CnExit.dnsServer(context))
        for (i in 0 until dnsServers.length()) dns.put(dnsServers.get(i))
        // dnsServers is emptied and refilled in place, because the caller already holds this array
        // and puts it into the config.
        while (dnsServers.length() > 0) dnsServers.remove(0)
        for (i in 0 until dns.length()) dnsServers.put(dns.get(i))
    }
}
