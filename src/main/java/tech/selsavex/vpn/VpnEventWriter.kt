/*
 * Appends diagnostic events as one JSON object per line to events.jsonl and keeps older lines in
 * numbered files, with the oldest in the highest number. record cleans up the version and server
 * fields and can skip repeats of the same event, reason and server within a time window. It then
 * rotates the files if the append would pass the size limit and hands the object to the optional
 * sink. record and export share the instance lock, so export's reading cannot interleave with a
 * rotation by the same writer.
 */
package tech.selsavex.vpn

import android.os.Process
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/**
 * limit is the byte size that triggers rotation of events.jsonl, and files counts that file plus
 * the numbered ones. With files 4 the writer keeps events.jsonl and events.1 to events.3.
 */
class VpnEventWriter(
    private val directory: File,
    version: String,
    private val versionCode: Long,
    private val limit: Int = 256 * 1024,
    private val files: Int = 4,
    private val sink: ((JSONObject) -> Unit)? = null
) {
    /**
     * Anything other than 1 to 40 characters of letters, digits and . + _ - is written as unknown.
     */
    private val version = version.takeIf { it.matches(Regex("[0-9A-Za-z.+_-]{1,40}")) } ?: "unknown"
    /**
     * It holds the time of the last written event per throttle key, in elapsedRealtime
     * milliseconds.
     */
    private val last = linkedMapOf<String, Long>()
    private val current get() = File(directory, "events.jsonl")

    init {
        require(limit >= 1024 && files in 1..8)
    }

    @Synchronized
    fun record(
        event: VpnEvent,
        reason: VpnReason = VpnReason.NONE,
        server: String = "",
        session: Int = 0,
        generation: Long = 0,
        healthy: Boolean? = null,
        durationMs: Long? = null,
        error: Throwable? = null,
        throttleMs: Long = 0
    ): Boolean = runCatching {
        // elapsedRealtime is monotonic, so throttle gaps are unaffected by changes to the wall
        // clock that the utc field comes from.
        val elapsed = SystemClock.elapsedRealtime()
        // Servers that don't match a lowercase slug of up to 32 characters are recorded as unknown
        // and share one throttle key.
        val slug = server.takeIf { it.matches(Regex("[a-z0-9][a-z0-9-]{0,31}")) } ?: "unknown"
        val key = "${event.name}:${reason.name}:$slug"
        // Identical events within the throttle window are treated as already written
        if (throttleMs > 0) {
            val previous = last[key]
            // For example, with throttleMs 5000 and a previous write at 10000, a call at 14999 is
            // skipped and a call at 15000 is written.
            if (previous != null && elapsed - previous in 0 until throttleMs) return true
        }
        val json = JSONObject()
            .put("schema", 1)
            .put("utc", Instant.now().toString())
            .put("elapsed_ms", elapsed)
            .put("pid", Process.myPid())
            .put("version", version)
            .put("version_code", versionCode)
            .put("event", event.name.lowercase(Locale.ROOT))
            .put("reason", reason.name.lowercase(Locale.ROOT))
            .put("server", slug)
            .put("session", session)
            .put("generation", generation)
        if (healthy != null) json.put("healthy", healthy)
        if (durationMs != null) json.put("duration_ms", durationMs.coerceAtLeast(0))
        if (error != null) {
            json.put("error", VpnDiagnostics.errorCode(error))
            if (error is AccountError) json.put("http_status", error.statusCode.coerceIn(0, 599))
        }
        // The size check counts encoded bytes, and a line over 2048 bytes makes record return
        // false without writing.
        val line = "$json\n".toByteArray()
        check(line.size <= 2048)
        check(directory.isDirectory || directory.mkdirs())
        // Rotate: drop the oldest file, shift the numbered ones up, move the current file to slot 1
        if (current.length() + line.size > limit) {
            // With files 4, this deletes events.3, the loop renames events.2 to events.3 and
            // events.1 to events.2, and the current file becomes events.1. With files 1, the
            // current file is simply deleted.
            File(directory, "events.${files - 1}.jsonl").apply {
                if (files > 1 && exists()) check(delete())
            }
            for (index in files - 2 downTo 1) {
                val source = File(directory, "events.$index.jsonl")
                if (source.exists()) check(source.renameTo(File(directory, "events.${index + 1}.jsonl")))
            }
            if (current.exists()) {
                if (files == 1) check(current.delete())
                else check(current.renameTo(File(directory, "events.1.jsonl")))
            }
        }
        // After a rotation this starts a new events.jsonl.
        current.appendBytes(line)
        // A failing sink does not undo the write or change the result.
        runCatching { sink?.invoke(json) }
        // This is updated only after the append succeeds, so a failed write is not throttled on
        // retry.
        last[key] = elapsed
        true
    }.getOrDefault(false)

    @Throws(IOException::class)
    fun export(output: OutputStream) {
        // Files are read into memory under the lock, oldest first, and the write to output happens
        // after the lock is released, so a slow stream does not block record.
        val bytes = synchronized(this) {
            ByteArrayOutputStream().use { buffer ->
                for (index in files - 1 downTo 1) {
                    // Missing numbered files are skipped, so export works before any rotation has
                    // happened.
                    val file = File(directory, "events.$index.jsonl").takeIf(File::isFile) ?: continue
                    file.inputStream().use { it.copyTo(buffer) }
                }
                current.takeIf(File::isFile)?.inputStream()?.use { it.copyTo(buffer) }
                buffer.toByteArray()
            }
        }
        output.write(bytes)
    }
}
