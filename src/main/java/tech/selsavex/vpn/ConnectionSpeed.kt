/*
 * Measures download speed in megabits per second by fetching 1 MiB from a fixed HTTPS endpoint
 * through a SOCKS proxy on loopback. A scheduled guard disconnects the request after 20 seconds.
 * The finally block cancels the guard and closes both the executor and the connection on every
 * exit.
 */
package tech.selsavex.vpn

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

object ConnectionSpeed {
    private const val bytes = 1 shl 20
    private const val warmup = bytes / 32

    fun download(): Double {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 17892))
        val req = URL("https://speed.cloudflare.com/__down?bytes=$bytes").openConnection(proxy) as HttpsURLConnection
        val guard = Executors.newSingleThreadScheduledExecutor()
        val deadline = SystemClock.elapsedRealtime() + 20_000
        val cancel = guard.schedule(Runnable { req.disconnect() }, 20, TimeUnit.SECONDS)
        try {
            req.connectTimeout = 5_000
            req.readTimeout = 8_000
            req.instanceFollowRedirects = false
            req.useCaches = false
            req.setRequestProperty("Accept-Encoding", "identity")
            // Any status other than 200 fails, including redirects, which are not followed.
            check(req.responseCode == HttpURLConnection.HTTP_OK)
            var start = 0L
            var total = 0
            req.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                var left = bytes
                // Timing starts once exactly the warmup bytes have been read
                while (left > 0) {
                    val read = bytes - left
                    if (read == warmup) start = SystemClock.elapsedRealtimeNanos()
                    // Reads are capped so the count lands exactly on the warmup size of 32,768
                    // bytes before timing starts.
                    val n = input.read(buffer, 0, minOf(buffer.size, if (read < warmup) warmup - read else left))
                    check(n > 0)
                    left -= n
                    total += n
                    // After 3 seconds of timing and at least 98,304 bytes, the sample counts as
                    // long enough and reading stops.
                    if (start > 0 && total >= warmup * 3 && SystemClock.elapsedRealtimeNanos() - start >= 3_000_000_000L)
                        break
                }
            }
            val seconds = (SystemClock.elapsedRealtimeNanos() - start) / 1e9
            // A run that ends past the 20-second deadline is reported as a timeout instead of a
            // result.
            if (SystemClock.elapsedRealtime() >= deadline) throw SocketTimeoutException()
            // Warmup bytes are left out: 1,015,808 timed bytes in 2 seconds give about 4.06
            // Mbit/s.
            return (total - warmup) * 8 / seconds / 1e6
        } finally {
            cancel.cancel(false)
            guard.shutdownNow()
            req.disconnect()
        }
    }
}
