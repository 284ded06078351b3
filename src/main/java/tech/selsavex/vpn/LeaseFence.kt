package tech.selsavex.vpn

/** Epoch-based lease: a ticket stays valid until it is granted, the lease expires or is invalidated. */
class LeaseFence {
    private var epoch = 0L
    private var deadline = 0L

    @Synchronized fun ticket(): Long = epoch

    /** Current only if `ticket` was issued this epoch and the lease not yet expired. */
    @Synchronized fun current(ticket: Long, now: Long): Boolean = ticket == epoch && deadline > now

    @Synchronized fun grant(ticket: Long, now: Long, seconds: Int): Boolean {
        if (ticket != epoch) return false
        // Bumping the epoch makes the granting ticket stale, so each ticket grants once; seconds
        // clamp to 1..180, so 500 gives now + 180000 ms.
        epoch++; deadline = now + seconds.coerceIn(1, 180) * 1000L; return true
    }

    @Synchronized fun expire(now: Long): Boolean {
        // A zero deadline means no lease is held, so there is nothing to expire.
        if (deadline == 0L || now < deadline) return false
        epoch++; deadline = 0L; return true
    }

    @Synchronized fun invalidate() { epoch++; deadline = 0L }
}
