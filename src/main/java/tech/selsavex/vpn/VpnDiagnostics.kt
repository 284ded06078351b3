/*
 * Gives the app one shared diagnostics writer. It is created lazily on first use under the
 * object's lock and kept for the life of the process. It writes into a diagnostics folder under
 * the app's files directory and forwards each event it writes to VpnTelemetry. record is
 * fire-and-forget and swallows any failure while building the writer or writing, whereas export
 * lets its exceptions reach the caller. errorCode turns a Throwable into a short code for the
 * event records.
 */
package tech.selsavex.vpn

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

object VpnDiagnostics {
    private var writer: VpnEventWriter? = null

    @Synchronized
    private fun writer(context: Context): VpnEventWriter {
        writer?.let { return it }
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // The sink holds the application context, not the context of whichever caller happened to
        // create the writer.
        val app = context.applicationContext
        return VpnEventWriter(
            directory = File(context.filesDir, "diagnostics"),
            version = info.versionName ?: "unknown",
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION") info.versionCode.toLong()
            },
            sink = { event -> VpnTelemetry.enqueue(app, event) }
        ).also { writer = it }
    }

    fun record(
        context: Context,
        event: VpnEvent,
        reason: VpnReason = VpnReason.NONE,
        server: String = "",
        session: Int = 0,
        generation: Long = 0,
        healthy: Boolean? = null,
        durationMs: Long? = null,
        error: Throwable? = null,
        throttleMs: Long = 0
    ) {
        // Errors from getPackageInfo, from writer creation or from the write are dropped, and the
        // writer's Boolean result is ignored, so record never throws to its caller.
        runCatching {
            writer(context).record(
                event,
                reason,
                server,
                session,
                generation,
                healthy,
                durationMs,
                error,
                throttleMs
            )
        }
    }

    fun export(context: Context, output: OutputStream) = writer(context).export(output)

    /**
     * The message is matched first, so an IOException whose message is "no_network" yields
     * "no_network" rather than "io_error". Among the type checks, SocketTimeoutException and
     * SSLException are IOException subclasses, so they have to stay above the IOException branch
     * or they would map to io_error.
     */
    fun errorCode(error: Throwable): String = when (error.message) {
        "login_required", "missing_link" -> "login_required"
        "access_denied", "invalid_token" -> "access_denied"
        "revocation_pending" -> "revocation_pending"
        "no_available_servers" -> "no_available_servers"
        "connection_limit" -> "connection_limit"
        "no_selected_apps" -> "no_selected_apps"
        "vpn_permission" -> "vpn_permission"
        "no_network" -> "no_network"
        "cancelled" -> "cancelled"
        "session_expired", "generation_mismatch" -> "session_expired"
        else -> when (error) {
            is AccountError -> "account_http_error"
            is SocketTimeoutException -> "timeout"
            is SSLException -> "tls_error"
            is IOException -> "io_error"
            is SecurityException -> "permission_error"
            is IllegalArgumentException -> "invalid_data"
            else -> "operation_failed"
        }
    }
}
