/*
 * Has no screen of its own and only relays to MainActivity.
 */
package tech.selsavex.vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Forwards to the main activity's routing page, then finishes. */
class RoutingActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity, which gets the page extra
        // through onNewIntent.
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("page", 1)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
