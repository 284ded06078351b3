package tech.selsavex.vpn

/** Decides whether a tunnel that was running before an update is started again. */
object VpnResumePolicy {
    /**
     * A little longer than the 5-minute install lease, so a confirmed install still resumes.
     */
    private const val WINDOW_MS = 6 * 60_000L

    /** Made in this boot (both counts known and equal) and not long ago. */
    fun fresh(intentAt: Long, now: Long, intentBoot: Int, currentBoot: Int): Boolean =
        intentBoot >= 0 && currentBoot >= 0 && intentBoot == currentBoot &&
            intentAt >= 0 && now - intentAt in 0..WINDOW_MS

    fun eligible(
        enabled: Boolean,
        target: Long,
        code: Long,
        intentAt: Long,
        now: Long,
        intentBoot: Int,
        currentBoot: Int,
        prepared: Boolean,
        hasAccount: Boolean,
    ): Boolean = enabled && target > 0 && code == target &&
        fresh(intentAt, now, intentBoot, currentBoot) && prepared && hasAccount
}
