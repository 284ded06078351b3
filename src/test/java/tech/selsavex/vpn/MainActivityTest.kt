/*
 * Tests MainActivity through Robolectric by finding views by tag, text or content description and
 * idling the main looper after actions. The tests cover tab pages and window insets, the
 * RoutingActivity relay into page 1, and the connect button's consent, ticket and state-following
 * flow. They also cover the speed test through a live tunnel, rule entry with field errors,
 * settings toggles, and sign-in with and without a server. Pasted keys, diagnostics export to a
 * chosen document, and connect-on-open firing once per launch are checked too. TunnelService's
 * static fields are set directly to stand for service state the screen polls.
 */
package tech.selsavex.vpn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import tech.selsavex.vpn.host.StandIns

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.install()
        idleTunnel()
        // As after the user allowed notifications: the screen then asks for nothing on start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * setup() runs the activity through create, start and resume.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The !! fails the test when no view carries the tag.
     */
    private fun <T : View> Activity.view(tag: String): T = window.decorView.findViewWithTag<T>(tag)!!

    /**
     * single() fails on no match or more than one, so each label or description must be unique on
     * screen.
     */
    private fun Activity.find(text: String, flag: Int = View.FIND_VIEWS_WITH_TEXT): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, flag) }.single()

    /**
     * The tab buttons are matched by content description in page order 0, 1, 2; idling lets the
     * page switch finish before the caller looks for its views.
     */
    private fun MainActivity.tab(index: Int) = apply {
        find(listOf("Подключение", "Исключения", "Настройки")[index], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick()
        idle()
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private fun View.edit(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).edit() } }

    private fun Activity.text(tag: String) = view<TextView>(tag).text.toString()

    @Test
    fun tabsShowTheirPagesAndRoutingActivityOpensTabOne() {
        val controller = open()
        val screen = controller.get()
        assertEquals("ОТКЛЮЧЁН", screen.text("status"))
        // The system bars (none in Robolectric) pad the whole screen: header and tab bar stay clear.
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Top and bottom insets of 63 and 42 must land as the root's padding.
        root.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 42)).build())
        assertEquals(63 to 42, root.paddingTop to root.paddingBottom)
        screen.tab(1).view<View>("local-direct")
        screen.tab(2).view<View>("update")
        screen.view<View>("account-state")
        screen.tab(0)
        // RoutingActivity finishes at once and only forwards an intent; handing that intent to the
        // running screen as a new intent selects page 1.
        val relay = Robolectric.buildActivity(RoutingActivity::class.java).setup().get()
        assertTrue(relay.isFinishing)
        controller.newIntent(shadowOf(relay).nextStartedActivity)
        assertEquals(1, screen.selectedPage)
        screen.view<View>("local-direct")
        // A "page" extra on launch selects that page directly.
        assertEquals(1, open(Intent().putExtra("page", 1)).get().selectedPage)
    }

    @Test
    fun connectAsksConsentStartsTheServiceAndFollowsItsState() {
        val screen = open().get()
        val button = screen.view<AxmActionButton>("connect")
        assertEquals("Подключить", button.text.toString())
        button.performClick()
        // Without consent, the click starts the system consent activity for a result, and the
        // button turns into a cancel action.
        var asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals("Отменить", button.text.toString())
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        // A refused consent drops the ticket back to 0 and restores the button.
        assertEquals(0L, ManualConnection(app).ticket)
        assertEquals("Подключить", button.text.toString())
        assertEquals("Разрешение на VPN не получено", ShadowToast.getTextOfLatestToast())

        button.performClick()
        asked = shadowOf(screen).nextStartedActivityForResult
        val ticket = ManualConnection(app).ticket
        // The request code is derived from the ticket, so each consent result can be matched to
        // the ticket that asked for it.
        assertEquals(ManualConnection.permissionCode(ticket), asked.requestCode)
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).nextStartedService
        assertEquals(ManualConnection.START, start.action)
        assertEquals(ticket, start.getLongExtra("request", 0))

        // The service takes the ticket and comes up.
        assertTrue(ManualConnection(app).claim(ticket, false))
        TunnelService.wanted = true; TunnelService.pending = true
        // A second of looper time lets the screen refresh from the service's static state; while
        // pending, the button offers cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ConnectionAction.CANCEL, button.connectionAction)
        TunnelService.pending = false; TunnelService.active = true; TunnelService.status = "ПОДКЛЮЧЁН"
        TunnelService.country = "NL"; TunnelService.serverName = "Amsterdam"
        // Connected 65 s ago; after the one second idled below, the timer reads 66 s, shown as
        // 01:06.
        TunnelService.connectedAt = SystemClock.elapsedRealtime() - 65_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Отключить", button.text.toString())
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1 Amsterdam", screen.text("server"))
        assertEquals("В сети 01:06", screen.text("duration"))
        assertEquals(VpnUi.OK, screen.view<TextView>("status").currentTextColor)
        button.performClick()
        // Clicking while connected sends STOP to the service.
        assertEquals(TunnelService.STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun speedTestMeasuresThroughTheTunnelAndFailsWithoutIt() {
        VpnAccount(app).startGuest()
        // A guest account plus OPEN_RESTORE brings up a real tunnel service, and the test waits
        // until its status shows connected.
        val service = Robolectric.buildService(TunnelService::class.java, Intent(app, TunnelService::class.java)
            .setAction("OPEN_RESTORE")).create().startCommand(0, 1)
        await { TunnelService.status == "ПОДКЛЮЧЁН" }
        val screen = open().get()
        fun measure(): String {
            // During a measurement the result shows a progress text and the button stays disabled
            // until it finishes.
            screen.view<View>("speed").performClick()
            assertEquals("Измеряем скорость…", screen.text("speed-result"))
            assertFalse(screen.view<View>("speed").isEnabled)
            await { screen.view<View>("speed").isEnabled }
            return screen.text("speed-result")
        }
        val measured = measure()
        // A successful result is a speed with exactly one decimal digit.
        assertTrue(measured, Regex("Скорость: \\d+\\.\\d Мбит/с").matches(measured))
        // With the service destroyed and both flags cleared, the same measurement must end in the
        // no-response message.
        service.destroy()
        await { !TunnelService.active && !TunnelService.wanted }
        assertEquals("Не удалось измерить скорость — нет ответа через VPN", measure())
    }

    @Test
    fun routingTabSavesARuleAndShowsTheFieldError() {
        val screen = open().get().tab(1)
        // add() opens the add dialog, types into its first text field and presses the positive
        // button, returning both so the caller can check what remained.
        fun add(text: String): Pair<AlertDialog, EditText> {
            screen.find("Добавить адрес").performClick()
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val field = dialog.window!!.decorView.edit()!!
            field.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            return dialog to field
        }
        // A valid domain closes the dialog and is stored with a "domain:" prefix, then listed as
        // rule 1.
        assertFalse(add("example.com").first.isShowing)
        assertEquals("domain:example.com", RoutingSettings.load(app).rules.single().value)
        screen.find("1. example.com · через VPN")
        val (dialog, field) = add("a b.com")
        // Text with a space keeps the dialog open, puts the error on the field and adds no rule.
        assertTrue(dialog.isShowing)
        assertEquals("Не вижу здесь домена", field.error.toString())
        assertEquals(1, RoutingSettings.load(app).rules.size)
    }

    @Test
    fun settingsToggleIsSaved() {
        val screen = open().get().tab(2)
        screen.view<View>("connect-on-open").performClick()
        // One click turns connect-on-open on and saves it at once.
        assertTrue(RoutingSettings.load(app).connectOnOpen)
    }

    @Test
    fun signInSavesTheAccountAndTheCardShowsIt() {
        val screen = open().get().tab(2)
        assertEquals("Аккаунт не подключён", screen.text("account-state"))
        screen.view<View>("sign-in").performClick()
        // The button stays disabled while sign-in is running.
        assertFalse(screen.view<View>("sign-in").isEnabled)
        var page: Intent? = null
        // The sign-in page opens in a browser as an ACTION_VIEW intent.
        await { page = shadowOf(app).nextStartedActivity; page != null }
        assertEquals(Intent.ACTION_VIEW, page!!.action)
        URL(page!!.dataString).readBytes() // the user opens the page and approves
        var switch: Intent? = null
        await { switch = shadowOf(app).nextStartedService; switch != null }
        // The approved account arrives through an ACCOUNT_SWITCH start of the service, and running
        // that command lets the screen's login finish.
        assertEquals(TunnelService.ACCOUNT_SWITCH, switch!!.action)
        Robolectric.buildService(TunnelService::class.java, switch).create().startCommand(0, 1)
        await { !screen.loginRunning }
        // The saved access token carries the "axmv_" prefix.
        assertTrue(VpnAccount(app).saved()!!.getString("access_token").startsWith("axmv_"))
        assertEquals("Аккаунт AXM подключён", screen.text("account-state"))
        assertEquals("Аккаунт AXM подключён", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.view<View>("sign-in").isEnabled)
    }

    @Test
    fun signInWithoutServerEndsWithMessageAndCanRetry() {
        StandIns.offline {
            val screen = open().get().tab(2)
            screen.view<View>("sign-in").performClick()
            // Offline, the login still ends and re-enables the button, shows the no-server toast
            // and never starts the service.
            await { !screen.loginRunning }
            assertEquals("Вход не выполнен — нет связи с сервером", ShadowToast.getTextOfLatestToast())
            assertTrue(screen.view<View>("sign-in").isEnabled)
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    @Test
    fun pastedKeysAreStoredAndTheRefusedCounted() {
        val screen = open().get().tab(2)
        // The template takes one number twice, for the address's last octet and the fragment, so
        // the links built from it differ.
        val link = "vless://${UUID.randomUUID()}@203.0.113.%d:443?type=tcp&security=reality&flow=xtls-rprx-vision&pbk=k&sni=example.com#%d"
        SecureStore(app).add(listOf(link.format(1, 1)))
        // One pasted key is stored already: only the new one counts as added.
        screen.view<EditText>("keys").setText("${link.format(1, 1)}\n${link.format(2, 2)}\nvless://broken")
        screen.view<View>("add-keys").performClick()
        assertEquals(2, SecureStore(app).all().size)
        // The duplicate counts as neither added nor refused, so the toast reads one and one while
        // the store holds two.
        assertEquals("Добавлено ключей: 1 · отклонено: 1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportWritesTheDiagnosticsToTheChosenDocument() {
        val screen = open().get().tab(2)
        screen.view<View>("export-diagnostics").performClick()
        val asked = shadowOf(screen).nextStartedActivityForResult
        // Export first asks the system to create a document and writes only after a URI comes
        // back.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        val uri = Uri.parse("content://documents/axm.jsonl")
        val out = ByteArrayOutputStream()
        // Whatever the screen writes to that URI lands in out.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Opening the screen recorded the skipped connect-on-open.
        assertTrue(out.toString().contains("\"event\":\"autostart_skipped\""))
        assertEquals("Журнал сохранён", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectOnOpenStartsTheServiceOnceNotOnRecreation() {
        // Connect-on-open is on, a token is saved and consent is already held, so opening the
        // screen can start the tunnel by itself.
        RoutingSettings(connectOnOpen = true).save(app)
        VpnAccount(app).save(JSONObject().put("access_token", "axmv_" + "a".repeat(43)))
        ShadowVpnService.setPrepareResult(null)
        val controller = open()
        assertEquals("OPEN_RESTORE", shadowOf(app).nextStartedService.action)
        controller.recreate()
        // Recreation, for example on rotation, must not start the service a second time.
        assertNull(shadowOf(app).nextStartedService)
    }
}
