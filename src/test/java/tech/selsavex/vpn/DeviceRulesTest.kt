/*
 * Tests device-side diagnostics and update rules under Robolectric, each starting from
 * StandIns.install() in the app's files directory. The event writer throttles repeats, cleans
 * fields, rotates by size and exports only what it kept. Exceptions map to fixed diagnostic codes,
 * and queued telemetry stays on disk until a send gets through. The release feed is refused for
 * layout, type, version or platform faults before its signature is checked. Bounded copying
 * enforces a byte limit and a deadline, and geo data files are copied again only when empty or
 * when the package update stamp changes.
 */
package tech.selsavex.vpn

import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.selsavex.vpn.host.StandIns

/** Event log, error codes, telemetry, release feed, geo files. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StandIns.install()

    /**
     * The writer gets a 1024-byte limit and 3 files; lines() exports everything still kept and
     * parses each non-empty line as a JSON object.
     */
    @Test fun eventLogThrottlesRotatesAndExports() {
        val dir = File(app.filesDir, "log")
        val w = VpnEventWriter(dir, "1.0 beta", 7, limit = 1024, files = 3)
        fun lines() = ByteArrayOutputStream().also(w::export).toString().lines().filter { it.isNotEmpty() }.map(::JSONObject)
        w.record(VpnEvent.NETWORK_LOST, server = "nl-1", throttleMs = 5_000)
        SystemClock.sleep(4_999)
        // At 4,999 ms the same event and server are still inside the 5,000 ms window: record
        // returns true, yet the export below shows this call was not written.
        assertTrue(w.record(VpnEvent.NETWORK_LOST, server = "nl-1", throttleMs = 5_000))
        // This call differs from the throttled one in server and error and is written even inside
        // the window; its server "NL 1" is exported as "unknown".
        w.record(VpnEvent.NETWORK_LOST, server = "NL 1", error = AccountError("x", 700), throttleMs = 5_000)
        SystemClock.sleep(1)
        // Now a full 5,000 ms after the first write, so the window has passed and the line is
        // written again, giving three lines from four calls.
        w.record(VpnEvent.NETWORK_LOST, server = "nl-1", throttleMs = 5_000)
        val first = lines()
        assertEquals(listOf("nl-1", "unknown", "nl-1"), first.map { it.getString("server") })
        // The "1.0 beta" version is exported as "unknown", and HTTP status 700 comes out as "599"
        // under the generic account error code.
        assertEquals(listOf("unknown", "account_http_error", "599"),
            listOf("version", "error", "http_status").map { first[1].getString(it) })
        // Thirty heartbeats overflow the 1024-byte limit, so the writer rotates into numbered
        // files and never keeps more than three.
        repeat(30) { w.record(VpnEvent.HEARTBEAT_OK, session = it) }
        assertEquals(listOf("events.1.jsonl", "events.2.jsonl", "events.jsonl"), dir.list()!!.sorted())
        val sessions = lines().map { it.getInt("session") }
        // Whatever survived rotation is one unbroken run of the newest sessions ending at 29, in
        // order; the earlier network lines have been rotated out.
        assertEquals((30 - sessions.size until 30).toList(), sessions)
        // With files = 1 there are no numbered files: the writer keeps only events.jsonl, however
        // many records arrive.
        val one = VpnEventWriter(File(app.filesDir, "one"), "1", 1, limit = 1024, files = 1)
        repeat(10) { one.record(VpnEvent.HEARTBEAT_OK) }
        assertEquals(listOf("events.jsonl"), File(app.filesDir, "one").list()!!.toList())
    }

    @Test fun errorCodes() {
        // Checks are ordered from specific to general: SocketTimeoutException and SSLException are
        // IOExceptions, yet they keep their own codes. The 409 and 401 account errors also differ
        // from a plain 500.
        mapOf(AccountError("generation_mismatch", 409) to "session_expired", IllegalStateException("missing_link") to "login_required",
            AccountError("invalid_token", 401) to "access_denied", AccountError("x", 500) to "account_http_error",
            SocketTimeoutException() to "timeout", SSLException("x") to "tls_error", IOException() to "io_error",
            SecurityException() to "permission_error", IllegalArgumentException() to "invalid_data", RuntimeException() to "operation_failed",
        ).forEach { (error, code) -> assertEquals("$error", code, VpnDiagnostics.errorCode(error)) }
    }

    @Test fun telemetryIsSentAndLeavesQueue() {
        freshDiagnostics()
        // True only if the submit callback ran within 30 seconds. The offline case shows that the
        // callback runs even when the send fails.
        fun submit() = CountDownLatch(1).also { done -> VpnTelemetry.submit(app) { done.countDown() } }.await(30, TimeUnit.SECONDS)
        val queue = File(app.filesDir, "telemetry.jsonl")
        StandIns.offline {
            VpnDiagnostics.record(app, VpnEvent.TUNNEL_STARTED, server = "nl-1")
            assertTrue(submit())
            // While offline, the submitted event remains in the queue file.
            assertTrue(queue.readText().contains("\"tunnel_started\""))
        }
        assertTrue(submit())
        // Once a send succeeds, the queue file is left empty rather than deleted.
        assertEquals("", queue.readText())
    }

    @Test fun releaseFeedRefusedBeforeSignature() {
        val base = File("stubs/host/data/updates/android-x86_64/latest.json").readText()
        val x86 = "android-x86_64"
        // Returns the message parse threw; the !! fails the test if parse accepted the text.
        fun fault(text: String, platform: String = x86) = runCatching { VpnRelease.parse(text, platform) }.exceptionOrNull()!!.message
        val signature = "P256 signature rejected"
        // The unchanged feed passes every structural check and fails only at the signature, so any
        // other message means a check ran earlier.
        assertEquals(signature, fault(base))
        // Each variant breaks one rule: a duplicate key, trailing text, a renamed file, a float or
        // string in place of an integer, and an older version. Each must be refused with a message
        // other than the signature one.
        listOf(base.replace("\"size\": 90", "\"size\": 90, \"size\": 90"), "$base x", base.replace("VPN-2.apk", "VPN-3.apk"),
            base.replace(": 2,", ": 2.0,"), base.replace(": 2,", ": \"2\","),
            base.replace("\"version\": \"1.0.1\"", "\"version\": \"1.0\""),
        ).forEach { assertNotEquals(it, signature, fault(it)) }
        // The x86_64 feed asked for as arm64 is refused before the signature.
        assertNotEquals(signature, fault(base, "android-arm64-v8a"))
        // Even with the feed text and the requested platform agreeing on armeabi-v7a, the feed is
        // still refused before the signature.
        assertNotEquals(signature, fault(base.replace(x86, "android-armeabi-v7a"), "android-armeabi-v7a"))
    }

    @Test fun boundedCopyLimitAndDeadline() {
        val out = ByteArrayOutputStream()
        // The constant clock 0 never reaches the deadline, and exactly 10 bytes under a limit of
        // 10 are accepted and counted.
        assertEquals(10L, VpnRelease.copyBounded(ByteArrayInputStream(ByteArray(10)), out, 10, 1, { 0L }))
        assertEquals(10, out.size())
        // Ten bytes against a limit of 9 are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VpnRelease.copyBounded(ByteArrayInputStream(ByteArray(10)), out, 9, 1, { 0L }) }
        val clock = listOf(0L, 1L).iterator()
        val late = ByteArrayOutputStream()
        // The clock reads 0 and then 1; a third reading would throw NoSuchElementException, so the
        // deadline stops the copy by its second reading at the latest.
        assertThrows(SocketTimeoutException::class.java) { VpnRelease.copyBounded(ByteArrayInputStream(ByteArray(10)), late, 10, 1, { clock.next() }) }
        // The timeout comes before any byte is written to the output.
        assertEquals(0, late.size())
    }

    @Test fun geoFilesCopiedOncePerPackageStamp() {
        val geoip = File(app.filesDir, "geoip.dat")
        GeoAssets.ensure(app)
        val size = geoip.length()
        assertTrue(size > 0)
        // With the package stamp unchanged, a non-empty file is left alone even though its content
        // is wrong.
        geoip.writeText("x"); GeoAssets.ensure(app)
        assertEquals(1L, geoip.length())
        // An empty file is copied again at the same stamp.
        geoip.writeText(""); GeoAssets.ensure(app)
        assertEquals(size, geoip.length())
        geoip.writeText("x")
        // A new lastUpdateTime is a new stamp, so the next ensure call overwrites even the
        // non-empty "x".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 5
        GeoAssets.ensure(app)
        assertEquals(size, geoip.length())
    }
}
