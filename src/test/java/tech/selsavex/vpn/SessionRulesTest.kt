package tech.selsavex.vpn

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.selsavex.vpn.RecoveryPolicy.Decision.COOLDOWN
import tech.selsavex.vpn.RecoveryPolicy.Decision.GRACE
import tech.selsavex.vpn.RecoveryPolicy.Decision.HEALTHY
import tech.selsavex.vpn.RecoveryPolicy.Decision.OFFLINE
import tech.selsavex.vpn.RecoveryPolicy.Decision.PARTIAL
import tech.selsavex.vpn.RecoveryPolicy.Decision.RECOVER
import tech.selsavex.vpn.RecoveryPolicy.Decision.SUSPECT

/** Leases, retries, recovery and the start/resume decisions (no Android classes). */
class SessionRulesTest {
    @Test fun leaseGrantsOncePerTicketAndExpires() {
        val f = LeaseFence()
        val t = f.ticket()
        assertFalse(f.current(t, 0))
        assertTrue(f.grant(t, 1_000, 500))
        assertFalse(f.grant(t, 1_000, 5))
        val u = f.ticket()
        assertTrue(f.current(u, 180_999)); assertFalse(f.current(u, 181_000))
        assertFalse(f.expire(180_999)); assertTrue(f.expire(181_000)); assertFalse(f.expire(999_999))
        assertFalse(f.current(u, 0))
        val v = f.ticket(); f.invalidate()
        assertFalse(f.grant(v, 0, 1))
        assertTrue(f.grant(f.ticket(), 0, 0))
        assertTrue(f.current(f.ticket(), 999)); assertFalse(f.current(f.ticket(), 1_000))
    }

    @Test fun resumeQueueRefusesStaleTickets() {
        val q = ResumeQueue()
        val t = q.reserve()!!
        assertNull(q.reserve())
        q.cancel()
        val u = q.reserve()!!
        assertFalse(q.consume(t))
        assertTrue(q.consume(u)); assertFalse(q.consume(u))
    }

    @Test fun transientErrorsAndRetryDelay() {
        val yes = listOf(AccountError("x", 503), AccountError("slow_down", 429), AccountError("session_expired", 409),
            AccountError("revocation_pending", 409), IOException(), IllegalStateException("no_available_servers"))
        val no = listOf(AccountError("generation_mismatch", 409), AccountError("access_denied", 403), IllegalStateException("x"))
        yes.forEach { assertTrue("$it", ConnectionResume.transient(it)) }
        no.forEach { assertFalse("$it", ConnectionResume.transient(it)) }
        assertEquals(listOf(5_000L, 5_000, 15_000, 30_000, 60_000, 60_000), listOf(-1, 0, 1, 2, 3, 9).map(ConnectionResume::delayMs))
    }

    @Test fun recoveryFastPathAndSingleClaim() {
        val p = RecoveryPolicy()
        p.startedCandidate(true)
        val e = p.begin(0)
        assertEquals(5_000L, p.nextCheckMs())
        assertEquals(SUSPECT, p.evaluate(0, e, true, false, false))
        assertFalse(p.claim(0, e))
        assertEquals(RECOVER, p.evaluate(5_000, e, true, false, false))
        assertTrue(p.claim(5_000, e)); assertFalse(p.claim(5_000, e))
    }

    @Test fun recoverySlowPathAndCooldown() {
        val p = RecoveryPolicy()
        val e = p.begin(0)
        assertEquals(PARTIAL, p.evaluate(0, e, true, false, true))
        assertEquals(15_000L, p.nextCheckMs())
        listOf(0L, 15_000, 30_000).forEach { assertEquals(SUSPECT, p.evaluate(it, e, true, false, false)) }
        assertEquals(RECOVER, p.evaluate(45_000, e, true, false, false))
        assertTrue(p.claim(45_000, e))
        val next = p.begin(60_000)
        assertEquals(COOLDOWN, p.evaluate(164_999, next, true, false, false))
        assertEquals(SUSPECT, p.evaluate(165_000, next, true, false, false))
    }

