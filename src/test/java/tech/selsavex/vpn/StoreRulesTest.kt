/*
 * Checks stored state and the account client against the Robolectric application and the account
 * server the tests run against. It covers SecureStore persistence and encryption across instances,
 * ManualConnection's one-time tickets, VpnAccount's sign-in, token and guest flows, and when a
 * boot broadcast starts the restore service.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tech.selsavex.vpn.host.StandIns

/** Encrypted store, manual tickets, account client, boot restore. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Well-formed account token of "axmv_" and 43 characters, which the server still answers with
     * 403.
     */
    private val token = JSONObject().put("access_token", "axmv_" + "a".repeat(43))

    @Before fun setUp() = StandIns.install()

    @Test fun storeKeepsValuesEncryptedAcrossInstances() {
        // Each step uses a new SecureStore, so every value must come back from preferences.
        assertNull(SecureStore(app).load())
        SecureStore(app).add(listOf("vless://a", "vless://b", "vless://a"))
        SecureStore(app).add(listOf("vless://b"))
        // add skips duplicates and keeps the first-seen order.
        assertEquals(listOf("vless://a", "vless://b"), SecureStore(app).all())
        // After the adds, load returns b, the entry added last.
        assertEquals("vless://b", SecureStore(app).load())
        SecureStore(app).select(0); SecureStore(app).select(2)
        // select(2) is past the two entries and leaves the selection at index 0.
        assertEquals("vless://a", SecureStore(app).load())
        SecureStore(app).run { saveAccount("{\"account\":1}"); saveGuest("{\"guest\":1}"); saveCnLink("vless://cn") }
        val secret = SecureStore(app).guestInstallationSecret()
        SecureStore(app).run {
            assertEquals(listOf("{\"account\":1}", "{\"guest\":1}", "vless://cn", secret), listOf(account(), guest(), cnLink(), guestInstallationSecret()))
        }
        val stored = app.getSharedPreferences("secure_store", Context.MODE_PRIVATE).all.values.joinToString()
        // None of these plain values appears in the stored preferences.
        listOf("vless", "account", "guest", secret).forEach { assertFalse(it, it in stored) }
    }

    @Test fun manualTicketIsAuthorizedOnceAndClaimed() {
        val m = ManualConnection(app)
        val t = m.begin()
        // A second begin throws while a ticket is outstanding.
        assertThrows(IllegalStateException::class.java) { m.begin() }
        // claim succeeds only after authorize, and each works once per ticket.
        assertFalse(m.claim(t, true))
        assertFalse(m.authorize(t + 1))
        assertTrue(m.authorize(t)); assertFalse(m.authorize(t))
        assertTrue(m.claim(t, true)); assertFalse(m.claim(t, true))
        assertTrue(m.enrollmentPending)
        m.endEnrollment(); assertFalse(m.enrollmentPending)
        val u = m.begin()
        // The next ticket is the previous one plus one; clear ends it so it can no longer be
        // authorized.
        assertEquals(t + 1, u)
        assertTrue(m.clear(u)); assertFalse(m.authorize(u))
    }

    @Test fun accountSignInAndTokens() {
        val account = VpnAccount(app)
        val start = account.start()
        val code = start.getString("device_code")
        // poll returns null until the code is approved, which happens when its page is opened.
        // Once the code has been used, polling again is denied.
        assertNull(account.poll(code))
        assertEquals(200, (URL(start.getString("verification_uri_complete")).openConnection() as HttpURLConnection).responseCode)
        val signed = account.poll(code)!!
        assertEquals("account_login_denied", assertThrows(IllegalStateException::class.java) { account.poll(code) }.message)
        assertEquals("invalid_account_token", assertThrows(IllegalArgumentException::class.java) {
            // save refuses a token with the "axmg_" prefix.
            account.save(JSONObject().put("access_token", "axmg_" + "a".repeat(43))) }.message)
        account.save(signed)
        assertEquals(signed.getString("access_token"), VpnAccount(app).effective()!!.getString("access_token"))
        fun refused(t: String) = assertThrows(AccountError::class.java) { VpnAccount(app, JSONObject().put("access_token", t)).connect() }
            .let { "${it.statusCode} ${it.code}" }
        // The server answers the well-formed token with 403 access_denied and a short one with 401
        // invalid_token.
        assertEquals("403 access_denied", refused(token.getString("access_token")))
        assertEquals("401 invalid_token", refused("axmv_short"))
    }

    @Test fun accountRefusesForeignLoginPageAndLargeReplies() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The start reply sends the login page to another host and port, the token path answers
        // 429, and every other path returns just over 65536 bytes.
        server.createContext("/") { x ->
            val path = x.requestURI.path
            x.sendResponseHeaders(if (path.endsWith("token")) 429 else 200, 0)
            x.responseBody.use { it.write(when { path.endsWith("start") -> """{"verification_uri_complete":"https://cabinet.vpn-service.example:8443/vpn-login.html"}"""
                path.endsWith("token") -> "{}"; else -> "{\"x\":\"${"x".repeat(65_536)}\"}" }.toByteArray()) }
        }
        server.start()
        val port = System.getProperty(StandIns.PORT)
        // Points the client at this server; the finally block puts the old port back for later
        // tests.
        System.setProperty(StandIns.PORT, "${server.address.port}")
        try {
            val account = VpnAccount(app, token)
            // A login URL on another origin is refused, and 429 makes poll return null as in the
            // pending case above. The oversized reply is refused.
            assertEquals("account_login_url_invalid", assertThrows(IllegalStateException::class.java) { account.start() }.message)
            assertNull(account.poll("c"))
            assertEquals("account_response_too_large", assertThrows(IllegalStateException::class.java) { account.me() }.message)
        } finally {
            System.setProperty(StandIns.PORT, port); server.stop(0)
        }
    }

    @Test fun guestUsesGuestPaths() {
        val guest = VpnAccount(app).startGuest()
        assertTrue(VpnAccount.isGuest(guest))
        // A second startGuest returns the same guest.
        assertEquals(guest.toString(), VpnAccount(app).startGuest().toString())
        val servers = VpnAccount(app).servers().getJSONArray("servers")
        assertTrue(servers.length() > 0)
        // The guest's server list holds no manual entries.
        for (i in 0 until servers.length()) assertFalse(servers.getJSONObject(i).optBoolean("manual"))
        val generation = VpnAccount(app).connect().getLong("generation")
        // A heartbeat with a generation other than the one connect returned gets 409
        // generation_mismatch.
        assertEquals("409 generation_mismatch", assertThrows(AccountError::class.java) { VpnAccount(app).heartbeat(generation + 1) }
            .let { "${it.statusCode} ${it.code}" })
        VpnAccount(app).save(token)
        // A saved account token takes over from the guest.
        assertEquals(token.toString(), VpnAccount(app).effective().toString())
    }

    @Test fun bootRestoresOnlyWhenAllowed() {
        idleTunnel()
        // Sends the boot broadcast, runs the main looper, and returns the action of the service it
        // started, or null.
        fun boot(): String? {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.action
        }
        AutoConnect.remember(app, true)
        ShadowVpnService.setPrepareResult(null)
        // Restore is refused without an account, while VPN consent is pending, with the remembered
        // state off, or with bootRestore false.
        assertNull(boot())
        VpnAccount(app).save(token)
        assertEquals("BOOT_RESTORE", boot())
        ShadowVpnService.setPrepareResult(Intent())
        assertNull(boot())
        ShadowVpnService.setPrepareResult(null)
        AutoConnect.remember(app, false)
        assertNull(boot())
        AutoConnect.remember(app, true)
        RoutingSettings(bootRestore = false).save(app)
        assertNull(boot())
    }
}
