/*
 * Decides which connection errors are worth retrying and how long to wait between attempts,
 * backing off from 5 to 60 seconds.
 */
package tech.selsavex.vpn

import java.io.IOException

object ConnectionResume {
    fun transient(error: Throwable) = when (error) {
        is AccountError -> error.statusCode >= 500 || error.statusCode == 429 || error.statusCode == 409
            && error.code in setOf("session_expired", "revocation_pending")
        is IOException -> true
        else -> error.message in setOf("no_network", "no_available_servers")
    }

    /**
     * Attempts below 0 or above 3 are clamped, so attempt 7 waits 60 s.
     */
    fun delayMs(attempt: Int) = longArrayOf(5_000, 15_000, 30_000, 60_000)[attempt.coerceIn(0, 3)]
}
