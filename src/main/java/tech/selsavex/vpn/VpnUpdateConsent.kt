/*
 * Pure checks that gate an update: a matching positive session and non-null nonce, a foreground
 * lease at most five minutes ahead, and reaching the target version.
 */
package tech.selsavex.vpn

object VpnUpdateConsent {
    private const val MAX_LEASE_MS = 5 * 60_000L

    fun matches(session: Int, stored: Int, nonce: String?, expected: String?): Boolean =
        session > 0 && session == stored && nonce != null && nonce == expected

    fun allows(lease: Long, now: Long, foreground: Boolean): Boolean =
        foreground && lease > now && lease - now <= MAX_LEASE_MS

    fun installed(session: Int, target: Long, current: Long): Boolean =
        session > 0 && target > 0L && current >= target
}
