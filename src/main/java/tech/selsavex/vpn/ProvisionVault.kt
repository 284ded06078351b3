/*
 * Keeps a device RSA key pair in the Android Keystore and a short-lived nonce in private shared
 * preferences, and uses them to accept encrypted provisioning envelopes. info() creates the key on
 * first use, renews the nonce when it is missing or expired, and reports the public key, its
 * SHA-256 device hash and the nonce for a sender to encrypt against. importEnvelope() checks that
 * the envelope is bound to this device, unwraps an AES key with RSA-OAEP, decrypts the GCM payload
 * and matches its nonce, then stores an account, a cnExit object or a link. A successful import
 * clears the nonce and records a receipt hash, so sending the identical envelope again returns
 * "repeated" without decrypting.
 */
package tech.selsavex.vpn

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class ProvisionVault(private val c: Context) {
    private fun prefs() = c.getSharedPreferences("provision", Context.MODE_PRIVATE)

    /**
     * A key pair is generated only when ALIAS is absent, so later calls reuse the same key and the
     * device hash stays stable across calls.
     */
    private fun keys() = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null); if (containsAlias(ALIAS)) return@apply
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
            // SHA-1 is allowed alongside SHA-256 because the decrypt cipher uses MGF1 with SHA-1
            // while OAEP's main digest is SHA-256.
            initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).build())
            generateKeyPair()
        }
    }
    fun info(): JSONObject {
        val publicKey = keys().getCertificate(ALIAS).publicKey.encoded
        val current = System.currentTimeMillis()
        var nonce = prefs().getString("nonce", null)
        // A nonce lasts TTL from when it was issued, not from each call: issued at t, a call at
        // t+9 min returns the same nonce with expiry t+10 min.
        if (nonce == null || current >= prefs().getLong("expires", 0L)) {
            val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
            nonce = encode(bytes)
            // check() throws if the preferences commit fails, so the caller never receives a nonce
            // that was not persisted.
            check(prefs().edit().putString("nonce", nonce)
                .putLong("expires", current + TTL).commit())
        }
        return JSONObject().put("status", "READY").put("schema", 1)
            .put("publicKey", encode(publicKey)).put("device", hash(publicKey))
            .put("nonce", nonce).put("expires", prefs().getLong("expires", 0L))
            .put("hasKey", SecureStore(c).load() != null)
            .put("hasAccount", VpnAccount(c).saved() != null)
            .put("fingerprint", CnExit.summary(c))
    }
    fun importEnvelope(envelope: String): JSONObject {
        // stage records the last step reached; the catch reports only this stage, and the original
        // exception is dropped.
        var stage = "FORMAT"
        try {
            require(envelope.length in 1..16384)
            val parsed = JSONObject(envelope)
            // Exactly five keys are accepted (schema, device, key, iv, data), so an envelope with
            // any extra field is rejected.
            require(parsed.length() == 5 && parsed.getInt("schema") == 1)
            val keyStore = keys()
            val publicKey = keyStore.getCertificate(ALIAS).publicKey.encoded
            val deviceHash = hash(publicKey)
            require(parsed.getString("device") == deviceHash)
            // The receipt hashes the raw envelope text, so the same content with different
            // whitespace counts as a new envelope.
            val receipt = hash(envelope.toByteArray(Charsets.UTF_8))
            if (prefs().getString("receipt", null) == receipt) {
                val fingerprint = prefs().getString("fingerprint", "")!!
                if (fingerprint.startsWith("cn:")) {
                    return JSONObject().put("status", "STORED").put("fingerprint", CnExit.summary(c))
                        .put("repeated", true)
                }
                // A repeat is confirmed only while the recorded fingerprint still hash-matches a
                // stored link or the stored account string; otherwise it fails at stage FORMAT.
                require(SecureStore(c).all().any { hash(it.toByteArray()) == fingerprint } ||
                    SecureStore(c).account()?.let { hash(it.toByteArray()) == fingerprint } == true)
                return JSONObject().put("status", "STORED").put("fingerprint", fingerprint)
                    .put("repeated", true)
            }
            stage = "RSA_INIT"
            val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
            rsa.init(Cipher.DECRYPT_MODE, keyStore.getKey(ALIAS, null),
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT))
            stage = "RSA_DECRYPT"
            val aesKey = rsa.doFinal(decode(parsed.getString("key")))
            // 32 bytes gives an AES-256 key, and the IV must be the 12 bytes used with the 128-bit
            // GCM tag.
            require(aesKey.size == 32)
            val iv = decode(parsed.getString("iv"))
            require(iv.size == 12)
            stage = "AES_INIT"
            val aes = Cipher.getInstance("AES/GCM/NoPadding")
            aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
            // The device hash is authenticated as AAD, so data encrypted for another device fails
            // the tag check even if the key unwraps.
            aes.updateAAD(deviceHash.toByteArray())
            stage = "AES_DECRYPT"
            val payload = JSONObject(String(aes.doFinal(decode(parsed.getString("data"))),
                Charsets.UTF_8))
            stage = "CHALLENGE"
            // The payload must be exactly the nonce plus one more field; account is checked before
            // cnExit, which is checked before link.
            require(payload.length() == 2 &&
                payload.getString("nonce") == prefs().getString("nonce", null))
            // Expiry is checked only after decryption, against the expiry stored when the nonce
            // was issued.
            require(System.currentTimeMillis() < prefs().getLong("expires", 0L))
            if (payload.has("account")) {
                stage = "ACCOUNT_STORE"
                val account = payload.getJSONObject("account")
                VpnAccount(c).save(account)
                val fingerprint = hash(account.toString().toByteArray())
                // Removing nonce and expires makes each nonce usable once, because info() must
                // issue a new one before the next import.
                check(prefs().edit().remove("nonce").remove("expires")
                    .putString("receipt", receipt).putString("fingerprint", fingerprint).commit())
                return JSONObject().put("status", "STORED").put("fingerprint", fingerprint)
                    .put("repeated", false).put("account", true)
            }
            if (payload.has("cnExit")) {
                stage = "CN_EXIT"
                val status = CnExit.apply(c, payload.getJSONObject("cnExit"))
                check(prefs().edit().remove("nonce").remove("expires")
                    .putString("receipt", receipt).putString("fingerprint", "cn:" + receipt.take(16)).commit())
                TunnelService.refreshCnExit()
                return status.put("repeated", false)
            }
            stage = "LINK_VALIDATE"
            val link = payload.getString("link")
            CoreConfig.validate(link)
            val fingerprint = hash(link.toByteArray())
            stage = "KEY_STORE"
            val store = SecureStore(c)
            val previous = store.load()
            // Adds the issued link, then restores the previously selected one.
            store.add(listOf(link))
            if (previous != null && previous != link) {
                store.select(store.all().indexOf(previous))
            }
            // The link must be present after the add and reselection, or the import fails at stage
            // KEY_STORE.
            require(link in store.all())
            stage = "RECEIPT_STORE"
            check(prefs().edit().remove("nonce").remove("expires")
                .putString("receipt", receipt).putString("fingerprint", fingerprint).commit())
            return JSONObject().put("status", "STORED").put("fingerprint", fingerprint)
                .put("repeated", false)
        } catch (e: Exception) {
            throw ProvisionFailure(stage)
        }
    }
    companion object {
        private const val ALIAS = "axm-vpn-provision-v1"
        /**
         * Ten minutes, i.e. 600,000 ms.
         */
        private const val TTL = 10 * 60_000L
        /**
         * Lowercase hex, always 64 characters.
         */
        fun hash(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
            .joinToString("") { "%02x".format(it) }
        fun encode(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        fun decode(s: String) = Base64.decode(s, Base64.NO_WRAP)
    }
}
