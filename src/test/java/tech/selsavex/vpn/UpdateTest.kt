package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = c.getSharedPreferences("updates", Context.MODE_PRIVATE)

    @Test
    fun installRequestCountsOnceAndOnlyForTheStoredNonce() {
        val tap = AutoUpdate.installRequest(c)
        val repeated = Intent(tap)
        assertFalse(AutoUpdate.consumeInstallRequest(c, Intent(tap).putExtra("tech.selsavex.vpn.INSTALL_REQUEST", "forged")))
        assertTrue(AutoUpdate.consumeInstallRequest(c, tap))
        assertFalse(AutoUpdate.consumeInstallRequest(c, tap))
        assertFalse(AutoUpdate.consumeInstallRequest(c, repeated))
    }

    @Test
    fun receiverStoresReceiptOnlyForItsSessionAndNonce() {
        prefs.edit().putInt("session", 7).putString("nonce", "n7").putLong("target", VpnRelease.code(c))
            .putString("receipt", "Ожидается подтверждение Android…").commit()
        val done = Intent(c, VpnUpdateReceiver::class.java).putExtra("expected_session", 7)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        val before = prefs.all.toMap()
        VpnUpdateReceiver().onReceive(c, Intent(done).putExtra("nonce", "n8"))
        assertEquals(before, prefs.all)
        VpnUpdateReceiver().onReceive(c, done.putExtra("nonce", "n7"))
        assertEquals("Обновление установлено. Версия 1.0.0.", prefs.getString("receipt", null))
        assertEquals(0, prefs.getInt("session", 0))
    }
}
