package tech.selsavex.vpn

/** Hands out at most one pending ticket at a time; cancel() invalidates any outstanding ticket. */
class ResumeQueue {
    private var epoch = 0L
    private var queued = false

    @Synchronized
    fun reserve(): Long? {
        if (queued) return null
        queued = true
        return epoch
    }

    @Synchronized
    fun consume(ticket: Long): Boolean {
        // A ticket from before cancel() fails even when a newer reservation is queued.
        if (ticket != epoch || !queued) return false
        queued = false
        return true
    }

    @Synchronized
    fun cancel() {
        epoch++
        queued = false
    }
}
