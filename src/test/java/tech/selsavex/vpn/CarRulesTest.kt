/*
 * Checks, under Robolectric, three groups of rules with exact expected strings: how CnExit refuses
 * or stores a CN exit request and what fingerprint it reports, how HuControl.sanitize cleans a
 * head-unit server list, and how VpnUi formats keys, durations, flags and status tones.
 */
package tech.selsavex.vpn

import android.content.pm.PackageManager.FEATURE_AUTOMOTIVE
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

/** CN exit, head-unit server lists, screen formatting. */
@RunWith(RobolectricTestRunner::class)
class CarRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A reality link over xhttp, used both as an accepted CN link and as input for key parsing.
     */
    private val link = "vless://f121faa5-0607-4c57-93b6-b52049e19ab5@h.example:443?security=reality&pbk=K&sni=s&type=xhttp"

    @Before fun setUp() = StandIns.install()

    @Test fun cnExitChecksAndKeepsLink() {
        // Returns the message of the IllegalArgumentException that CnExit.apply throws for the
        // given JSON text.
        fun refused(o: String) = assertThrows(IllegalArgumentException::class.java) { CnExit.apply(app, JSONObject(o)) }.message
        // Without the automotive feature even a well-formed request is refused with CN_NOT_CAR.
        assertEquals("CN_NOT_CAR", refused("""{"on":true,"minutes":30}"""))
        shadowOf(app.packageManager).setSystemFeature(FEATURE_AUTOMOTIVE, true)
        assertEquals("cn:off:nolink", CnExit.summary(app))
        // Each request is refused for one reason: 4 minutes is too few, an unknown key gives
        // CN_FORMAT, an underscore in a domain gives CN_DOMAINS, and a missing link gives
        // CN_NO_LINK.
        listOf("""{"on":true,"minutes":4}""" to "CN_MINUTES", """{"on":true,"x":1}""" to "CN_FORMAT",
            """{"on":true,"minutes":30,"domains":["a_b.cn"],"link":"$link"}""" to "CN_DOMAINS", """{"on":true,"minutes":30}""" to "CN_NO_LINK",
        ).forEach { (o, message) -> assertEquals(o, message, refused(o)) }
        // None of the refused requests left a link in SecureStore.
        assertNull(SecureStore(app).cnLink())
        val on = CnExit.apply(app, JSONObject().put("on", true).put("minutes", 30).put("link", link).put("domains", JSONArray().put(" Extra.CN ")))
        // The minute count may read 29 or 30, because time can pass between apply and the
        // fingerprint.
        assertTrue(on.toString(), Regex("cn:on:(29|30)m:[0-9a-f]{12}").matches(on.getString("fingerprint")))
        assertEquals(link, CnExit.link(app))
        // The extra domain is trimmed and lowercased, then added after the built-in DOMAINS.
        assertEquals(CnExit.DOMAINS + "extra.cn", CnExit.domains(app))
        val off = CnExit.apply(app, JSONObject("""{"on":false}""")).getString("fingerprint")
        // Turning the exit off keeps the same 12-character tail, and CnExit.link turns null while
        // SecureStore still holds the link.
        assertEquals("cn:off:" + on.getString("fingerprint").takeLast(12), off)
        assertNull(CnExit.link(app))
        assertEquals(link, SecureStore(app).cnLink())
    }

    @Test fun headUnitServerListSanitized() {
        val hu = HuControl(app)
        // Entry a: a link given as its name becomes "VPN-сервер" and "ru" becomes "RU"; entry b:
        // spaces and the U+202E character are stripped, a three-letter country becomes empty,
        // missing flags become false, and the protocol key is not copied.
        assertEquals("""[{"id":"a","name":"VPN-сервер","country":"RU","manual":true,"available":true,"supported":true},""" +
            """{"id":"b","name":"B","country":"","manual":false,"available":false,"supported":false}]""",
            hu.sanitize(JSONArray("""[{"id":"a","name":"vless://x","country":"ru","manual":true,"available":true},
                {"id":"b","name":" B\u202e ","country":"RUS","protocol":"hysteria2"}]""")).toString())
        // Duplicate ids, an id with a space, and a list of 101 entries are each rejected.
        listOf("""[{"id":"a","name":""},{"id":"a","name":""}]""", """[{"id":"a b","name":""}]""", JSONArray(List(101) { JSONObject() }).toString())
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { hu.sanitize(JSONArray(it)) } }
    }

    @Test fun screenFormatting() {
        // The duplicate link is kept once and the tls variant and the junk do not appear in the
        // list.
        assertEquals(listOf(link) to 1, VpnUi.keys("$link\n$link ${link.replace("reality", "tls")} junk"))
        assertEquals(emptyList<String>() to 1, VpnUi.keys("hello"))
        // 3_725_000 ms is 1 h 2 min 5 s, giving "1:02:05"; 65_000 ms gives "01:05"; a negative
        // value gives "00:00".
        assertEquals(listOf("1:02:05", "01:05", "00:00"), listOf(3_725_000L, 65_000, -5).map(VpnUi::duration))
        // Only two uppercase letters give a flag, written as two regional indicator characters
        // plus a space.
        assertEquals(listOf("\uD83C\uDDF7\uD83C\uDDFA ", "", ""), listOf("RU", "ru", "RUS").map(VpnUi::flag))
        // A connected status is OK only with a country, and is WARNING without one.
        assertEquals(listOf(VpnUi.ERROR, VpnUi.WARNING, VpnUi.OK, VpnUi.WARNING, VpnUi.WARNING, VpnUi.MUTED),
            listOf(Triple("НЕ УДАЛОСЬ", true, "RU"), Triple("ОЖИДАЕМ СЕТЬ", true, "RU"), Triple("ПОДКЛЮЧЁН", true, "RU"),
                Triple("ПОДКЛЮЧЁН", true, ""), Triple("ПОДКЛЮЧЕНИЕ", false, ""), Triple("ОТКЛЮЧЁН", false, "RU"))
                .map { VpnUi.tone(it.first, it.second, it.third) })
    }
}