    @Test fun recoveryGraceAfterNetworkChange() {
        val p = RecoveryPolicy()
        val old = p.begin(0)
        val e = p.networkChanged(1_000)
        assertEquals(GRACE, p.evaluate(1_000, old, true, true, false))
        assertEquals(GRACE, p.evaluate(30_999, e, true, false, false))
        assertEquals(OFFLINE, p.evaluate(31_000, e, false, false, false))
        assertEquals(SUSPECT, p.evaluate(31_000, e, true, false, false))
        assertEquals(HEALTHY, p.evaluate(31_000, e, true, true, false))
        assertNotEquals(e, p.begin(200_000))
    }

    @Test fun connectionActionPriority() {
        val c = "ПОДКЛЮЧЁН"
        // request, stopping, wanted, pending, active, status -> action
        listOf(
            listOf(1L, true, true, false, true, c) to ConnectionAction.CANCEL,
            listOf(0L, true, true, false, true, c) to ConnectionAction.CONNECT,
            listOf(0L, false, true, true, true, c) to ConnectionAction.DISCONNECT,
            listOf(0L, false, false, false, true, "ПОДКЛЮЧЕНИЕ") to ConnectionAction.CANCEL,
            listOf(0L, false, false, true, false, c) to ConnectionAction.CANCEL,
            listOf(0L, false, true, false, false, "") to ConnectionAction.CANCEL,
            listOf(0L, false, false, false, false, c) to ConnectionAction.CONNECT,
        ).forEach { (a, expected) ->
            assertEquals("$a", expected, connectionAction(a[0] as Long, a[1] as Boolean, a[2] as Boolean, a[3] as Boolean, a[4] as Boolean, a[5] as String))
        }
    }

    @Test fun autoStartDecisions() {
        assertEquals(listOf(true, true, false, false),
            listOf(Triple(true, false, true), Triple(true, true, false), Triple(true, false, false), Triple(false, true, true))
                .map { AutoConnect.bootWanted(it.first, it.second, it.third) })
        assertTrue(AutoConnect.eligible(true, true, true, false))
        assertFalse(AutoConnect.eligible(true, true, true, true))
        assertFalse(AutoConnect.eligible(true, false, true, false))
    }

    @Test fun updateChecksAndConsent() {
        assertEquals(listOf(true, true, false, true),
            listOf(0L to 5L, 1_000L to 999L, 1_000L to 21_600_999L, 1_000L to 21_601_000L).map { AutoUpdate.due(it.first, it.second) })
        assertTrue(VpnUpdateConsent.matches(1, 1, "n", "n"))
        assertFalse(VpnUpdateConsent.matches(0, 0, "n", "n"))
        assertFalse(VpnUpdateConsent.matches(1, 2, "n", "n"))
        assertFalse(VpnUpdateConsent.matches(1, 1, null, null))
        assertTrue(VpnUpdateConsent.allows(300_000, 0, true))
        assertFalse(VpnUpdateConsent.allows(300_001, 0, true))
        assertFalse(VpnUpdateConsent.allows(0, 0, true))
        assertFalse(VpnUpdateConsent.allows(1_000, 0, false))
        assertTrue(VpnUpdateConsent.installed(1, 5, 5))
        assertFalse(VpnUpdateConsent.installed(1, 5, 4))
        assertFalse(VpnUpdateConsent.installed(1, 0, 4))
    }

    @Test fun resumeWindowAndBoot() {
        assertTrue(VpnResumePolicy.fresh(1_000, 1_000 + 300_001, 3, 3))
        assertFalse(VpnResumePolicy.fresh(1_000, 1_000 + 3_600_000, 3, 3))
        assertFalse(VpnResumePolicy.fresh(1_000, 999, 3, 3))
        assertFalse(VpnResumePolicy.fresh(1_000, 2_000, 3, 4))
        assertFalse(VpnResumePolicy.fresh(1_000, 2_000, -1, -1))
        assertTrue(VpnResumePolicy.eligible(true, 7, 7, 1_000, 2_000, 3, 3, true, true))
        assertFalse(VpnResumePolicy.eligible(true, 7, 6, 1_000, 2_000, 3, 3, true, true))
        assertFalse(VpnResumePolicy.eligible(true, 7, 7, 1_000, 2_000, 3, 3, false, true))
        assertFalse(VpnResumePolicy.eligible(true, 7, 7, 1_000, 2_000, 3, 3, true, false))
        assertFalse(VpnResumePolicy.eligible(true, 0, 0, 1_000, 2_000, 3, 3, true, true))
    }
}
