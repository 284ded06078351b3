/*
 * Keeps at most one manual-start ticket in private preferences and steps it through begin,
 * authorize, then claim or clear, each checking the stored id. Ids come from a counter that grows
 * on every begin, so a stale id cannot match a newer ticket.
 */
package tech.selsavex.vpn

import android.content.Context

/** Persisted ticket for a manual VPN start. */
class ManualConnection(context: Context) {
    private val prefs = context.getSharedPreferences("manual_vpn_start", Context.MODE_PRIVATE)
    val ticket: Long get() = prefs.getLong("pending", 0)
    val queued: Boolean get() = ticket != 0L && prefs.getBoolean("queued", false)
    val enrollmentPending: Boolean get() = prefs.getBoolean("guest_enrollment", false)

    fun begin(): Long {
        // begin throws IllegalStateException while a ticket is pending, so clear or claim it
        // first.
        check(ticket == 0L)
        val next = prefs.getLong("last", 0) + 1
        prefs.edit().putLong("last", next).putLong("pending", next).putBoolean("queued", false).apply()
        return next
    }

    fun authorize(id: Long): Boolean {
        // Zero means no ticket, and a second authorize for the same id fails.
        if (id == 0L || id != ticket || queued) return false
        prefs.edit().putBoolean("queued", true).apply()
        return true
    }

    fun clear(id: Long): Boolean {
        if (id == 0L || id != ticket) return false
        prefs.edit().remove("pending").remove("queued").apply()
        return true
    }

    /** Consumes a queued ticket and records whether guest enrollment is pending. */
    fun claim(id: Long, enroll: Boolean): Boolean {
        if (!queued || id != ticket) return false
        prefs.edit().remove("pending").remove("queued").putBoolean("guest_enrollment", enroll).apply()
        return true
    }

    fun endEnrollment() {
        if (enrollmentPending) prefs.edit().remove("guest_enrollment").apply()
    }

    companion object {
        const val START = "MANUAL_CONNECT"
        /**
         * Maps a ticket to a request code in 16384..32767; ticket 1 and ticket 16385 both give
         * 16385.
         */
        fun permissionCode(ticket: Long): Int = 16384 + (ticket % 16384).toInt()
    }
}

fun connectionAction(
    request: Long,
    stopping: Boolean,
    wanted: Boolean,
    pending: Boolean,
    active: Boolean,
    status: String,
): ConnectionAction = when {
    // The checks run in order, so an open request beats every other state and a stopping service
    // offers connect.
    request != 0L -> ConnectionAction.CANCEL
    stopping -> ConnectionAction.CONNECT
    active && status == "ПОДКЛЮЧЁН" -> ConnectionAction.DISCONNECT
    wanted || active || pending -> ConnectionAction.CANCEL
    else -> ConnectionAction.CONNECT
}
