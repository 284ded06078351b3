/*
 * Checks the timing and decision rules behind a session: LeaseFence tickets and expiry,
 * ResumeQueue reservations, which errors ConnectionResume retries and how long it waits,
 * RecoveryPolicy verdicts, and the start, update and resume decisions. Times are passed in as
 * plain millisecond numbers.
 */
package tech.selsavex.vpn

import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import tech.selsavex.vpn.RecoveryPolicy.Decision.*

/** Leases, retries, recovery, start and resume decisions. */
class SessionRulesTest {
    @Test fun leaseGrantsOncePerTicketAndExpires() {
        val f = LeaseFence()
        val t = f.ticket()
        assertFalse(f.current(t, 0))
        // A grant at 1000 with 500 stays current until 180999, and a second grant on the same
        // ticket fails.
        assertTrue(f.grant(t, 1_000, 500))
        assertFalse(f.grant(t, 1_000, 5))
        val u = f.ticket()
        assertTrue(f.current(u, 180_999)); assertFalse(f.current(u, 181_000))
        // expire reports true once, on the first call at or after the end.
        assertFalse(f.expire(180_999)); assertTrue(f.expire(181_000)); assertFalse(f.expire(999_999))
        assertFalse(f.current(u, 0))
        val v = f.ticket(); f.invalidate()
        // invalidate makes earlier tickets stale, so v can no longer be granted.
        assertFalse(f.grant(v, 0, 1))
        assertTrue(f.grant(f.ticket(), 0, 0))
        // A grant at 0 with 0 lasts until 1000.
        assertTrue(f.current(f.ticket(), 999)); assertFalse(f.current(f.ticket(), 1_000))
    }

    @Test fun resumeQueueRefusesStaleTickets() {
        val q = ResumeQueue()
        val t = q.reserve()!!
        // Only one reservation is outstanding at a time; cancel frees it and makes its ticket
        // stale.
        assertNull(q.reserve())
        q.cancel()
        val u = q.reserve()!!
        assertFalse(q.consume(t))
        assertTrue(q.consume(u)); assertFalse(q.consume(u))
    }

    @Test fun transientErrorsAndRetryDelay() {
        // Status 409 alone does not decide: session_expired is retried while generation_mismatch
        // is not.
        val yes = listOf(AccountError("x", 503), AccountError("slow_down", 429), AccountError("session_expired", 409), IOException(), IllegalStateException("no_available_servers"))
        val no = listOf(AccountError("generation_mismatch", 409), AccountError("access_denied", 403), IllegalStateException("x"))
        yes.forEach { assertTrue("$it", ConnectionResume.transient(it)) }
        no.forEach { assertFalse("$it", ConnectionResume.transient(it)) }
        // Attempts below 1 wait 5000 ms, then 15000 and 30000, and 60000 from attempt 3 on.
        assertEquals(listOf(5_000L, 5_000, 15_000, 30_000, 60_000, 60_000), listOf(-1, 0, 1, 2, 3, 9).map(ConnectionResume::delayMs))
    }

    @Test fun recoveryFastPathAndSingleClaim() {
        val p = RecoveryPolicy()
        p.startedCandidate(true)
        val e = p.begin(0)
        assertEquals(5_000L, p.nextCheckMs())
        // After startedCandidate(true) the first check comes at 5000 ms. SUSPECT allows no claim,
        // while RECOVER at 5000 allows exactly one per epoch.
        assertEquals(SUSPECT, p.evaluate(0, e, true, false, false))
        assertFalse(p.claim(0, e))
        assertEquals(RECOVER, p.evaluate(5_000, e, true, false, false))
        assertTrue(p.claim(5_000, e)); assertFalse(p.claim(5_000, e))
    }

    @Test fun recoverySlowPathAndCooldown() {
        val p = RecoveryPolicy()
        val e = p.begin(0)
        // Without it, PARTIAL stretches checks to 15000 ms, and three SUSPECT results at 0, 15000
        // and 30000 precede RECOVER at 45000.
        assertEquals(PARTIAL, p.evaluate(0, e, true, false, true))
        assertEquals(15_000L, p.nextCheckMs())
        listOf(0L, 15_000, 30_000).forEach { assertEquals(SUSPECT, p.evaluate(it, e, true, false, false)) }
        assertEquals(RECOVER, p.evaluate(45_000, e, true, false, false))
        assertTrue(p.claim(45_000, e))
        val next = p.begin(60_000)
        // After the claim at 45000, a new epoch reads COOLDOWN up to 164999 and is evaluated
        // normally from 165000.
        assertEquals(COOLDOWN, p.evaluate(164_999, next, true, false, false))
        assertEquals(SUSPECT, p.evaluate(165_000, next, true, false, false))
    }

