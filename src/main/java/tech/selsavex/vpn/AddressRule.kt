/*
 * Carries an addressing override as three strings and serializes them to JSON keys.
 */
package tech.selsavex.vpn

import org.json.JSONObject

/** A VPN addressing override rule. */
data class AddressRule(val kind: String, val value: String, val action: String) {
    fun json(): JSONObject = JSONObject().put("kind", kind).put("value", value).put("action", action)
}
