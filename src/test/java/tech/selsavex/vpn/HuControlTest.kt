/*
 * Drives HuControl.call directly with the methods and bodies the provider would pass on after its
 * signer check. hu() puts the JSON body into a Bundle under "request" and parses the returned
 * "result" string as JSON. Catalog selection and settings changes must carry the current revision
 * of what they change; stale, unknown or extra fields fail as IllegalArgumentException with a
 * short code. Connecting needs VPN consent and queues a ManualConnection ticket, while
 * disconnecting clears the ticket and stops the service.
 */
package tech.selsavex.vpn

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.URL
import tech.selsavex.vpn.host.StandIns

// The provider hands HU_* to HuControl(context).call only past its signer check, which no
// certificate here passes: these calls are the ones it makes.
@RunWith(RobolectricTestRunner::class)
class HuControlTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    /**
     * A null body sends null extras, as the no-argument calls do.
     */
    private fun hu(method: String, body: JSONObject? = null) = JSONObject(HuControl(c).call(method, null,
        body?.let { Bundle().apply { putString("request", it.toString()) } }).getString("result"))

    /**
     * single() fails unless exactly one server is marked selected.
     */
    private fun selected(state: JSONObject) = state.getJSONArray("servers").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.single { it.getBoolean("selected") }.getString("id")
    }

    @Before
    fun setUp() {
        StandIns.install()
        idleTunnel()
    }

    @Test
    fun catalogSelectionAndSettingsFollowTheirRevisions() {
        // Device sign-in against the account server: opening the page approves the code.
        val account = VpnAccount(c)
        val login = account.start()
        URL(login.getString("verification_uri_complete")).readBytes()
        // poll must return a grant here, since the page was opened first; the !! fails the test
        // otherwise.
        account.save(account.poll(login.getString("device_code"))!!)
        Settings.Global.putInt(c.contentResolver, Settings.Global.BOOT_COUNT, 3)

        val listed = hu("HU_SERVERS")
        // HU_SERVERS and HU_STATE answer with the same JSON.
        assertEquals(listed.toString(), hu("HU_STATE").toString())
        assertEquals("ACCOUNT", listed.getString("account"))
        assertTrue(listed.getBoolean("catalogFresh"))
        val servers = listed.getJSONArray("servers")
        // The first server that is available, supported and not yet selected, so the selection
        // really changes.
        val target = (0 until servers.length()).map { servers.getJSONObject(it) }
            .first { it.getBoolean("available") && it.getBoolean("supported") && !it.getBoolean("selected") }.getString("id")
        val select = JSONObject().put("revision", listed.getString("catalogRevision")).put("id", target)
            .put("reconnect", true)
        // An active, connected tunnel makes reconnect = true start a server switch.
        TunnelService.active = true; TunnelService.status = "ПОДКЛЮЧЁН"
        val switched = hu("HU_SELECT", select)
        assertEquals("SERVER_SWITCH_REQUESTED", switched.getString("result"))
        assertEquals(target, selected(switched))
        assertEquals("SWITCH", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        assertEquals("HU_REQUEST", assertThrows(IllegalArgumentException::class.java) {
            // put mutates select: the same request with a 64-zero revision no longer matches the
            // catalog and is refused as HU_REQUEST.
            hu("HU_SELECT", select.put("revision", "0".repeat(64)))
        }.message)

        // Settings carry their own revision, separate from catalogRevision.
        val change = JSONObject().put("revision", listed.getJSONObject("settings").getString("revision")).put("mode", "vpn")
        assertEquals("SETTINGS_SAVED_NEXT_CONNECTION", hu("HU_SETTINGS", change).getString("result"))
        assertEquals("vpn", RoutingSettings.load(c).mode)
        assertEquals("HU_SETTINGS_CHANGED", assertThrows(IllegalArgumentException::class.java) {
            // The save above advanced the settings revision, so reusing the old one is refused as
            // a changed-settings conflict.
            hu("HU_SETTINGS", change.put("mode", "axm"))
        }.message)
        assertEquals("HU_REQUEST", assertThrows(IllegalArgumentException::class.java) {
            // An unexpected field in the body is refused as HU_REQUEST.
            hu("HU_STATE", JSONObject().put("servers", 1))
        }.message)
    }

    @Test
    fun connectNeedsConsentThenStartsATicketAndDisconnectStops() {
        // Without VPN consent, HU_CONNECT fails before starting anything.
        assertEquals("HU_VPN_PERMISSION", assertThrows(IllegalArgumentException::class.java) { hu("HU_CONNECT") }.message)
        // Per Robolectric's VpnService shadow, a null prepare result means consent is already
        // held.
        ShadowVpnService.setPrepareResult(null)
        assertEquals("CONNECT_REQUESTED", hu("HU_CONNECT").getString("result"))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val start = app.nextStartedService
        assertEquals(ManualConnection.START, start.action)
        // The start intent carries the same ticket ManualConnection stored, and that ticket stays
        // queued for the service.
        assertEquals(ManualConnection(c).ticket, start.getLongExtra("request", 0))
        assertTrue(ManualConnection(c).queued)
        TunnelService.wanted = true
        assertEquals("DISCONNECT_REQUESTED", hu("HU_DISCONNECT").getString("result"))
        // Disconnecting resets the ticket to 0 and sends STOP.
        assertEquals(0L, ManualConnection(c).ticket)
        assertEquals(TunnelService.STOP, app.nextStartedService.action)
    }
}