    @Test fun recoveryGraceAfterNetworkChange() {
        val p = RecoveryPolicy()
        val old = p.begin(0)
        val e = p.networkChanged(1_000)
        // networkChanged opens a new epoch with a grace period. The old epoch reads GRACE at once,
        // and the new one until 30999.
        assertEquals(GRACE, p.evaluate(1_000, old, true, true, false))
        assertEquals(GRACE, p.evaluate(30_999, e, true, false, false))
        // Once grace ends, the first two flags choose between OFFLINE, SUSPECT and HEALTHY.
        assertEquals(OFFLINE, p.evaluate(31_000, e, false, false, false))
        assertEquals(SUSPECT, p.evaluate(31_000, e, true, false, false))
        assertEquals(HEALTHY, p.evaluate(31_000, e, true, true, false))
        assertNotEquals(e, p.begin(200_000))
    }

    @Test fun connectionActionPriority() {
        fun act(r: Long, stopping: Boolean, wanted: Boolean, pending: Boolean, active: Boolean, status: String = "ПОДКЛЮЧЁН") =
            connectionAction(r, stopping, wanted, pending, active, status).name
        // The first argument outweighs the flags: with stopping set, 1 cancels while 0 connects.
        assertEquals(listOf("CANCEL", "CONNECT", "DISCONNECT", "CANCEL", "CANCEL", "CANCEL", "CONNECT"), listOf(
            act(1, true, true, false, true), act(0, true, true, false, true), act(0, false, true, true, true),
            act(0, false, false, false, true, "ПОДКЛЮЧЕНИЕ"), act(0, false, false, true, false), act(0, false, true, false, false, ""),
            act(0, false, false, false, false)))
    }

    @Test fun autoStartDecisions() {
        // A boot start needs the first flag and at least one of the other two.
        assertEquals(listOf(true, true, false, false),
            listOf(Triple(true, false, true), Triple(true, true, false), Triple(true, false, false), Triple(false, true, true))
                .map { AutoConnect.bootWanted(it.first, it.second, it.third) })
        assertTrue(AutoConnect.eligible(true, true, true, false))
        assertFalse(AutoConnect.eligible(true, true, true, true))
    }

    @Test fun updateChecksAndConsent() {
        // due holds when the clock went back or at least 21600000 ms have passed, so 21600999
        // after 1000 is not yet due.
        assertEquals(listOf(true, true, false, true),
            listOf(0L to 5L, 1_000L to 999L, 1_000L to 21_600_999L, 1_000L to 21_601_000L).map { AutoUpdate.due(it.first, it.second) })
        // matches needs equal nonzero numbers and a non-null string. allows needs the flag and a
        // time from 1 to 300000 ms after 0.
        assertEquals(listOf(true, false, false, false), listOf(Triple(1, 1, "n"), Triple(0, 0, "n"), Triple(1, 2, "n"), Triple(1, 1, null))
            .map { VpnUpdateConsent.matches(it.first, it.second, it.third, it.third) })
        assertEquals(listOf(true, false, false, false), listOf(300_000L to true, 300_001L to true, 0L to true, 1_000L to false)
            .map { VpnUpdateConsent.allows(it.first, 0, it.second) })
        assertEquals(listOf(true, false, false), listOf(5L to 5L, 5L to 4L, 0L to 4L).map { VpnUpdateConsent.installed(1, it.first, it.second) })
    }

    @Test fun resumeWindowAndBoot() {
        // fresh refuses a now before the saved 1000, a now outside a window that 301001 meets and
        // 3601000 does not, a changed boot count, and an unknown boot count of -1.
        assertEquals(listOf(true, false, false, false, false),
            listOf(301_001L to 3, 3_601_000L to 3, 999L to 3, 2_000L to 4, 2_000L to -1).map { (now, boot) ->
                VpnResumePolicy.fresh(1_000, now, if (boot < 0) -1 else 3, boot) })
        // eligible needs a nonzero target equal to the code, plus both the prepared and the
        // account flags.
        assertEquals(listOf(true, false, false, false, false),
            listOf(listOf(7L, 7L, 1L, 1L), listOf(7L, 6L, 1L, 1L), listOf(7L, 7L, 0L, 1L), listOf(7L, 7L, 1L, 0L), listOf(0L, 0L, 1L, 1L))
                .map { (target, code, prepared, account) ->
                    VpnResumePolicy.eligible(true, target, code, 1_000, 2_000, 3, 3, prepared == 1L, account == 1L) })
    }
}
