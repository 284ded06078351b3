/*
 * Checks the routing path from user input to core JSON. RoutingSettings normalizes, validates and
 * stores the user's rules, and RoutingCompiler.make orders them with policy and catalog rules by
 * mode. RouteCatalog validates a downloaded catalog, falls back to the built-in one and filters
 * its apps by what is installed.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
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

/** Routing settings, rule compiler, route catalog. */
@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StandIns.install()

    /**
     * Returns the message of the IllegalArgumentException that f must throw, so each check pins
     * both the refusal and its wording.
     */
    private fun iae(f: () -> Unit) = assertThrows(IllegalArgumentException::class.java, f).message

    private fun list(vararg v: String) = JSONArray(v.toList())
    /**
     * ProxyIp is empty and yields no rule in the expected lists below.
     */
    private val policy = JSONObject().put("ProxySites", list("domain:p.com")).put("ProxyIp", list())
        .put("DirectSites", list("domain:ru")).put("DirectIp", list("geoip:ru"))

    /** Each rule as "first value>outbound". */
    private fun summary(routing: JSONObject) = routing.getJSONArray("rules").let { rules ->
        List(rules.length()) { i ->
            val r = rules.getJSONObject(i)
            // Takes the first domain, else the first ip, else the port, else the network, so the
            // DNS rule reads "53>dns-out" and a catch-all reads "tcp,udp>direct".
            val first = (r.optJSONArray("domain") ?: r.optJSONArray("ip"))?.getString(0) ?: r.optString("port", r.optString("network"))
            "$first>${r.getString("outboundTag")}"
        }
    }

    @Test fun compilerOrdersRulesByMode() {
        val catalog = JSONObject().put("proxy", list("domain:c.com")).put("direct", list("domain:d.ru"))
        // After the four fixed rules, axm mode orders user rules, then catalog proxy, the third
        // argument's list, policy ProxySites, catalog direct, and policy DirectSites and DirectIp;
        // so the user's direct "domain:a.com" comes before every proxy rule.
        val axm = RoutingCompiler.make(RoutingSettings("axm", listOf(AddressRule("domain", "domain:a.com", "direct"))),
            policy, list("domain:b.com"), false, catalog)
        assertEquals(listOf("53>dns-out", "full:cabinet.vpn-service.example>direct", "full:vpn-service.example>direct", "1.1.1.1/32>direct",
            "domain:a.com>direct", "domain:c.com>proxy", "domain:b.com>proxy", "domain:p.com>proxy", "domain:d.ru>direct",
            "domain:ru>direct", "geoip:ru>direct"), summary(axm))
        assertEquals("IPIfNonMatch", axm.getString("domainStrategy"))
        // With guest true the cabinet host goes to proxy, not direct as in axm, and vpn mode adds
        // no policy rules, ending with private addresses sent direct.
        val vpn = RoutingCompiler.make(RoutingSettings("vpn", listOf(AddressRule("ip", "10.0.0.0/8", "proxy"))), policy, guest = true)
        assertEquals(listOf("53>dns-out", "full:cabinet.vpn-service.example>proxy", "full:vpn-service.example>direct", "1.1.1.1/32>direct",
            "10.0.0.0/8>proxy", "geoip:private>direct"), summary(vpn))
        assertEquals("IPOnDemand", vpn.getString("domainStrategy"))
        val custom = RoutingCompiler.make(RoutingSettings("custom"), policy)
        // Custom mode ends with a tcp,udp rule to direct, so traffic outside the user's list is
        // not proxied.
        assertEquals(listOf("geoip:private>direct", "tcp,udp>direct"), summary(custom).takeLast(2))
        assertEquals("IPOnDemand", custom.getString("domainStrategy"))
    }

    @Test fun settingsSaveAndLoadEachMode() {
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals(RoutingSettings("axm"), RoutingSettings.load(app))
        listOf("axm" to "AXM + мои исключения", "vpn" to "Весь интернет через VPN", "custom" to "Только мои адреса через VPN")
            .forEach { (mode, title) ->
                val s = RoutingSettings(mode, listOf(AddressRule("domain", "full:a.com", "proxy")), "exclude", setOf("org.app"), localDirect = false)
                s.save(app)
                assertEquals(s, RoutingSettings.load(app))
                // save writes "automatic" as true only in axm mode.
                assertEquals(mode == "axm", prefs.getBoolean("automatic", false))
                assertEquals(title, s.title())
            }
        assertEquals("Неизвестный режим маршрутизации",
            iae { RoutingSettings("smart").save(app) })
        // Without "routing_v1", load falls back on the "automatic" flag, and false gives vpn.
        prefs.edit().remove("routing_v1").putBoolean("automatic", false).commit()
        assertEquals("vpn", RoutingSettings.load(app).mode)
        // An app name without a dot is refused; "org.app" above passes.
        assertEquals("Некорректное имя приложения",
            iae { RoutingSettings(apps = setOf("app")).checked() })
    }

    @Test fun editorInputIsNormalized() {
        fun n(kind: String, text: String) = RoutingSettings.normalize(kind, text, "proxy").let { "${it.kind} ${it.value}" }
        // Scheme, user info, www, trailing dot, port, path and query are dropped, and the host is
        // lowercased before "domain:" is added.
        assertEquals("domain domain:example.com", n("domain", " https://user@WWW.Example.com.:8443/path?q "))
        // A leading "=" asks for an exact match: "*." is dropped and the prefix becomes "full:".
        assertEquals("domain full:sub.example.com", n("domain", "=*.Sub.Example.com"))
        assertEquals("domain domain:xn--e1afmkfd.xn--p1ai", n("domain", "пример.рф"))
        assertEquals("ip 192.0.2.7", n("ip", " 192.0.2.7 "))
        assertEquals("ip 10.0.0.0/8", n("domain", "http://10.1.2.3/8"))
        listOf("domain" to "" to "Введите домен или IP-адрес", "domain" to "not a domain" to "Не вижу здесь домена",
            "domain" to "123.456" to "Некорректный домен", "ip" to "example.com" to "Нужен числовой IP-адрес",
            "ip" to "300.1.1.1" to "Некорректный IP-адрес", "ip" to "1.2.3.4/33" to "Некорректная длина подсети",
            "url" to "a.com" to "Неверный тип правила",
        ).forEach { (input, message) ->
            assertEquals("$input", message, iae { n(input.first, input.second) })
        }
        // Values are compared ignoring case, so these two rules name one address.
        assertEquals("Для одного адреса оставьте одно правило", iae {
            RoutingSettings(rules = listOf(AddressRule("domain", "domain:a.com", "proxy"), AddressRule("domain", "domain:A.com", "direct"))).checked()
        })
    }

    @Test fun catalogChecksAndFallback() {
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // checked trims entries and drops unknown keys. It fills in version 0 and an empty array
        // for each missing list, in a fixed key order.
        assertEquals("""{"version":0,"proxy":["domain:a.com"],"direct":[],"proxy_ip":["1.2.3.4","geoip:us"],"direct_ip":[],"guard_ip":[],"direct_apps":[],"dns_direct":"77.88.8.8"}""",
            RouteCatalog.checked(JSONObject("""{"proxy":[" domain:a.com "],"proxy_ip":["1.2.3.4","geoip:us"],"dns_direct":"77.88.8.8","x":1}""")).toString())
        // Refused here are a bare domain in proxy, a domain in direct_ip, 65 guard_ip entries, an
        // app name without a dot and an octet of 256.
        listOf("""{"proxy":["domain:a.com","a.com"]}""" to "route_catalog_entry", """{"direct_ip":["domain:a.com"]}""" to "route_catalog_entry",
            """{"guard_ip":${JSONArray(List(65) { "10.0.0.$it/32" })}}""" to "route_catalog_too_large",
            """{"direct_apps":["app"]}""" to "route_catalog_entry", """{"dns_direct":"256.1.1.1"}""" to "route_catalog_dns",
        ).forEach { (raw, message) ->
            assertEquals(raw, message, iae { RouteCatalog.checked(JSONObject(raw)) })
        }
        // With nothing saved, load gives the built-in version 1.
        assertEquals(1, RouteCatalog.load(app)!!.getInt("version"))
        // A refused save returns false and keeps what was stored.
        assertFalse(RouteCatalog.save(app, JSONObject("""{"version":9,"proxy":["bad"]}""")))
        assertEquals(1, RouteCatalog.load(app)!!.getInt("version"))
        assertEquals(true, RouteCatalog.save(app, JSONObject("""{"version":9}""")))
        assertEquals(9, RouteCatalog.load(app)!!.getInt("version"))
        // load also checks what it reads: an invalid stored catalog is ignored and version 1 comes
        // back.
        prefs.edit().putString("route_catalog", """{"version":8,"proxy":["bad"]}""").commit()
        assertEquals(1, RouteCatalog.load(app)!!.getInt("version"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "ru.sberbankmobile"; applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        // Only listed packages that are installed are kept, and not the app's own, leaving one of
        // the three.
        assertEquals(listOf("ru.sberbankmobile"),
            RouteCatalog.directApps(app, JSONObject().put("direct_apps", list(app.packageName, "ru.sberbankmobile", "ru.gosuslugi.pos"))))
    }
}
