/*
 * Drives TunnelService end to end under Robolectric. A head-unit call, account switch, boot start
 * or package broadcast starts a service intent, and deliver() runs it as the system would. The
 * tests then wait on the companion's flags, the account server, the tunnel the shadow VPN builder
 * recorded, the config LibXray runs and the diagnostics events file. setUp resets these for each
 * test, and tearDown waits until the service is idle so no test sees another's tunnel.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import java.io.File
import java.net.InetAddress
import java.net.URL
import libXray.LibXray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import tech.selsavex.vpn.host.ShadowVpnBuilder
import tech.selsavex.vpn.host.StandIns

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built on the first delivery and reused, so later intents reach the same service instance.
     */
    private var service: ServiceController<TunnelService>? = null
    private var startId = 0

    @Before
    fun setUp() {
        StandIns.install()
        ShadowVpnBuilder.reset()
        // A null prepare result means VPN consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        idleTunnel()
        // Each test gets its own diagnostics writer, so events() sees only that test's events.
        freshDiagnostics()
    }

    @After
    fun tearDown() {
        service?.destroy()
        // Waiting for the flags to clear keeps a stopping tunnel from leaking into the next test.
        await { !TunnelService.active && !TunnelService.pending && !TunnelService.stopping }
    }

    /** Runs the service intent the app started last, as the system would. */
    private fun deliver() {
        // Takes the intent off the started queue, so each started intent is delivered once.
        val intent = shadowOf(app).nextStartedService
        // Each delivery passes flags 0 and a new start id.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(TunnelService::class.java, intent).create())
            .startCommand(0, ++startId)
    }

    private fun connected() = await { TunnelService.status == "ПОДКЛЮЧЁН" }

    /**
     * Each line is a JSON object, of which only the "event" field is kept, in write order.
     */
    private fun events() = File(app.filesDir, "diagnostics/events.jsonl").readLines().map { JSONObject(it).getString("event") }

    private fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name }
    })

    private fun huConnect() {
        HuControl(app).call("HU_CONNECT", null, null)
        deliver()
    }

    /** The device sign-in: the stand-in approves the code when its page is opened. */
    private fun signIn(): JSONObject {
        val account = VpnAccount(app)
        val login = account.start()
        URL(login.getString("verification_uri_complete")).openConnection().getInputStream().close()
        return account.poll(login.getString("device_code"))!!
    }

    /**
     * Address of the first vnext of the first outbound in the config the core is running.
     */
    private fun proxyAddress() = JSONObject(LibXray.running!!).getJSONArray("outbounds").getJSONObject(0)
        .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address")

    @Test
    fun manualConnectWithoutAccountEnrollsGuestAndBuildsTunnel() {
        install("ru.sberbankmobile")
        install("org.example.maps")
        // Of the two listed apps only the installed one is excluded, and the catalog's installed
        // direct app joins it.
        RoutingSettings(appMode = "exclude", apps = setOf("org.example.maps", "org.example.absent")).save(app)
        huConnect()
        connected()
        val account = VpnAccount(app)
        assertTrue(VpnAccount.isGuest(account.guest()))
        assertTrue(account.me().getBoolean("connected"))
        val tunnel = ShadowVpnBuilder.last!!
        // The shadow writes addresses as InetAddress.hostAddress does.
        val routes = LocalNetwork.tunnelRoutes(true).map { InetAddress.getByName(it.substringBefore('/')).hostAddress + "/" + it.substringAfter('/') }
        assertEquals(routes, tunnel.routes)
        assertEquals(setOf("ru.sberbankmobile", "org.example.maps"), tunnel.disallowedApps.toSet())
        assertEquals(emptyList<String>(), tunnel.allowedApps)
        // The first automatic server of the stand-in's list; the unavailable one is never chosen.
        assertEquals("nl1.vpn-service.example", proxyAddress())
        assertEquals("AXM NL", TunnelService.serverName)
        assertEquals("NL", TunnelService.country)
        // A connect leaves active and wanted set and pending cleared, and is remembered for auto
        // start.
        assertTrue(TunnelService.active && TunnelService.wanted && !TunnelService.pending)
        assertTrue(AutoConnect.wasOn(app))
    }

    @Test
    fun userStopReleasesSessionAndClearsFlags() {
        huConnect()
        connected()
        HuControl(app).call("HU_DISCONNECT", null, null)
        deliver()
        await { TunnelService.status == "ОТКЛЮЧЁН" }
        // A user stop clears every flag, releases the server session, stops the core and forgets
        // the auto-start state.
        assertFalse(TunnelService.active || TunnelService.pending || TunnelService.wanted || TunnelService.stopping)
        assertFalse(VpnAccount(app).me().getBoolean("connected"))
        assertEquals(null, LibXray.running)
        assertFalse(AutoConnect.wasOn(app))
        assertTrue(events().containsAll(listOf("stop_requested", "session_released", "tunnel_stopped")))
    }

    @Test
    fun transientFailureRetriesThenConnects() {
        StandIns.offline {
            huConnect()
            // While offline the attempt fails and a retry is scheduled, with the service still
            // pending and wanted.
            await { "retry_scheduled" in events() }
            assertTrue(TunnelService.pending && TunnelService.wanted)
            assertTrue(TunnelService.status.startsWith("ПОДКЛЮЧЕНИЕ"))
        }
        // The retry comes after ConnectionResume.delayMs(0) and enrolls the guest then.
        connected()
        assertTrue(VpnAccount.isGuest(VpnAccount(app).guest()))
    }

    @Test
    fun withoutNetworkWaitsThenConnectsWhenOneComes() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setDefaultNetworkActive(false)
        huConnect()
        // With no active default network the service waits rather than failing, staying pending
        // but not active.
        await { TunnelService.status == "ОЖИДАЕМ СЕТЬ" }
        assertTrue(TunnelService.pending && !TunnelService.active)
        // Turning the network on is enough; no new intent is delivered.
        connectivity.setDefaultNetworkActive(true)
        connected()
        assertTrue(events().containsAll(listOf("network_wait", "network_available")))
    }

    @Test
    fun rejectedTokenStopsWithMessage() {
        VpnAccount(app).save(JSONObject().put("access_token", "axmv_" + "a".repeat(43)))
        huConnect()
        await { TunnelService.status.startsWith("НЕ УДАЛОСЬ") }
        // A rejected token is not retried: the flags clear, the status carries the server's code,
        // and no tunnel is built.
        assertEquals("НЕ УДАЛОСЬ: access_denied", TunnelService.status)
        assertFalse(TunnelService.active || TunnelService.pending || TunnelService.wanted)
        assertEquals(null, ShadowVpnBuilder.last)
    }

    @Test
    fun switchReconnectsToNewlySelectedServer() {
        VpnAccount(app).save(signIn())
        huConnect()
        connected()
        assertEquals("AXM NL", TunnelService.serverName)
        // HuControl trusts its catalog only within the boot it was fetched in.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        val hu = HuControl(app)
        // The revision from HU_SERVERS must go with the HU_SELECT request.
        val revision = JSONObject(hu.call("HU_SERVERS", null, null).getString("result")).getString("catalogRevision")
        val request = JSONObject().put("revision", revision).put("id", "fi-manual").put("reconnect", true)
        hu.call("HU_SELECT", null, Bundle().apply { putString("request", request.toString()) })
        deliver()
        // The switch releases the old session and reconnects to the newly selected server.
        await { TunnelService.serverName == "AXM FI" && TunnelService.status == "ПОДКЛЮЧЁН" }
        assertEquals("fi1.vpn-service.example", proxyAddress())
        assertTrue(events().containsAll(listOf("profile_changed", "session_released")))
    }

    @Test
    fun accountSwitchReconnectsOnNewAccountAndRefusesBadOne() {
        huConnect()
        connected()
        val guest = VpnAccount(app).guest()!!
        // The screen's receiver, as its sign-in hands it on; it toasts the answer.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun switchTo(account: JSONObject) {
            app.startService(Intent(app, TunnelService::class.java).setAction(TunnelService.ACCOUNT_SWITCH)
                .putExtra("account", account.toString()).putExtra("receiver", LoginResultReceiver(screen, Handler(screen.mainLooper))))
            deliver()
        }
        // A malformed token is refused: the tunnel stays up and no account is saved.
        switchTo(JSONObject().put("access_token", "axmv_short"))
        await { ShadowToast.getTextOfLatestToast() == "Аккаунт не сменён" }
        assertTrue(TunnelService.active && VpnAccount(app).saved() == null)
        ShadowVpnBuilder.reset()
        switchTo(signIn())
        // A valid account reconnects the tunnel under it, and the guest's session is released on
        // the server.
        await { ShadowVpnBuilder.last != null && TunnelService.status == "ПОДКЛЮЧЁН" }
        await { ShadowToast.getTextOfLatestToast() == "Аккаунт AXM подключён" }
        assertTrue(VpnAccount(app).me().getBoolean("connected"))
        assertFalse(VpnAccount(app, guest).me().getBoolean("connected"))
    }

    @Test
    fun bootRestoreAfterKilledProcessRetriesThenPassesHealthCheck() {
        // The process was killed with the tunnel up: its session is still live on the server.
        VpnAccount(app).startGuest()
        VpnAccount(app).connect()
        AutoConnect.remember(app, true)
        assertTrue(AutoConnect.start(app, true))
        deliver()
        // The restore first schedules a retry and only then connects.
        await { "retry_scheduled" in events() }
        connected()
        assertTrue("start_requested" in events())
        // A transport is remembered once a check passes on it, through the core's SOCKS inbounds.
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals(null, settings.getString("transport_nl-1", null))
        await { settings.getString("transport_nl-1", null) != null }
        assertEquals("xhttp", settings.getString("transport_nl-1", null))
        assertEquals("AXM NL", TunnelService.serverName)
        // The transport check passes without starting recovery.
        assertFalse("recovery_started" in events())
    }

    @Test
    fun carAppInstalledRebuildsRunningTunnel() {
        // On an automotive device the tunnel allows only the car preset's apps, here the one
        // preset app installed.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        install("org.telegram.messenger")
        huConnect()
        connected()
        assertEquals(listOf("org.telegram.messenger"), ShadowVpnBuilder.last!!.allowedApps)
        await { "tunnel_started" in events() }
        val started = events().count { it == "tunnel_started" }
        install("com.google.android.youtube")
        // The package-added broadcast alone triggers a rebuild of the running tunnel.
        CarPackageReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.youtube")))
        // The rebuild ends when it has started the core again, or failed to.
        await { events().count { it == "tunnel_started" } > started || "connect_failed" in events() }
        // The rebuilt tunnel allows the new app too, on the same server.
        assertEquals(setOf("org.telegram.messenger", "com.google.android.youtube"), ShadowVpnBuilder.last!!.allowedApps.toSet())
        assertFalse("connect_failed" in events())
        assertEquals("ПОДКЛЮЧЁН", TunnelService.status)
        assertEquals("AXM NL", TunnelService.serverName)
    }
}
