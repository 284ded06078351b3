/*
 * Builds one of two scrollable screens in code, chosen by launchPage: a routing screen (traffic
 * mode, local-network switch, a custom rule list and per-app selection) or a settings screen
 * (startup and ad-block toggles, an update panel, system-settings shortcuts, diagnostics export
 * and a licence viewer). build() must run first, because it loads RoutingSettings into draft and
 * creates body, which plain and section append to. Every edit goes through persist, which
 * validates and saves a new copy and only then replaces draft. The rule list and the app picker
 * redraw from draft, while their dialogs keep temporary state until the user saves.
 */
package tech.selsavex.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/** Settings and routing screen. */
class RoutingPage(private val host: Activity, private val launchPage: Boolean) : ContextWrapper(host) {
    /**
     * In-memory settings that the widgets show. It is replaced only after a save succeeds, so a
     * failed save leaves it unchanged.
     */
    private var draft = RoutingSettings()
    private lateinit var body: LinearLayout
    private lateinit var ruleList: LinearLayout
    private var appsSummary: TextView? = null
    /**
     * Stays null until build() reaches its last step. persist writes the save confirmation here,
     * and before then the null-safe call skips that step.
     */
    private var feedback: TextView? = null
    private lateinit var font: Typeface

    fun build(): View {
        font = Typeface.createFromAsset(assets, "NeueMachina-Regular.ttf")
        // If the stored settings fail to load, a dialog that cannot be cancelled offers two
        // choices. One removes the stored routing key synchronously and recreates the activity.
        // The other closes the activity. Meanwhile a plain placeholder label is returned instead
        // of the page.
        try { draft = RoutingSettings.load(this) } catch (_: Exception) {
            AlertDialog.Builder(this)
                .setTitle("Настройки не прочитаны")
                .setMessage("Сохранённые правила повреждены. Восстановить стандартный AXM? Ключ не изменится.")
                .setPositiveButton("Восстановить") { _, _ ->
                    getSharedPreferences("settings", MODE_PRIVATE).edit().remove("routing_v1").commit()
                    host.recreate()
                }.setNegativeButton("Назад") { _, _ -> host.finish() }.setCancelable(false).show()
            return label("Проверьте настройки маршрута")
        }
        val scroll = ScrollView(this).apply { setBackgroundColor(VpnUi.BG); isFillViewport = true }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(16)) }
        VpnUi.column(scroll, body)
        body.addView(label(if (launchPage) "Настройки" else "Исключения", 22f).apply { typeface = Typeface.createFromAsset(assets, "NeueMachina-Medium.ttf") })
        // false shows the routing and exclusions screen, and true shows the general settings
        // screen.
        if (!launchPage) {
            val mode = plain()
            val group = RadioGroup(this)
            // Each radio carries its mode id in tag, and the change listener reads it back.
            // generateViewId gives each radio a unique id so findViewById can find the checked
            // one.
            listOf("axm" to "AXM · РФ и локальная сеть напрямую", "vpn" to "Весь интернет через VPN", "custom" to "Только мои адреса через VPN").forEach { (id, text) ->
                val button = RadioButton(this).apply {
                    buttonTintList = tint(); this.id = View.generateViewId(); tag = id; this.text = text
                    // isChecked is set before the group listener is attached, so restoring the
                    // saved choice does not trigger a save.
                    textSize = 14f; typeface = font; setTextColor(VpnUi.INK); minHeight = dp(44); isChecked = draft.mode == id
                }
                group.addView(button)
            }
            group.setOnCheckedChangeListener { radios, checked -> persist(draft.copy(mode = radios.findViewById<RadioButton>(checked).tag as String)) }
            mode.addView(group)
            val local = Switch(this).apply {
                trackTintList = tint(); thumbTintList = ColorStateList.valueOf(VpnUi.INK); text = "Локальная сеть — напрямую"
                tag = "local-direct"
                typeface = font; textSize = 14f; setTextColor(VpnUi.INK); minHeight = dp(48); isChecked = draft.localDirect
                setOnCheckedChangeListener { _, on -> persist(draft.copy(localDirect = on)) }
            }
            mode.addView(local)
            val rules = section("Мои адреса и исключения")
            ruleList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            rules.addView(ruleList); renderRules()
            rules.addView(button("Добавить адрес") { editRule(null) })
            val apps = plain()
            val appGroup = RadioGroup(this)
            listOf("all" to "Все приложения", "exclude" to "Выбранные — мимо VPN", "only" to "Только выбранные — в VPN").forEach { (id, text) ->
                val button = RadioButton(this).apply { buttonTintList = tint(); this.id = View.generateViewId(); tag = id; this.text = text; textSize = 14f; typeface = font; setTextColor(VpnUi.INK); minHeight = dp(44); isChecked = draft.appMode == id }
                appGroup.addView(button)
            }
            appGroup.setOnCheckedChangeListener { radios, checked -> persist(draft.copy(appMode = radios.findViewById<RadioButton>(checked).tag as String)) }
            apps.addView(appGroup)
            appsSummary = label("", 12f).apply { visibility = View.GONE }
            // The tag lets pickApps find this button and update its count after a save.
            apps.addView(button("Выбрать приложения · ${draft.apps.size}") { pickApps() }.apply { tag = "pick-apps" })
        } else {
            (host as? MainActivity)?.let { body.addView(it.accountCard()) }
            val startup = plain()
            buildToggle(startup, "Запускать после перезагрузки", "boot-restore", draft.bootRestore) {
                // Turning boot restore off also clears connectOnBoot. Turning it on leaves
                // connectOnBoot as it was. For example, with it=false the saved value is
                // connectOnBoot=false and bootRestore=false.
                persist(draft.copy(connectOnBoot = it && draft.connectOnBoot, bootRestore = it))
            }
            buildToggle(startup, "Подключаться при открытии", "connect-on-open", draft.connectOnOpen) {
                persist(draft.copy(connectOnOpen = it))
            }
            // Ad blocking is stored as a separate boolean in the "settings" preferences, not in
            // RoutingSettings, so it does not pass through persist.
            buildToggle(startup, "Блокировать рекламу и трекеры", "adblock",
                getSharedPreferences("settings", MODE_PRIVATE).getBoolean("adblock", false)) { on ->
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("adblock", on).apply()
                // When the tunnel is running, a SWITCH intent is sent to the running service after
                // the preference changes. Any failure to start the service is ignored.
                if (TunnelService.active) try {
                    startForegroundService(Intent(this, TunnelService::class.java).setAction("SWITCH"))
                } catch (_: Throwable) { }
            }
            val updatePanel = section("Обновление приложения")
            // This cast is unchecked, so the settings screen requires the host to be a
            // MainActivity or the cast throws.
            val updates = (host as MainActivity).updates
            val installed = packageManager.getPackageInfo(packageName, 0).versionName
            updatePanel.addView(label("Установлена $installed", 14f))
            // Tags such as "auto-status" and "update" let other code find these views with
            // findViewWithTag.
            updatePanel.addView(label(updates.status, 14f).apply {
                tag = "auto-status"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
            updatePanel.addView(button(updates.actionLabel) { updates.begin() }.apply {
                tag = "update"
                isEnabled = updates.canStart
                setTextColor(VpnUi.BG)
                background = VpnUi.shape(context, VpnUi.CORAL, 8)
                // The update button is dimmed to 65% opacity when no update can be started.
                alpha = if (isEnabled) 1f else 0.65f
            })
            // The target argument places this switch in the update panel, even though startup is
            // passed as the parent. After the setting is saved, turning it on runs an immediate
            // check and the status text is refreshed.
            buildToggle(startup, "Автообновление", "auto-update", AutoUpdate.enabled(this), updatePanel) { on ->
                AutoUpdate.set(this, on); if (on) AutoUpdate.tick(this, true); updates.refreshAutoStatus()
            }
            val power = getSystemService(PowerManager::class.java)
            // If the power query throws, the button shows the "not allowed" label.
            val exempt = runCatching { power.isIgnoringBatteryOptimizations(packageName) }.getOrDefault(false)
            val battery = plain()
            val batteryButton = small(if (exempt) "Фон: разрешён" else "Разрешить фон") {
                val uri = Uri.parse("package:$packageName")
                val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The exemption is checked again at click time, because it can change after the
                // page was built. An app that is already exempt goes to its app details page;
                // otherwise the system exemption request opens. If that fails, app details is
                // tried, and if that also fails a toast gives the manual path.
                val current = runCatching { power.isIgnoringBatteryOptimizations(packageName) }.getOrDefault(false)
                val first = if (current) details else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try { startActivity(first) } catch (_: Exception) {
                    try { startActivity(details) } catch (_: Exception) {
                        Toast.makeText(this, "Настройки → Приложения → AXM VPN → Батарея", Toast.LENGTH_LONG).show()
                    }
                }
            }.apply { tag = "battery" }
            val alwaysOn = small("Постоянный VPN") {
                try { startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {
                    Toast.makeText(this, "Настройки → Сеть → VPN", Toast.LENGTH_LONG).show()
                }
            }.apply { tag = "always-on" }
            battery.addView(AxmActionPair(this, batteryButton, alwaysOn))
            val export = small("Сохранить журнал") { (host as? MainActivity)?.exportDiagnostics() }.apply { tag = "export-diagnostics" }
            val bot = small("VPN-бот") {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_helper"))) }
                catch (_: Exception) { Toast.makeText(this, "@sample_helper в Telegram", Toast.LENGTH_LONG).show() }
            }.apply { tag = "bot" }
            battery.addView(AxmActionPair(this, export, bot))
            val licences = label("Компоненты и лицензии", 12f).apply {
                tag = "licenses"; setPadding(0, dp(10), 0, dp(2))
                setOnClickListener {
                    // The licence text is read from assets on each tap, on the UI thread, and
                    // shown in a plain dialog.
                    val text = assets.open("THIRD-PARTY.txt").bufferedReader().use { it.readText() }
                    AlertDialog.Builder(this@RoutingPage)
                        .setTitle("AXM VPN · компоненты")
                        .setMessage(text)
                        .setPositiveButton("Закрыть", null).show()
                }
            }
            battery.addView(licences)
        }
        // The feedback label is added last so it sits below every other section.
        feedback = label("", 13f); body.addView(feedback!!)
        return scroll
    }

    /**
     * A shared builder for the settings switches. It creates the switch, adds it to target (parent
     * by default) and attaches the listener only after isChecked is set, so the initial state does
     * not call action.
     */
    private fun buildToggle(parent: LinearLayout, text: String, tag: String, checked: Boolean, target: LinearLayout = parent, action: (Boolean) -> Unit): Switch =
        Switch(this).apply { trackTintList = tint(); thumbTintList = ColorStateList.valueOf(VpnUi.INK); this.text = text; this.tag = tag; typeface = font; textSize = 14f; setTextColor(VpnUi.INK); minHeight = dp(44); isChecked = checked; setOnCheckedChangeListener { _, on -> action(on) }; target.addView(this) }

    /**
     * Validates next with checked(), saves it, then replaces draft with next. On any exception the
     * message is shown as a toast, a page refresh is posted so the widgets show the stored values
     * again, and false is returned so callers skip redrawing.
     */
    private fun persist(next: RoutingSettings): Boolean = try {
        next.checked().save(this); draft = next
        feedback?.text = "Сохранено. Правила применятся при следующем подключении."
        true
    } catch (e: Exception) {
        Toast.makeText(this, e.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
        host.window.decorView.post { (host as? MainActivity)?.refreshPage() }
        false
    }

    /**
     * State lists match the first entry that fits. Checked views get CORAL, and the empty state
     * set catches every other state as MUTED.
     */
    private fun tint() = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(VpnUi.CORAL, VpnUi.MUTED))

    private fun dp(n: Int) = VpnUi.dp(this, n)

    /**
     * Adds itself to body on creation, so call order is display order.
     */
    private fun plain(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(8)); background = VpnUi.shape(context, VpnUi.SURFACE, 14, true)
    }.also { body.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }) }

    /**
     * Like plain, this adds itself to body as soon as it is created, with a bold title as its
     * first child.
     */
    private fun section(title: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(12)); background = VpnUi.shape(context, VpnUi.SURFACE, 14, true)
    }.also { box -> body.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }); box.addView(label(title, 16f).apply { typeface=Typeface.createFromAsset(assets,"NeueMachina-Medium.ttf") }) }

    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        // Sizes of 13 and below use the muted colour for secondary text, and larger sizes use the
        // main ink colour.
        this.text = text; textSize = size; setTextColor(if (size <= 13f) VpnUi.MUTED else VpnUi.INK); typeface = font
        includeFontPadding = false; setLineSpacing(dp(2).toFloat(), 1f); setPadding(0, dp(4), 0, dp(4))
    }

    private fun button(text: String, click: () -> Unit) = AxmActionButton(this).apply {
        this.text = text; isAllCaps = false; textSize = 14f; typeface = Typeface.createFromAsset(assets, "NeueMachina-Medium.ttf")
        includeFontPadding = false; setTextColor(VpnUi.INK)
        background = VpnUi.shape(this@RoutingPage, VpnUi.SURFACE, 8, true)
        stateListAnimator = null; minHeight = dp(48); setPadding(dp(16), dp(12), dp(16), dp(12))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin=dp(8) }
        setOnClickListener { click() }
    }

    /**
     * A smaller variant of button, used for the paired action buttons on the settings screen.
     */
    private fun small(text: String, click: () -> Unit) = button(text, click).apply { textSize = 13f; minHeight = dp(40); setPadding(dp(10), dp(8), dp(10), dp(8)) }

    /**
     * Rebuilds the whole rule list from draft. Every change to draft.rules is followed by a call
     * here.
     */
    private fun renderRules() {
        ruleList.removeAllViews()
        if (draft.rules.isEmpty()) ruleList.addView(label("Своих правил пока нет", 12f))
        draft.rules.forEachIndexed { index, rule ->
            val route = if (rule.action == "proxy") "через VPN" else "напрямую"
            // Domain rules drop the subdomain and exact-match hints from the shown text and mark
            // values starting with "full:" with a leading "=". IP rules show their raw value.
            val shown = if (rule.kind == "domain") RoutingSettings.shown(rule)
                .replace(" (и поддомены)", "").replace(" (только он)", "")
                .let { if (rule.value.startsWith("full:")) "=$it" else it }
            else rule.value
            // Numbers are shown starting from 1, but the click passes the 0-based index to the
            // editor.
            ruleList.addView(button("${index + 1}. $shown · $route") { editRule(index) })
        }
    }

    private fun editRule(index: Int?) {
        // A null index means a new rule. Otherwise the editor is filled from the existing rule at
        // that index.
        val existing = index?.let { draft.rules[it] }
        // This local body shadows the page field, so the dialog's views never land on the page.
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
        // Spinner position 0 is a domain and 1 is an IP or subnet. The save handler maps the
        // position back to "domain" or "ip".
        val type = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Домен", "IP / подсеть")); setSelection(if (existing?.kind == "ip") 1 else 0) }
        body.addView(type)
        val value = EditText(this).apply {
            hint = "example.com или 192.0.2.0/24"; setSingleLine()
            // The editor shows the value without its "domain:" prefix and with "full:" written as
            // "=".
            setText(existing?.value?.removePrefix("domain:")?.replace("full:", "=") ?: "")
        }
        body.addView(value)
        // Position 0 maps to "proxy" and 1 to "direct".
        val action = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Через VPN", "Без VPN")); setSelection(if (existing?.action == "direct") 1 else 0) }
        body.addView(action)
        if (index != null) {
            body.addView(button("Выше") { moveRule(index, -1) })
            body.addView(button("Ниже") { moveRule(index, 1) })
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (index == null) "Новое правило" else "Правило ${index + 1}")
            .setView(body).setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null)
            .apply {
                if (index != null) setNeutralButton("Удалить") { _, _ ->
                    val next = draft.rules.filterIndexed { i, _ -> i != index }
                    if (persist(draft.copy(rules = next))) renderRules()
                }
            }.create()
        // Children 3 and 4 are the "up" and "down" buttons, because type, value and action were
        // added first.
        if (index != null) {
            // The move buttons get new clicks that also close the dialog.
            body.getChildAt(3).setOnClickListener {
                // The item is removed and inserted one place earlier, clamped at 0. For example,
                // with the rules [a, b, c] and index 0 the order stays the same, and with index 2
                // it becomes [a, c, b].
                val items = draft.rules.toMutableList(); items.add((index - 1).coerceAtLeast(0), items.removeAt(index))
                if (persist(draft.copy(rules = items))) renderRules(); dialog.dismiss()
            }
            body.getChildAt(4).setOnClickListener {
                // The target is computed before the removal, using the lastIndex of the full list.
                // For example, with the rules [a, b, c] and index 1, the target is 2, b is
                // removed, and b is then added at 2, giving [a, c, b].
                val items = draft.rules.toMutableList(); items.add((index + 1).coerceAtMost(items.lastIndex), items.removeAt(index))
                if (persist(draft.copy(rules = items))) renderRules(); dialog.dismiss()
            }
        }
        dialog.setOnShowListener {
            // The positive button's listener is replaced once the dialog is shown, so invalid
            // input keeps the dialog open. Any exception from normalize or persist is shown as an
            // error on the value field.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    val saved = RoutingSettings.normalize(
                        if (type.selectedItemPosition == 0) "domain" else "ip",
                        value.text.toString(),
                        if (action.selectedItemPosition == 0) "proxy" else "direct"
                    )
                    val items = draft.rules.toMutableList()
                    // A new rule goes at the end of the list, and an edited rule replaces the one
                    // at its index.
                    if (index == null) items.add(saved) else items[index] = saved
                    if (persist(draft.copy(rules = items))) {
                        renderRules(); dialog.dismiss()
                        Toast.makeText(this, "Сохранено: ${RoutingSettings.shown(saved)}", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) { value.error = e.message ?: "Некорректный адрес" }
            }
        }
        dialog.show()
    }

    private fun moveRule(index: Int, direction: Int) {
        val moved = draft.rules.toMutableList()
        // The target is clamped to the list's bounds, so moving the first item up or the last item
        // down leaves the order unchanged.
        val target = (index + direction).coerceIn(0, moved.lastIndex)
        moved.add(target, moved.removeAt(index))
        if (persist(draft.copy(rules = moved))) renderRules()
    }

    private fun pickApps() {
        // A working copy of the selection. It is changed by the checkboxes and saved only when the
        // user presses the positive button.
        val selected = draft.apps.toMutableSet()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val search = EditText(this).apply { hint = "Найти приложение"; setSingleLine() }
        box.addView(search)
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(ScrollView(this).apply { addView(rows) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(340)))
        rows.addView(label("Загрузка…"))
        val dialog = AlertDialog.Builder(this)
            .setTitle("Приложения · выбрано ${selected.size}").setView(box)
            .setPositiveButton("Готово") { _, _ ->
                if (persist(draft.copy(apps = selected))) {
                    // This searches the page's body, not a dialog, for the tagged picker button
                    // and updates its count.
                    val summary = body.findViewWithTag<TextView>("pick-apps")
                    summary?.text = "Выбрать приложения · ${selected.size}"
                }
            }
            .setNegativeButton("Отмена", null).create()
        dialog.show()
        // Package queries and label loading run on a background thread, and the result is then
        // passed to the UI thread.
        Thread {
            // Launcher apps are combined with the packages already selected, so selected apps that
            // are no longer installed stay listed and can be unchecked. For these the label lookup
            // fails and the package name with a "not installed" suffix is shown instead.
            val installed = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName }.toSet() + selected
            // The app's own package is left out, and the list is sorted by label without regard to
            // case.
            val choices = installed.filter { it != packageName }.map { pkg ->
                val name = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
                    .getOrDefault("$pkg (не установлено)")
                pkg to name
            }.sortedBy { it.second.lowercase() }
            host.runOnUiThread {
                // Nothing is drawn if the activity is finishing or the dialog was closed while the
                // list was loading.
                if (host.isFinishing || !dialog.isShowing) return@runOnUiThread
                search.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderPicks(search, rows, choices, selected, dialog)
                    override fun afterTextChanged(s: Editable?) = Unit
                })
                renderPicks(search, rows, choices, selected, dialog)
            }
        }.start()
    }

    /**
     * Rebuilds the checkbox rows on each change to the search text. It matches the text against
     * both the package name and the label, ignoring case, so an empty query shows every choice.
     * Each toggle changes the shared selected set and updates the count in the dialog title.
     */
    private fun renderPicks(search: EditText, rows: LinearLayout, choices: List<Pair<String,String>>, selected: MutableSet<String>, dialog: AlertDialog) {
        val query = search.text.toString(); rows.removeAllViews()
        choices.filter { it.first.contains(query, true) || it.second.contains(query, true) }.forEach { (pkg, label) ->
            rows.addView(CheckBox(this).apply { buttonTintList = tint(); text = "$label\n$pkg"; typeface = font; textSize = 13f; setTextColor(VpnUi.INK); minHeight = dp(48); isChecked = pkg in selected
                setOnCheckedChangeListener { _, on -> if (on) selected.add(pkg) else selected.remove(pkg); dialog.setTitle("Приложения · выбрано ${selected.size}") } })
        }
    }
}
