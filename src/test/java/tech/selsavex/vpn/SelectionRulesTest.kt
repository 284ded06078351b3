/*
 * Checks pure selection rules with no Android context: HuControlPolicy's request, text and
 * selection checks, CarAppPreset merging, DirectAppExceptions filtering, AccountProfileSelection
 * indexing and LocalNetwork's route arithmetic.
 */
package tech.selsavex.vpn

import org.junit.Assert.*
import org.junit.Test

/** Head-unit requests, car preset, app lists, profile choice, local routes. */
class SelectionRulesTest {
    /**
     * A 64-character revision, the form the checks accept; the two-character "ab" below is
     * refused.
     */
    private val rev = "ab".repeat(32)

    private fun iae(f: () -> Unit) = assertThrows(IllegalArgumentException::class.java, f).message
    private fun refused(method: String, body: Map<String, Any>) = iae { HuControlPolicy.check(method, body) }

    @Test fun huRequestChecks() {
        HuControlPolicy.check("HU_STATE", emptyMap())
        HuControlPolicy.check("HU_SELECT", mapOf("revision" to rev, "id" to "nl-1_a", "reconnect" to true))
        HuControlPolicy.check("HU_SETTINGS", mapOf("revision" to rev, "mode" to "custom", "localDirect" to false))
        assertEquals("HU_METHOD", refused("HU_REBOOT", emptyMap()))
        // A known method with a bad body is refused as HU_REQUEST. That covers any key for
        // HU_CONNECT, an id with a space, a missing reconnect, settings with no setting, an
        // unknown mode and values of the wrong type.
        listOf(
            "HU_CONNECT" to mapOf("x" to 1),
            "HU_SELECT" to mapOf("revision" to rev, "id" to "a b", "reconnect" to true),
            "HU_SELECT" to mapOf("revision" to rev, "id" to "a"),
            "HU_SETTINGS" to mapOf("revision" to rev),
            "HU_SETTINGS" to mapOf("revision" to rev, "mode" to "all"),
            "HU_SETTINGS" to mapOf("revision" to rev, "bootRestore" to "true"),
            "HU_SETTINGS" to mapOf("revision" to rev, "apps" to true),
        ).forEach { (m, b) -> assertEquals("$m $b", "HU_REQUEST", refused(m, b)) }
    }

    @Test fun huTextAndSelectable() {
        assertEquals("", HuControlPolicy.text(null, 80))
        assertEquals("VPN-сервер", HuControlPolicy.text("Nord vless://x", 80))
        // With limit 4 only "AB" remains: the leading spaces, the direction override, the bell
        // character, C and D are all gone.
        assertEquals("AB", HuControlPolicy.text("  A\u202eB\u0007CD", 4))
        assertEquals("", HuControlPolicy.text("abc", 0))
        // Passes with matching 64-character revisions and busy false; a different revision, a
        // short one or busy true each throw.
        HuControlPolicy.selectable(rev, rev, true, true, true, true, false)
        listOf(
            listOf(rev, "0".repeat(64), false), listOf("ab", "ab", false), listOf(rev, rev, true),
        ).forEach { (e, a, busy) ->
            iae { HuControlPolicy.selectable(e as String, a as String, true, true, true, true, busy as Boolean) }
        }
    }

    @Test fun carPresetMerge() {
        val merged = CarAppPreset.merge("only", linkedSetOf("z.app", "org.telegram.messenger", "a.app"))
        assertEquals(listOf("z.app", "org.telegram.messenger", "a.app"), merged.take(3))
        assertEquals(CarAppPreset.defaults() + setOf("z.app", "a.app"), merged)
        // The one default in the list adds nothing, so the defaults plus 193 extras make 200.
        // Swapping in the non-default "x.b" makes 201, which is refused.
        val extras = (1..193).map { "x.a$it" }
        assertEquals(200, CarAppPreset.merge("only", (extras + "org.telegram.messenger").toSet()).size)
        assertEquals("CAR_PRESET_LIMIT", iae { CarAppPreset.merge("only", (extras + "x.b").toSet()) })
        assertEquals("CAR_PRESET_APP_MODE", iae { CarAppPreset.merge("all", emptySet()) })
        // tunnelApps removes the two DirectAppExceptions constants and keeps the rest in order.
        assertEquals(listOf("a.b", "c.d"),
            DirectAppExceptions.tunnelApps(listOf("a.b", DirectAppExceptions.ZEEKR, "c.d", DirectAppExceptions.LAVKA)))
    }

    @Test fun profileIndexKeepsManualOnlyAsManualChoice() {
        val profiles = listOf("a" to false, "m" to true, "b" to false)
        fun index(list: List<Pair<String, Boolean>>, preferred: String?, manual: String?) =
            AccountProfileSelection.index(list, preferred, manual, { it.first }, { it.second })
        // Per these cases, a manual-only profile is chosen only when it is both preferred and the
        // manual choice. Otherwise the index falls to 0 here, or to -1 when no other profile
        // exists.
        assertEquals(2, index(profiles, "b", null))
        assertEquals(1, index(profiles, "m", "m"))
        assertEquals(0, index(profiles, "m", "b"))
        assertEquals(0, index(profiles, null, null))
        assertEquals(-1, index(listOf("m" to true), "x", "m"))
    }

    @Test fun localNetworkRoutes() {
        assertEquals(listOf("0.0.0.0/0", "::/0"), LocalNetwork.tunnelRoutes(false))
        assertEquals(listOf("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/2", "128.0.0.0/1"),
            LocalNetwork.complement(listOf("10.0.0.0/8"), false))
        val routes = LocalNetwork.tunnelRoutes(true)
        listOf("8.8.8.8", "10.111.0.2", "2001:db8::1", "fd66:6178:6d::1").forEach { assertTrue(it, LocalNetwork.covers(routes, it)) }
        listOf("10.1.2.3", "10.111.0.4", "192.168.1.1", "fe80::1", "fd00::1").forEach { assertFalse(it, LocalNetwork.covers(routes, it)) }
        // An IPv6 prefix is refused with the flag false.
        iae { LocalNetwork.complement(listOf("fc00::/7"), false) }
    }
}
