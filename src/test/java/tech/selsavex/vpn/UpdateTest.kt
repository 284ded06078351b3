/*
 * Robolectric tests of the update flow. They cover the automatic feed check, the update button on
 * MainActivity's page 2, the one-shot install request, and the receiver and resume steps that
 * restart a tunnel after an install. Each test starts after StandIns.install(), an arm64-v8a ABI
 * and idleTunnel(). tearDown clears VpnRelease.transport so that a replaced download does not leak
 * into later tests. armed() prepares a saved account and a resume record for one boot count, and
 * settled() waits until the controller reports canStart again.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import tech.selsavex.vpn.host.StandIns

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * A getter rather than a stored value, so each read goes back to the "updates" preferences and
     * sees what the code under test wrote.
     */
    private val prefs get() = c.getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * This path follows from the single ABI set in setUp. The update button test expects exactly
     * this one URL to be fetched.
     */
    private val feed = "${VpnRelease.BASE}/android-arm64-v8a/latest.json"

    @Before
    fun setUp() {
        StandIns.install()
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        idleTunnel()
    }

    @After
    fun tearDown() { VpnRelease.transport = null }

    /** Waits for the update controller's background step to answer on the main thread. */
    private fun settled(updates: VpnUpdateController) = await({ "the update step did not finish" }) { updates.canStart }

    private fun screen(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** A tunnel that was running when the update was committed, in boot [boot]. */
    private fun armed(boot: Int) {
        Settings.Global.putInt(c.contentResolver, Settings.Global.BOOT_COUNT, boot)
        VpnAccount(c).save(JSONObject().put("access_token", "axmv_" + "a".repeat(43)))
        // With a null prepare result, Robolectric's VpnService.prepare returns null, which means
        // VPN permission is already granted, so a restore is not held up by a consent screen.
        ShadowVpnService.setPrepareResult(null)
        // active is true only around arm(), so the record is armed as if a tunnel were running,
        // and no tunnel is left running for the test.
        TunnelService.active = true; VpnUpdateResume.arm(c, VpnRelease.code(c)); TunnelService.active = false
    }

    @Test
    fun automaticCheckReachesTheFeedAndReportsTheSignatureOrNoConnection() {
        assertEquals("Не удалось проверить — лента обновлений не прошла проверку подписи", AutoUpdate.check(c))
        // The second check() runs first, and status() must then report the same text, so the
        // status follows the latest check.
        assertEquals(AutoUpdate.check(c), AutoUpdate.status(c))
        assertEquals("Не удалось проверить — нет связи с сервером обновлений", StandIns.offline { AutoUpdate.check(c) })
    }

    // VpnUpdateController answers every failure but a timeout with one text, so the two cases show
    // by whether the feed was fetched.
    @Test
    fun updateButtonReachesTheFeedAndOffersARetry() {
        AutoUpdate.set(c, false) // so that only the manual check reaches the feed
        val seen = CopyOnWriteArrayList<String>()
        // Records every requested URL and downloads it directly, so the test can see whether a
        // press reached the feed.
        VpnRelease.transport = { url, _, _ -> seen += url; URL(url).readBytes() }
        val activity = screen(Intent(c, MainActivity::class.java).putExtra("page", 2))
        fun text(tag: String) = activity.window.decorView.findViewWithTag<TextView>(tag).text.toString()
        fun press(): List<String> {
            activity.window.decorView.findViewWithTag<View>("update").performClick()
            settled(activity.updates)
            return listOf(text("auto-status"), text("update"))
        }
        assertEquals(listOf("Обновление не загружено.", "Повторить"), press())
        assertEquals(listOf(feed), seen)
        VpnRelease.transport = null
        assertEquals(listOf("Обновление не загружено.", "Повторить"), StandIns.offline { press() })
    }

    @Test
    fun installRequestOpensTheUpdateOnceAndOnlyForTheStoredNonce() {
        AutoUpdate.set(c, false)
        val tap = AutoUpdate.installRequest(c)
        // The copy is taken before any screen uses the tap, so the replay at the end carries the
        // same nonce.
        val repeated = Intent(tap)
        // A forged nonce stays on page 0, and the real tap still opens page 2 afterwards, so a
        // forged request does not use up the stored nonce.
        assertEquals(0, screen(Intent(tap).putExtra("tech.selsavex.vpn.INSTALL_REQUEST", "forged")).selectedPage)
        val opened = screen(tap)
        assertEquals(2, opened.selectedPage)
        settled(opened.updates)
        assertEquals("Обновление не загружено.", opened.updates.status)
        // Replaying the accepted tap gives page 0 again: each nonce opens the update once.
        assertEquals(0, screen(repeated).selectedPage)
    }

    @Test
    fun receiverStoresTheReceiptAndResumesOnlyForItsSessionAndNonce() {
        armed(3)
        prefs.edit().putInt("session", 7).putString("nonce", "n7").putLong("target", VpnRelease.code(c))
            .putString("receipt", "Ожидается подтверждение Android…").commit()
        val done = Intent(c, VpnUpdateReceiver::class.java).putExtra("expected_session", 7)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        val before = prefs.all.toMap()
        // The session matches but the nonce is wrong. The next two checks show that nothing in the
        // preferences changed and no service was started.
        VpnUpdateReceiver().onReceive(c, Intent(done).putExtra("nonce", "n8"))
        assertEquals(before, prefs.all)
        assertNull(app.nextStartedService)
        // putExtra changes done itself, so this is the same intent with the stored nonce n7.
        VpnUpdateReceiver().onReceive(c, done.putExtra("nonce", "n7"))
        assertEquals("Обновление установлено. Версия 1.0.0.", prefs.getString("receipt", null))
        // A zero session shows the finished install session was cleared.
        assertEquals(0, prefs.getInt("session", 0))
        assertEquals("UPDATE_RESTORE", app.nextStartedService.action)
    }

    @Test
    fun resumeRequestFromAnotherBootOrLongAgoIsDropped() {
        armed(3)
        Settings.Global.putInt(c.contentResolver, Settings.Global.BOOT_COUNT, 4)
        assertFalse(VpnUpdateResume.restore(c))
        Settings.Global.putInt(c.contentResolver, Settings.Global.BOOT_COUNT, 3)
        // The boot count matches again, yet restore still fails, so the mismatched call above
        // discarded the record.
        assertFalse(VpnUpdateResume.restore(c))
        armed(3)
        // Re-armed in the right boot, but 11 minutes later the record counts as too old.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        assertFalse(VpnUpdateResume.restore(c))
        // None of the three refused restores started a service.
        assertNull(app.nextStartedService)
    }
}
