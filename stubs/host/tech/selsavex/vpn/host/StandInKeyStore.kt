// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: RSA key pairs
// and AES keys made with the JDK and kept in memory under their alias, so ProvisionVault and
// SecureStore run unchanged.
package tech.selsavex.vpn.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android's keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    private class Entry(val key: Key, val certificate: Certificate?) {
        val created = Date()
    }

    /**
     * Android hands out an X.509 certificate for a key pair; only its public key is read here, so
     * this one carries the key and encodes as it, and cannot be verified.
     */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("stand-in certificate")
        override fun verify(key: PublicKey, sigProvider: String) = throw SignatureException("stand-in certificate")
        override fun toString() = "stand-in certificate for ${key.algorithm} key"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String) = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore is not stored")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var size = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("a KeyGenParameterSpec is required")

        /**
         * Only the alias and key size are read from the spec. Android records the purposes,
         * paddings, digests and user-authentication settings and enforces them on every use, while
         * a key made here works for any operation.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params)
            size = sizeOf(params).takeIf { it > 0 } ?: 2048
        }

        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(size) }.generateKeyPair()
            entries[name] = Entry(pair.private as PrivateKey, KeyCertificate(pair.public))
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params)
            size = sizeOf(params).takeIf { it > 0 } ?: 256
            require(size in setOf(128, 192, 256)) { "AES key size $size" }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialized")
            // Android keystore keys keep their material inside the keystore, so getEncoded() on
            // them returns null. This SecretKeySpec exposes its raw bytes.
            val key = SecretKeySpec(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[name] = Entry(key, null)
            return key
        }
    }

    companion object {
        // One JVM-wide store: the provider is registered once, from whichever test sandbox came
        // first, so the spec (loaded by the caller's sandbox) is read by reflection, not cast.
        private val entries = ConcurrentHashMap<String, Entry>()

        private fun aliasOf(spec: AlgorithmParameterSpec) = runCatching {
            spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        }.getOrElse { throw IllegalArgumentException("a KeyGenParameterSpec is required") }

        private fun sizeOf(spec: AlgorithmParameterSpec) = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
    }
}
