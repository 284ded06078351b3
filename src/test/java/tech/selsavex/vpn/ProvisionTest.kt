package tech.selsavex.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ProvisionTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    /** Installs the head-unit package, which also makes this device a car. */
    private fun installHeadUnit() = shadowOf(c.packageManager).installPackage(PackageInfo().apply {
        packageName = ProvisionProvider.HU
        applicationInfo = ApplicationInfo().apply { packageName = ProvisionProvider.HU; uid = 10_123 }
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0badc0de"))) }
    })

    @Test
    fun providerRefusesOtherCallersAndOtherSigners() {
        val provider = Robolectric.buildContentProvider(ProvisionProvider::class.java).create().get()
        shadowOf(provider).setCallingPackage("com.example.other")
        assertThrows(SecurityException::class.java) { provider.call("INFO", null, null) }
        // The head-unit package itself, from its own uid, but signed with another certificate:
        // HU_* methods sit behind the same checks.
        installHeadUnit()
        ShadowBinder.setCallingUid(10_123)
        shadowOf(provider).setCallingPackage(ProvisionProvider.HU)
        assertThrows(SecurityException::class.java) { provider.call("HU_STATE", null, null) }
        assertThrows(SecurityException::class.java) { provider.call("CAR_APP_PRESET", null, null) }
    }

    // The provider's mapping can't be reached past the signer check: these are the messages it maps
    // (CAR_PRESET_APP_MODE -> CAR_PRESET_REQUIRES_ONLY_MODE, any other -> REJECTED).
    @Test
    fun carPresetMergesOnCarOnlyInOnlyMode() {
        assertEquals("CAR_PRESET_NOT_CAR",
            assertThrows(IllegalArgumentException::class.java) { RoutingSettings.applyCarPreset(c) }.message)
        installHeadUnit()
        RoutingSettings(appMode = "only", apps = setOf("com.example.maps")).save(c)
        assertEquals(1 + CarAppPreset.defaults().size, RoutingSettings.applyCarPreset(c))
        assertEquals(setOf("com.example.maps") + CarAppPreset.defaults(), RoutingSettings.load(c).apps)
        RoutingSettings(appMode = "exclude").save(c)
        assertEquals("CAR_PRESET_APP_MODE",
            assertThrows(IllegalArgumentException::class.java) { RoutingSettings.applyCarPreset(c) }.message)
        RoutingSettings(appMode = "all").save(c)
        assertEquals(-1, RoutingSettings.applyCarPreset(c))
    }
}
