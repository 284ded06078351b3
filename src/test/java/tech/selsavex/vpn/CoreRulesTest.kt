/*
 * Checks CoreConfig under Robolectric: which links validate and with which error, which DNS port a
 * node gives, how DNS servers are grouped from routing rules and a catalog, the order of generated
 * routing rules with and without the CN exit, how core errors hide ids, and how Transports.expand
 * orders transports. The helper rules flattens the routing rules into "first value>outboundTag"
 * strings, so that a whole rule order can be compared as one list.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.selsavex.vpn.host.StandIns

/** Links, DNS servers, core config, core errors, transports. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val id = "f121faa5-0607-4c57-93b6-b52049e19ab5"
    /**
     * The fragment "AXM%20NL" is the display name that validate returns.
     */
    private val xhttp = "vless://$id@h.example:443?security=reality&pbk=K&sni=s.example&type=xhttp#AXM%20NL"
    private val vision = "vless://$id@h.example:8443?security=reality&pbk=K&sni=s.example&type=tcp&flow=xtls-rprx-vision"
    /**
     * A pin of 64 lowercase hex characters; its uppercase form is refused below.
     */
    private val pin = "0a".repeat(32)

    @Before fun setUp() = StandIns.install()

    private fun rules(config: JSONObject) = config.getJSONObject("routing").getJSONArray("rules").let { rules ->
        List(rules.length()) { i ->
            val r = rules.getJSONObject(i)
            // A rule's first value comes from domain, then ip, then inboundTag, and only when none
            // of these exist from port, then network.
            val first = (r.optJSONArray("domain") ?: r.optJSONArray("ip") ?: r.optJSONArray("inboundTag"))?.getString(0)
                ?: r.optString("port", r.optString("network"))
            "$first>${r.getString("outboundTag")}"
        }
    }

    @Test fun linksAreValidated() {
        assertEquals("AXM NL", CoreConfig.validate(xhttp))
        // Without a fragment, validate returns the host instead.
        assertEquals("h.example", CoreConfig.validate(vision))
        assertEquals("hy", CoreConfig.validate("hysteria2://$id@h.example:443?sni=s&pinSHA256=$pin#hy"))
        // Each link is refused with the given message: reality changed to tls, vision without a
        // flow, a missing pbk, a missing port, two links at once, more than 8192 extra characters,
        // and an uppercase pin.
        listOf(
            xhttp.replace("reality", "tls") to "unsupported_protocol",
            vision.replace("&flow=xtls-rprx-vision", "") to "unsupported_protocol",
            xhttp.replace("pbk=K&", "") to "invalid_link",
            xhttp.replace(":443", "") to "invalid_link",
            "$xhttp\n$vision" to "invalid_link",
            xhttp + "x".repeat(8192) to "invalid_link",
            "hysteria2://$id@h.example:443?sni=s&pinSHA256=${pin.uppercase()}" to "invalid_link",
        ).forEach { (link, message) ->
            assertEquals(link.take(60), message, assertThrows(IllegalArgumentException::class.java) { CoreConfig.validate(link) }.message)
        }
    }

    @Test fun dnsTargetAndServerGroups() {
        val node = JSONObject().put("address", "10.20.0.53").put("plain", 53).put("filter", 5353)
        // By default the plain port is used; once adblock is set the filter port is used, and a
        // filter port of 0 falls back to the plain port.
        assertEquals("10.20.0.53" to 53, CoreConfig.dnsTarget(app, node))
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("adblock", true).commit()
        assertEquals("10.20.0.53" to 5353, CoreConfig.dnsTarget(app, node))
        assertEquals("10.20.0.53" to 53, CoreConfig.dnsTarget(app, JSONObject(node.toString()).put("filter", 0)))
        // A node without a plain port or without an address yields no target.
        assertNull(CoreConfig.dnsTarget(app, JSONObject().put("address", "10.20.0.53")))
        assertNull(CoreConfig.dnsTarget(app, JSONObject().put("plain", 53)))

        fun rule(value: String, action: String) = AddressRule("domain", value, action)
        val mine = listOf(rule("domain:a.com", "proxy"), rule("domain:b.com", "proxy"), AddressRule("ip", "1.2.3.4", "direct"),
            rule("domain:c.ru", "direct"), rule("domain:d.com", "proxy"))
        val n = """{"address":"10.0.0.1","port":53"""
        val doh = """"https:\/\/1.1.1.1\/dns-query""""
        // With no DNS target and no catalog the list holds only the DoH URL, even when rules name
        // domains.
        assertEquals("[$doh]", CoreConfig.dnsServers(null, settings = RoutingSettings(rules = mine)).toString())
        // Neighbouring proxy rules (a.com, b.com) share one server with UseIPv4 and finalQuery;
        // the direct c.ru rule splits them, so d.com gets its own server; the ip rule adds
        // nothing, and a plain server for the target comes last.
        assertEquals("""[$n,"queryStrategy":"UseIPv4","domains":["domain:a.com","domain:b.com"],"skipFallback":true,"finalQuery":true},""" +
            """$n,"domains":["domain:c.ru"],"skipFallback":true},""" +
            """$n,"queryStrategy":"UseIPv4","domains":["domain:d.com"],"skipFallback":true,"finalQuery":true},$n}]""",
            CoreConfig.dnsServers("10.0.0.1" to 53, ipv4Only = true, settings = RoutingSettings("custom", mine)).toString())
        // The catalog gives the direct resolver address and extra proxy and direct domain lists.
        val catalog = JSONObject().put("dns_direct", "77.88.8.8").put("proxy", JSONArray().put("domain:p.com")).put("direct", JSONArray().put("domain:q.ru"))
        // User direct rules go to the direct resolver without a port, catalog proxy domains go to
        // DoH with finalQuery, catalog direct domains get port 53, and DoH closes the list.
        assertEquals("""[{"address":"77.88.8.8","domains":["domain:c.ru"],"skipFallback":true},""" +
            """{"address":$doh,"domains":["domain:p.com"],"skipFallback":true,"finalQuery":true},""" +
            """{"address":"77.88.8.8","port":53,"domains":["domain:q.ru"],"skipFallback":true},$doh]""",
            CoreConfig.dnsServers(null, catalog, settings = RoutingSettings(rules = listOf(rule("domain:c.ru", "direct")))).toString())
    }

    @Test fun configPutsProbeAndDnsRulesFirst() {
        val config = CoreConfig.make(app, xhttp, true, 5, dns = JSONObject().put("address", "10.20.0.53").put("plain", 53))
        assertEquals(listOf("health-probe>proxy", "10.20.0.53>proxy", "53>dns-out", "full:cabinet.vpn-service.example>direct",
            "full:vpn-service.example>direct", "1.1.1.1/32>direct", "domain:openai.com>proxy", "domain:linkedin.com>proxy",
            "domain:youtube.com>proxy", "domain:yandex.ru>direct", "domain:ru>direct", "geoip:ru>direct"), rules(config))
        // With a DNS node given, it is the only DNS server.
        assertEquals("""[{"address":"10.20.0.53","port":53}]""", config.getJSONObject("dns").getJSONArray("servers").toString())
    }

    @Test fun cnExitRulesAndOutboundWhenActive() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        CnExit.apply(app, JSONObject().put("on", true).put("minutes", 30).put("link", vision))
        val only = RoutingSettings("vpn", appMode = "only", apps = setOf("a.b"))
        val config = CoreConfig.make(app, xhttp, false, 5, settings = only)
        val r = rules(config)
        // The CN rules come right after the probe and before the port 53 rule.
        assertEquals(listOf("health-probe>proxy", "domain:zeekrlife.com>cn", "223.5.5.5/32>cn", "53>dns-out"), r.take(4))
        // In the "only" app mode the last rule sends all tcp and udp traffic direct.
        assertEquals("tcp,udp>direct", r.last())
        val outbounds = config.getJSONArray("outbounds")
        // The cn outbound is added fourth, after proxy, direct and dns-out.
        assertEquals(listOf("proxy", "direct", "dns-out", "cn"), List(outbounds.length()) { outbounds.getJSONObject(it).getString("tag") })
        assertEquals("223.5.5.5", config.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("address"))
        CnExit.apply(app, JSONObject().put("on", true).put("minutes", 30).put("link", "hysteria2://$id@h.example:443?sni=s&pinSHA256=$pin"))
        // A hysteria2 CN link gives a cn outbound with protocol hysteria whose auth is the link's
        // id.
        val cn = CoreConfig.make(app, xhttp, false, 5, settings = only).getJSONArray("outbounds").getJSONObject(3)
        assertEquals("cn hysteria $id", "${cn.getString("tag")} ${cn.getString("protocol")} " +
            cn.getJSONObject("streamSettings").getJSONObject("hysteriaSettings").getString("auth"))
    }

    @Test fun coreErrorsHideIds() {
        // The id in the core's error text is replaced by "[id]".
        assertEquals("core_rejected: unknown method: [id]",
            assertThrows(IllegalStateException::class.java) { CoreConfig.invoke(id) }.message)
        assertEquals("single_server_required",
            assertThrows(IllegalArgumentException::class.java) { CoreConfig.outbound("$xhttp $vision") }.message)
    }

    @Test fun transportsExpandRememberedFirst() {
        val nodes = JSONArray()
            .put(JSONObject().put("id", "a").put("link", xhttp))
            .put(JSONObject().put("id", "w").put("protocol", "wireguard").put("link", xhttp))
            .put(JSONObject().put("id", "b").put("protocol", "vless-reality-xhttp").put("transports", JSONArray()
                .put(JSONObject().put("type", "xhttp").put("link", xhttp))
                .put(JSONObject().put("type", "grpc").put("link", xhttp.replace("xhttp", "grpc")))
                .put(JSONObject().put("type", "tcp").put("link", vision))))
        // The lambda returns the remembered transport for a node id: "tcp" for b and "grpc" for
        // the others.
        val out = Transports.expand(nodes) { if (it == "b") "tcp" else "grpc" }
        // Node a has no transport list and is kept as xhttp, the wireguard node w is dropped, and
        // node b lists remembered tcp first and then xhttp; its grpc entry does not appear.
        assertEquals(listOf("a/xhttp", "b/tcp", "b/xhttp"), out.map { "${it.getString("id")}/${it.getString("transport")}" })
        // The expanded tcp entry carries the link of its own transport.
        assertEquals(vision, out[1].getString("link"))
    }
}
