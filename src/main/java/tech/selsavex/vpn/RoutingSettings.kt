/*
 * Holds the VPN routing mode, per-address rules, per-app selection and connection flags, and
 * persists them as one JSON string under "routing_v1" in the "settings" preferences, mirroring
 * whether mode is "axm" in a separate "automatic" boolean. Every save runs checked(), which
 * validates the enum values, sizes and package names and rewrites each rule through storedRule and
 * normalize, so stored rules are in canonical form. load falls back to initial() when nothing is
 * stored, and parse rebuilds from JSON and checks again. cleanHost and normalize turn user input
 * into "domain:", "full:" or numeric IP and subnet values.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.pm.PackageManager
import java.net.IDN
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

data class RoutingSettings(
  val mode: String = "axm",
  val rules: List<AddressRule> = emptyList(),
  val appMode: String = "all",
  val apps: Set<String> = emptySet(),
  val connectOnBoot: Boolean = false,
  val connectOnOpen: Boolean = false,
  val localDirect: Boolean = true,
  val bootRestore: Boolean = true,
) {
  fun checked(): RoutingSettings {
    require(mode in listOf("axm", "vpn", "custom")) {
      "Неизвестный режим маршрутизации"
    }
    require(appMode in listOf("all", "exclude", "only")) {
      "Неизвестный режим приложений"
    }
    require(rules.size <= 256 && apps.size <= 200) { "Слишком много правил" }
    require(appMode != "only" || apps.isNotEmpty()) { "Выберите хотя бы одно приложение" }
    val checkedRules = rules.map(Companion::storedRule)
    require(checkedRules.map { "${it.kind}:${it.value}" }.distinct().size == checkedRules.size) {
      "Для одного адреса оставьте одно правило"
    }
    // The pattern needs at least two dot-separated parts: "com.app" passes, "app" fails.
    apps.forEach { app ->
      require(app.length <= 255 && app.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+"))) {
        "Некорректное имя приложения"
      }
    }
    return copy(rules = checkedRules)
  }

  /**
   * Apps are sorted so the same set always serializes identically; parse accepts only schema 1.
   */
  fun json(): JSONObject = JSONObject()
    .put("schema", 1)
    .put("mode", mode)
    .put("rules", JSONArray(rules.map(AddressRule::json)))
    .put("appMode", appMode)
    .put("apps", JSONArray(apps.sorted()))
    .put("connectOnBoot", connectOnBoot)
    .put("connectOnOpen", connectOnOpen)
    .put("localDirect", localDirect)
    .put("bootRestore", bootRestore)

  /**
   * The checked copy is stored, not this instance; commit() writes synchronously and its false
   * result becomes an IllegalStateException.
   */
  fun save(context: Context) {
    val checked = checked()
    check(
      context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit()
        .putString("routing_v1", checked.json().toString())
        .putBoolean("automatic", checked.mode == "axm")
        .commit(),
    ) { "Не удалось сохранить настройки" }
  }

  fun title(): String = when (mode) {
    "axm" -> "AXM + мои исключения"
    "vpn" -> "Весь интернет через VPN"
    else -> "Только мои адреса через VPN"
  }

  /**
   * In "exclude" mode the installed packages are added to the catalog; "all" and "only" both
   * return the catalog alone.
   */
  internal fun disallowedApps(installed: Collection<String>, catalog: Collection<String>): Set<String> =
    if (appMode == "exclude") catalog.toSet() + installed else catalog.toSet()

  companion object {
    /** HuControl holds it while it reads, checks and saves the settings as one step. */
    val mutationLock = Any()

    // getApplicationInfo throws when the package is absent, and runCatching turns that into false,
    // so either the automotive feature or that package marks the device as a car.
    fun car(context: Context): Boolean =
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) ||
        runCatching {
          context.packageManager.getApplicationInfo(ProvisionProvider.HU, 0)
        }.isSuccess

    fun initial(context: Context, mode: String = "axm"): RoutingSettings =
      if (car(context)) {
        RoutingSettings(mode, appMode = "only", apps = CarAppPreset.defaults())
      } else {
        RoutingSettings(mode)
      }

    // Returns -1 and saves nothing when the stored appMode is "all", after parse has confirmed the
    // stored JSON is valid; "exclude" throws. Otherwise it merges the preset into the app list,
    // saves, sets "car_app_preset", and returns the merged count. With nothing stored, load gives
    // initial(), which on a car already uses "only" with the defaults.
    fun applyCarPreset(context: Context): Int {
      require(car(context)) { "CAR_PRESET_NOT_CAR" }
      val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
      val raw = preferences.getString("routing_v1", null)
      val source = when {
        raw == null -> load(context)
        raw.length > 131_072 -> throw IllegalArgumentException("CAR_PRESET_INVALID")
        else -> JSONObject(raw).let { stored ->
          when (stored.getString("appMode")) {
            "all" -> {
              parse(stored.toString())
              return -1
            }
            "only" -> {
              // An empty "only" list would fail checked(), so the defaults are put in before
              // parsing.
              if (stored.getJSONArray("apps").length() == 0) {
                stored.put("apps", JSONArray(CarAppPreset.defaults().toList()))
              }
              parse(stored.toString())
            }
            else -> throw IllegalArgumentException("CAR_PRESET_APP_MODE")
          }
        }
      }
      val merged = CarAppPreset.merge(source.appMode, source.apps)
      val saved = source.copy(apps = merged).checked()
      check(
        preferences.edit()
          .putString("routing_v1", saved.json().toString())
          .putBoolean("automatic", saved.mode == "axm")
          .putBoolean("car_app_preset", true)
          .commit(),
      ) { "CAR_PRESET_SAVE" }
      return merged.size
    }

    fun load(context: Context): RoutingSettings {
      val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
      // Without stored JSON, the "automatic" flag (default true) picks "axm" or "vpn" for the
      // initial settings.
      val source = preferences.getString("routing_v1", null)
        ?: return initial(
          context,
          if (preferences.getBoolean("automatic", true)) "axm" else "vpn",
        )
      return parse(source)
    }

    // Missing required keys make the get* calls throw JSONException; only localDirect and
    // bootRestore are optional and default to true. Every rule is re-normalized by checked().
    fun parse(text: String): RoutingSettings {
      require(text.length <= 131_072) { "Настройки слишком велики" }
      val raw = JSONObject(text)
      require(raw.getInt("schema") == 1) { "Неизвестная версия настроек" }
      val ruleArray = raw.getJSONArray("rules")
      val appArray = raw.getJSONArray("apps")
      return RoutingSettings(
        mode = raw.getString("mode"),
        rules = (0 until ruleArray.length()).map { index ->
          ruleArray.getJSONObject(index).let {
            AddressRule(it.getString("kind"), it.getString("value"), it.getString("action"))
          }
        },
        appMode = raw.getString("appMode"),
        apps = (0 until appArray.length()).map { index -> appArray.getString(index) }.toSet(),
        connectOnBoot = raw.getBoolean("connectOnBoot"),
        connectOnOpen = raw.getBoolean("connectOnOpen"),
        localDirect = raw.optBoolean("localDirect", true),
        bootRestore = raw.optBoolean("bootRestore", true),
      ).checked()
    }

    fun cleanHost(input: String): String {
      var value = input.trim()
      value.indexOf("://").let { if (it >= 0) value = value.substring(it + 3) }
      var path = ""
      value.indexOfAny(charArrayOf('/', '?', '#')).let {
        if (it >= 0) {
          path = value.substring(it)
          value = value.substring(0, it)
        }
      }
      value.lastIndexOf('@').let { if (it >= 0) value = value.substring(it + 1) }
      // "[::1]:443" becomes "::1"; an unbracketed IPv6 address has several colons and is left
      // whole.
      if (value.startsWith("[")) {
        val end = value.indexOf(']')
        if (end > 0) value = value.substring(1, end)
      } else if (value.count { it == ':' } == 1) {
        value = value.substringBefore(':')
      }
      value = value.trim().trimEnd('.').lowercase()
      // Repeated wildcards are all stripped: "*.*.a.com" becomes "a.com".
      while (value.startsWith("*.")) {
        value = value.substring(2)
      }
      if (value.startsWith("www.")) value = value.substring(4)
      return if (isIp(value) && path.matches(Regex("""/[0-9]{1,3}"""))) value + path else value
    }

    // A loose shape test: four groups of one to three digits, or text with a colon made only of
    // hex digits, colons and dots.
    private fun isIp(value: String): Boolean =
      value.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) ||
        (value.contains(':') && value.matches(Regex("[0-9a-fA-F:.]{2,45}")))

    fun shown(rule: AddressRule): String = when (rule.kind) {
      "domain" -> {
        val full = rule.value.startsWith("full:")
        // The text after the first colon is converted from punycode; if conversion throws, it is
        // shown as stored.
        val value = runCatching { IDN.toUnicode(rule.value.substringAfter(':')) }
          .getOrElse { rule.value.substringAfter(':') }
        value + if (full) " (только он)" else " (и поддомены)"
      }
      else -> rule.value
    }

    fun normalize(kind: String, input: String, action: String): AddressRule {
      require(kind in listOf("domain", "ip")) { "Неверный тип правила" }
      require(action in listOf("proxy", "direct")) { "Неверный тип правила" }
      val raw = input.trim()
      require(raw.isNotEmpty() && raw.length <= 1024) { "Введите домен или IP-адрес" }
      if (kind == "domain") {
        // A leading "=" asks for the exact host only and produces a "full:" value instead of
        // "domain:".
        val full = raw.startsWith("=")
        val clean = cleanHost(raw.removePrefix("="))
        // A domain rule that turns out to be an IP address is handled as an "ip" rule.
        if (isIp(clean.substringBefore('/'))) return normalize("ip", clean, action)
        require(clean.isNotEmpty() && clean.all { it !in " /\\:@?#[]*,;" }) {
          "Не вижу здесь домена"
        }
        // IDN.toASCII throws IllegalArgumentException for labels that break the STD3 rules, the
        // same exception type as the require checks.
        val punycode = IDN.toASCII(clean, IDN.USE_STD3_ASCII_RULES).lowercase()
        // Rejects all-numeric names and labels that are empty, longer than 63 characters or start
        // or end with a hyphen.
        require(
          punycode.length <= 253 &&
            !punycode.matches(Regex("[0-9.]+")) &&
            punycode.split('.').all {
              it.length in 1..63 && it.matches(Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?"))
            },
        ) { "Некорректный домен" }
        return AddressRule(kind, if (full) "full:$punycode" else "domain:$punycode", action)
      }
      val withoutBrackets = cleanHost(raw)
      val parts = withoutBrackets.split('/')
      require(parts.size <= 2) { "Некорректная подсеть" }
      val address = parts[0]
      val isIpv6 = address.contains(':')
      require(
        if (isIpv6) {
          address.matches(Regex("[0-9a-fA-F:.]{2,45}"))
        } else {
          address.matches(Regex("[0-9]+(\\.[0-9]+){3}"))
        },
      ) { "Нужен числовой IP-адрес" }
      // Octets must be 0 to 255 with no leading zero: "010" is rejected, "0" is allowed.
      if (!isIpv6) {
        require(
          address.split('.').all { octet ->
            octet.toIntOrNull() in 0..255 && (octet == "0" || !octet.startsWith('0'))
          },
        ) { "Некорректный IP-адрес" }
      }
      val bytes = InetAddress.getByName(address).address
      // 32 bits for an IPv4 address, 128 for IPv6.
      val bits = bytes.size * 8
      // With no "/" the prefix is the full length; a "/" followed by a non-number gives -1, which
      // the range check rejects.
      val prefix = parts.getOrNull(1)?.toIntOrNull()
        ?: if (parts.size == 2) -1 else bits
      require(prefix in 0..bits) { "Некорректная длина подсети" }
      // Clear the host bits beyond the prefix length
      for (index in bytes.indices) {
        val start = index * 8
        val known = (prefix - start).coerceIn(0, 8)
        val mask = (0xFF shl (8 - known)) and 0xFF
        bytes[index] = (bytes[index].toInt() and mask).toByte()
      }
      val normalized = InetAddress.getByAddress(bytes).hostAddress!!
      // The "/prefix" suffix is written only when the input had one, so a plain address stays a
      // single host.
      return AddressRule(kind, normalized + if (parts.size == 2) "/$prefix" else "", action)
    }

    // Turns the stored "full:" and "domain:" forms back into normalize input, with "=" for full,
    // so normalizing an already stored rule gives the same rule again.
    fun storedRule(rule: AddressRule): AddressRule = when (rule.kind) {
      "domain" -> normalize(
        "domain",
        if (rule.value.startsWith("full:")) "=" + rule.value.removePrefix("full:")
        else rule.value.removePrefix("domain:"),
        rule.action,
      )
      else -> normalize(rule.kind, rule.value, rule.action)
    }
  }
}
