/*
 * Decides, for each health-check round, whether the connection is healthy or should be recovered,
 * using failure counts, timers and an epoch. A round calls begin() for an epoch, then evaluate()
 * with its probe results, and claim() must succeed before recovery runs. startedCandidate(),
 * networkChanged() and a successful claim() bump the epoch, so rounds started earlier get GRACE or
 * are refused. Exploring or unverified candidates take a fast path: 5 s checks, rotation after 2
 * failures over 5 s, and no cooldown.
 */
package tech.selsavex.vpn

class RecoveryPolicy {
    enum class Decision { HEALTHY, PARTIAL, OFFLINE, GRACE, SUSPECT, COOLDOWN, RECOVER }

    private var graceUntil = 0L
    private var firstFailure = -1L
    private var lastRound = -1L
    private var lastRecovery = -1L
    private var failures = 0
    private var verified = false
    private var exploring = false
    private var epoch = 0L

    private fun fastPath() = exploring || !verified
    @Synchronized fun startedCandidate(hasUntriedAlternative: Boolean) {
        exploring = hasUntriedAlternative
        verified = false
        firstFailure = -1L
        failures = 0
        epoch++
    }
    @Synchronized fun nextCheckMs() = if (fastPath()) 5_000L else 15_000L
    /**
     * On the slow path with failures at 0, 15 and 30 s, the third still gives SUSPECT because 30 <
     * 45 s; a fourth at 45 s gives RECOVER.
     */
    private fun canRotate(now: Long) = firstFailure >= 0 &&
        failures >= (if (fastPath()) 2 else 3) &&
        now - firstFailure >= (if (fastPath()) 5_000L else 45_000L)
    private fun coolingDown(now: Long) = !fastPath() && lastRecovery >= 0 && now - lastRecovery < 120_000L

    @Synchronized fun networkChanged(now: Long): Long {
        epoch++
        graceUntil = now + 30_000
        firstFailure = -1L
        failures = 0
        return epoch
    }

    @Synchronized fun begin(now: Long): Long {
        // A gap of more than 90 s between rounds is treated as a network change, which opens a 30
        // s grace window.
        if (lastRound >= 0 && now - lastRound > 90_000) networkChanged(now)
        lastRound = now
        return epoch
    }

    @Synchronized fun currentEpoch() = epoch

    @Synchronized fun completed(now: Long) {
        lastRecovery = now
    }

    @Synchronized
    fun evaluate(
        now: Long,
        roundEpoch: Long,
        online: Boolean,
        primary: Boolean,
        secondary: Boolean
    ): Decision {
        if (roundEpoch != epoch) return Decision.GRACE
        if (primary || secondary) {
            exploring = false
            verified = true
            firstFailure = -1L
            failures = 0
            return if (primary) Decision.HEALTHY else Decision.PARTIAL
        }
        if (!online) {
            // Offline rounds give no verdict; the failure count starts over.
            firstFailure = -1L
            failures = 0
            return Decision.OFFLINE
        }
        if (now < graceUntil) return Decision.GRACE
        if (coolingDown(now)) return Decision.COOLDOWN
        if (firstFailure < 0) firstFailure = now
        failures++
        return if (canRotate(now)) Decision.RECOVER else Decision.SUSPECT
    }

    @Synchronized fun claim(now: Long, roundEpoch: Long): Boolean {
        // This rechecks the evaluate() conditions, so only one caller per epoch can take a
        // recovery.
        if (roundEpoch != epoch || !canRotate(now) || now < graceUntil || coolingDown(now)) return false
        lastRecovery = now
        firstFailure = -1L
        failures = 0
        epoch++
        return true
    }
}
