package tech.selsavex.vpn

import android.content.Context
import org.json.JSONArray

/** Domains that are blocked from Russia and so always go through the proxy in AXM mode. */
object BlockedSites {
    /** The bundled list, or null when it can't be read. */
    fun domains(context: Context): JSONArray? = runCatching {
        context.assets.open("blocked-sites.json").bufferedReader().use { JSONArray(it.readText()) }
    }.getOrNull()
}
