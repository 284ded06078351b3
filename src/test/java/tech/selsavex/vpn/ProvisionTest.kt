/*
 * Tests how the head-unit app provisions this one, calling ProvisionVault, RoutingSettings and the
 * car package receiver directly because no test certificate passes the provider's signer check.
 * envelope() seals a payload the way the vault expects, using the key, device and nonce from its
 * INFO answer. rejected() turns a ProvisionFailure into the provider-style REJECTED_ phase. The
 * tests cover caller refusal, account, link and CN exit envelopes, one-time nonces, merging the
 * car app preset in only-mode, and package installs that must not rebuild a running tunnel.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowVpnService
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import tech.selsavex.vpn.host.ShadowVpnBuilder
import tech.selsavex.vpn.host.StandIns

@RunWith(RobolectricTestRunner::class)
class ProvisionTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * A token of the prefix plus 43 characters, in the form the account code accepts.
     */
    private val token = "axmv_" + "a".repeat(43)
    /**
     * The name becomes both the host and the fragment, so every link is distinct.
     */
    private fun link(name: String) = "vless://8c5f2a3e-6b1d-4c7a-9e2f-0a1b2c3d4e5f@$name.example:443" +
        "?type=tcp&security=reality&flow=xtls-rprx-vision&pbk=key&sni=www.example#$name"

    @Before
    fun setUp() = StandIns.install()

    /** As the head-unit app seals it: RSA-OAEP (SHA-256) to the device key from INFO, AES-256-GCM
     *  with the device hash as associated data, the INFO nonce beside the payload. */
    private fun envelope(info: JSONObject, payload: JSONObject, device: String = info.getString("device")): String {
        // A fresh 256-bit AES key and a 96-bit GCM IV for each envelope.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(ProvisionVault.decode(info.getString("publicKey")))),
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        }
        val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The associated data is always INFO's device hash, even when a different device field
            // is written into the envelope, so a mismatched field cannot be authenticated.
            updateAAD(info.getString("device").toByteArray())
        }
        // The INFO nonce is added into the encrypted payload (put mutates the caller's object),
        // tying the envelope to one challenge.
        val data = aes.doFinal(payload.put("nonce", info.getString("nonce")).toString().toByteArray())
        return JSONObject().put("schema", 1).put("device", device).put("key", ProvisionVault.encode(rsa.doFinal(key)))
            .put("iv", ProvisionVault.encode(iv)).put("data", ProvisionVault.encode(data)).toString()
    }

    // The provider answers a ProvisionFailure as REJECTED_<phase>; past the signer check it can't be
    // called here, so the phase is read from the vault directly.
    private fun rejected(envelope: String) =
        "REJECTED_" + assertThrows(ProvisionFailure::class.java) { ProvisionVault(c).importEnvelope(envelope) }.phase

    private fun install(name: String) = shadowOf(c.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name }
    })

    /** Installs the head-unit package, which also makes this device a car. */
    private fun installHeadUnit() = shadowOf(c.packageManager).installPackage(PackageInfo().apply {
        packageName = ProvisionProvider.HU
        // This uid is the one later given to ShadowBinder, so the call appears to come from the
        // head-unit package's own process.
        applicationInfo = ApplicationInfo().apply { packageName = ProvisionProvider.HU; uid = 10_123 }
        // The certificate differs from the one the provider expects, so the signer check fails.
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0badc0de"))) }
    })

    @Test
    fun providerRefusesOtherCallersAndOtherSigners() {
        val provider = Robolectric.buildContentProvider(ProvisionProvider::class.java).create().get()
        shadowOf(provider).setCallingPackage("com.example.other")
        // An unknown package is refused even for the read-only INFO.
        assertThrows(SecurityException::class.java) { provider.call("INFO", null, null) }
        // The head-unit package itself, from its own uid, but signed with another certificate:
        // HU_* methods sit behind the same checks.
        installHeadUnit()
        ShadowBinder.setCallingUid(10_123)
        shadowOf(provider).setCallingPackage(ProvisionProvider.HU)
        assertThrows(SecurityException::class.java) { provider.call("HU_STATE", null, null) }
        // The right package and uid with the wrong signer are refused too, for HU_ and preset
        // methods alike.
        assertThrows(SecurityException::class.java) { provider.call("CAR_APP_PRESET", null, null) }
    }

    @Test
    fun accountEnvelopeIsStoredOnceAndStaleOrForeignOnesAreRejected() {
        val vault = ProvisionVault(c)
        val info = vault.info()
        assertFalse(info.getBoolean("hasAccount"))
        val sealed = envelope(info, JSONObject().put("account", JSONObject().put("access_token", token)))
        val stored = vault.importEnvelope(sealed)
        assertEquals("STORED", stored.getString("status"))
        assertTrue(stored.getBoolean("account"))
        assertEquals(token, VpnAccount(c).saved()!!.getString("access_token"))
        assertTrue(vault.info().getBoolean("hasAccount"))
        // Importing the very same envelope again is answered as repeated instead of failing.
        assertTrue(vault.importEnvelope(sealed).getBoolean("repeated"))
        // The first nonce was spent by the import; a new envelope still carrying it is refused.
        assertEquals("REJECTED_CHALLENGE", rejected(envelope(info, JSONObject().put("link", link("c")))))
        val fresh = vault.info()
        // A fresh nonce but a device field of 64 zeros is refused at the format phase.
        assertEquals("REJECTED_FORMAT", rejected(envelope(fresh, JSONObject().put("link", link("c")), "0".repeat(64))))
    }

    @Test
    fun linkEnvelopeAddsTheLinkAndKeepsTheSelection() {
        val store = SecureStore(c)
        store.add(listOf(link("a"), link("b")))
        store.select(0)
        val answer = ProvisionVault(c).importEnvelope(envelope(ProvisionVault(c).info(), JSONObject().put("link", link("c"))))
        assertEquals("STORED", answer.getString("status"))
        // The new link is appended after the existing ones.
        assertEquals(listOf(link("a"), link("b"), link("c")), store.all())
        // The earlier selection at index 0 is unchanged.
        assertEquals(link("a"), store.load())
    }

    @Test
    fun cnExitEnvelopeTurnsTheExitOnInACar() {
        installHeadUnit()
        val exit = JSONObject().put("on", true).put("minutes", 30).put("link", link("cn"))
        val answer = ProvisionVault(c).importEnvelope(envelope(ProvisionVault(c).info(), JSONObject().put("cnExit", exit)))
        // With a head unit installed, the CN exit envelope turns the exit on and stores its link.
        assertEquals("CN_ON", answer.getString("status"))
        assertTrue(CnExit.active(c))
        assertEquals(link("cn"), CnExit.link(c))
    }

    // The provider's mapping can't be reached past the signer check: these are the messages it maps
    // (CAR_PRESET_APP_MODE -> CAR_PRESET_REQUIRES_ONLY_MODE, any other -> REJECTED).
    @Test
    fun carPresetMergesOnCarOnlyInOnlyMode() {
        assertEquals("CAR_PRESET_NOT_CAR",
            assertThrows(IllegalArgumentException::class.java) { RoutingSettings.applyCarPreset(c) }.message)
        installHeadUnit()
        RoutingSettings(appMode = "only", apps = setOf("com.example.maps")).save(c)
        // Returns the size of the merged app set: one existing app plus every preset default.
        assertEquals(1 + CarAppPreset.defaults().size, RoutingSettings.applyCarPreset(c))
        // The merge is a union, so apps already chosen are kept.
        assertEquals(setOf("com.example.maps") + CarAppPreset.defaults(), RoutingSettings.load(c).apps)
        RoutingSettings(appMode = "exclude").save(c)
        assertEquals("CAR_PRESET_APP_MODE",
            assertThrows(IllegalArgumentException::class.java) { RoutingSettings.applyCarPreset(c) }.message)
        RoutingSettings(appMode = "all").save(c)
        // In "all" mode nothing is merged, and the result is -1 rather than an error.
        assertEquals(-1, RoutingSettings.applyCarPreset(c))
    }

    // Installing a preset app that only-mode allows rebuilds the tunnel (TunnelServiceTest); an
    // update of an installed app, or an app outside the preset, leaves the running tunnel alone.
    @Test
    fun carReceiverIgnoresReplacingInstallsAndAppsOutsideThePreset() {
        installHeadUnit()
        install("org.telegram.messenger")
        // Only-mode lists three apps, but only the installed one can enter the tunnel.
        RoutingSettings(appMode = "only", apps = setOf("org.telegram.messenger", "com.google.android.youtube",
            "com.example.maps")).save(c)
        ShadowVpnBuilder.reset()
        ShadowVpnService.setPrepareResult(null)
        // HU_CONNECT queues the start intent, which the next line runs as the tunnel service.
        HuControl(c).call("HU_CONNECT", null, null)
        val service = Robolectric.buildService(TunnelService::class.java, shadowOf(RuntimeEnvironment.getApplication())
            .nextStartedService).create().startCommand(0, 1)
        try {
            await { TunnelService.status == "ПОДКЛЮЧЁН" }
            val tunnel = ShadowVpnBuilder.last!!
            // The first tunnel allows only the one installed app.
            assertEquals(listOf("org.telegram.messenger"), tunnel.allowedApps)
            install("com.google.android.youtube")
            CarPackageReceiver().onReceive(c, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.youtube"))
                .putExtra(Intent.EXTRA_REPLACING, true))
            install("com.example.maps")
            CarPackageReceiver().onReceive(c, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")))
            // Roughly half a second of looper idles and sleeps gives any rebuild the receiver
            // triggered time to happen.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            // The same builder instance means the tunnel was not rebuilt.
            assertSame(tunnel, ShadowVpnBuilder.last)
        } finally {
            // Destroying the service in finally keeps a running tunnel from leaking into later
            // tests when an assertion fails.
            service.destroy()
        }
    }
}
