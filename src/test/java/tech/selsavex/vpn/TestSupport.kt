// Shared by the Robolectric tests: waiting for other threads' work, and putting per-process state back.
package tech.selsavex.vpn

import android.os.Looper
import java.time.Duration
import java.util.concurrent.locks.LockSupport
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Runs the main looper until [done] holds, as work from other threads arrives; fails after 20 s.
 * Meanwhile Robolectric's clock moves along with real time, as a device's does, so what other
 * threads time with SystemClock sees the time pass.
 */
internal fun await(failure: () -> Any = { "timed out; tunnel ${TunnelService.status}" }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    var last = System.nanoTime()
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end, failure)
        LockSupport.parkNanos(50_000)
        val now = System.nanoTime()
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
        last = now
    }
}

/** TunnelService's companion as a fresh process has it: no tunnel. */
internal fun idleTunnel() = with(TunnelService) {
    active = false; pending = false; wanted = false; stopping = false
    status = "ОТКЛЮЧЁН"; serverName = ""; country = ""; connectedAt = 0
}

/** The diagnostics writer is made once per process: a fresh one writes under this test's files. */
internal fun freshDiagnostics() = VpnDiagnostics::class.java.getDeclaredField("writer").apply { isAccessible = true }.set(null, null)
