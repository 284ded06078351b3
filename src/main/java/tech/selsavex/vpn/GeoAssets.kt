/*
 * Copies the bundled geoip.dat and geosite.dat assets into filesDir, which make points the core
 * at, and skips the copy when a stored stamp matches the installed package and both files are
 * non-empty.
 */
package tech.selsavex.vpn

import android.content.Context
import java.io.File

object GeoAssets {
    // Copy the bundled geo files only when the APK identity changes or a copy
    // is missing or empty.
    fun ensure(context: Context) {
        val app = context.packageManager.getPackageInfo(context.packageName, 0)
        // The stamp joins the version code and the last update time, so an update that keeps the
        // same version code still triggers a copy.
        val stamp = "${app.longVersionCode}:${app.lastUpdateTime}"
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val targets = listOf("geoip.dat", "geosite.dat").map { File(context.filesDir, it) }
        if (preferences.getString("geo_assets", null) == stamp && targets.all { it.length() > 0 }) return
        targets.forEach { target ->
            val next = File(context.filesDir, "${target.name}.part")
            context.assets.open(target.name).use { input -> next.outputStream().use { output -> input.copyTo(output) } }
            // Each file is written to a .part sibling and then renamed over the target. A failed
            // rename throws before the stamp is saved, so the next call copies again.
            check(next.renameTo(target)) { "geo_assets" }
        }
        preferences.edit().putString("geo_assets", stamp).apply()
    }
}
