/*
 * Exposes a Binder call entry point to one head-unit package, checked by package name, by calling
 * uid and by a hash of its single signing certificate compared with SIGNER. HU_ methods go
 * straight to HuControl. Other methods run under a lock on ProvisionVault's class and return a
 * JSON status in the "result" string. Their failures become REJECTED statuses instead of
 * exceptions, and every cursor operation throws.
 */
package tech.selsavex.vpn

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import org.json.JSONObject

/** Authenticate by the signing certificate, never by package name alone. */
class ProvisionProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = requireNotNull(context)
        // The name is matched first, then tied to the real caller by comparing that package's uid
        // with Binder's calling uid.
        if (callingPackage != HU) throw SecurityException("provision_caller")
        val pm = context.packageManager
        val caller = pm.getApplicationInfo(HU, 0)
        if (caller.uid != Binder.getCallingUid()) throw SecurityException("provision_caller")
        val info = pm.getPackageInfo(HU, PackageManager.GET_SIGNING_CERTIFICATES)
        val signers = info.signingInfo?.apkContentsSigners
        // Exactly one signer is required, so a package with several signers is refused even if one
        // of them matches.
        if (signers == null || signers.size != 1 ||
            ProvisionVault.hash(signers[0].toByteArray()) != SIGNER) throw SecurityException("provision_caller")
        // Head-unit control has no caller check of its own; its errors reach the caller as thrown.
        if (method.startsWith("HU_")) return HuControl(context).call(method, arg, extras)
        val result = try {
            // Serialises vault access across Binder threads.
            synchronized(ProvisionVault::class.java) {
                when (method) {
                    "INFO" -> ProvisionVault(context).info()
                    "IMPORT" -> ProvisionVault(context).importEnvelope(requireNotNull(extras?.getString("envelope")))
                    "CAR_APP_PRESET" -> RoutingSettings.applyCarPreset(context).let {
                        // A negative result is reported as CAR_PRESET_ALREADY_ALL. Any other value
                        // is the selected count, and the tunnel's car-app list is refreshed before
                        // it is returned.
                        if (it < 0) JSONObject().put("status", "CAR_PRESET_ALREADY_ALL") else {
                            TunnelService.refreshCarApps()
                            JSONObject().put("status", "CAR_PRESET_SAVED").put("selectedCount", it)
                        }
                    }
                    else -> throw IllegalStateException("method")
                }
            }
        } catch (e: Exception) {
            // Only the CAR_PRESET_APP_MODE message gets its own status. A ProvisionFailure keeps
            // its phase, so phase X gives REJECTED_X, and anything else, including an unknown
            // method, is plain REJECTED.
            val status = if (method == "CAR_APP_PRESET" && e.message == "CAR_PRESET_APP_MODE")
                "CAR_PRESET_REQUIRES_ONLY_MODE"
            else if (e is ProvisionFailure) "REJECTED_${e.phase}" else "REJECTED"
            JSONObject().put("status", status)
        }
        return Bundle().apply { putString("result", result.toString()) }
    }

    /**
     * Data access through the provider is always refused.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = throw SecurityException()
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw SecurityException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw SecurityException()
    override fun getType(uri: Uri): String? = null
    override fun onCreate(): Boolean = true

    companion object {
        const val HU = "tech.selsavex.zeekr.hu.diagnostics"
        const val SIGNER = "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8"
    }
}
