package tech.selsavex.vpn

import android.app.Application
import android.content.Context
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostics events waiting for the account server: one JSON line each in a small queue file,
 * sent in one POST and dropped once the server took them. Failures never reach the caller.
 */
object VpnTelemetry {
    private const val ENDPOINT = "https://vpn-service.example/project/vpn/telemetry"
    /** The queue keeps the newest lines only. */
    private const val MAX_EVENTS = 200
    private const val EVERY_MINUTES = 30L
    private val lock = Any()
    private var timer: ScheduledExecutorService? = null

    private fun queue(c: Context) = File(c.filesDir, "telemetry.jsonl")

    fun enqueue(context: Context, event: JSONObject) {
        runCatching {
            synchronized(lock) {
                val file = queue(context)
                val lines = (if (file.isFile) file.readLines() else emptyList()) + event.toString()
                file.writeText(lines.takeLast(MAX_EVENTS).joinToString("\n", postfix = "\n"))
            }
        }
    }

    /** Sends the queue on a background thread, then calls done. */
    fun submit(application: Application, done: () -> Unit) {
        Thread {
            runCatching { send(application) }
            done()
        }.start()
    }

    /** Sends again every half hour while the process lives. */
    @Synchronized
    fun schedule(application: Application) {
        if (timer != null) return
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "AXM telemetry").apply { isDaemon = true } }.also {
            it.scheduleWithFixedDelay({ runCatching { send(application) } }, EVERY_MINUTES, EVERY_MINUTES, TimeUnit.MINUTES)
        }
    }

    private fun send(c: Context) {
        val sent = synchronized(lock) { queue(c).takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() } }
        if (sent.isNullOrEmpty()) return
        val connection = TunnelService.controlConnection(URL(ENDPOINT))
        val status = try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("events", JSONArray(sent.map(::JSONObject)))
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            connection.responseCode
        } finally {
            connection.disconnect()
        }
        if (status !in 200 until 300) return
        // Lines queued while the request ran stay for the next submit.
        synchronized(lock) {
            val file = queue(c)
            val now = if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList()
            val left = now - sent.toSet()
            file.writeText(if (left.isEmpty()) "" else left.joinToString("\n", postfix = "\n"))
        }
    }
}
