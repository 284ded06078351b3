/*
 * Describes one signed app update and checks it at each stage. `parse` turns a small JSON manifest
 * into a `VpnRelease` only after strict field, format and ECDSA signature checks against the
 * built-in `TRUST` key. `get` fetches the manifest or APK under a URL-prefix rule, a byte limit
 * and a deadline, streaming through `copyBounded`. `checkApk` then matches the downloaded file to
 * the parsed fields and requires both the archive and the installed app to carry the `PIN`
 * certificate.
 */
package tech.selsavex.vpn

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.net.SocketTimeoutException
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * `sha` is the APK's lowercase hex SHA-256, `size` its exact byte length, and `platform` the value
 * `parse` was asked to expect.
 */
data class VpnRelease(
    val platform: String,
    val version: String,
    val code: Long,
    val url: String,
    val sha: String,
    val size: Long,
    val signature: String,
) {
    /**
     * Returns nothing and throws on any mismatch, so a normal return is the only acceptance
     * signal. `code` must be strictly greater than the installed one, so reinstalling the same
     * build fails.
     */
    fun checkApk(c: Context, file: File) {
        // The `&&` short-circuits, so the file is read into memory and hashed only after its
        // length equals `size`, which `parse` caps at `LIMIT`.
        require(code > code(c) && file.length() == size && hash(file.readBytes()) == sha)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val apk = c.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("APK")
        val installed = c.packageManager.getPackageInfo(c.packageName, flags)
        // `cert(installed) == PIN` also ties acceptance to the running build, so an app signed
        // with another key accepts no update.
        require(apk.packageName == c.packageName && apk.versionName == version &&
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) apk.longVersionCode else apk.versionCode.toLong()) == code &&
            cert(apk) == PIN && cert(installed) == PIN)
        val info = apk.applicationInfo ?: error("APK info")
        // minSdk must lie between 26 and the device's level, and the target SDK may not drop below
        // the installed one.
        require(info.minSdkVersion in 26..Build.VERSION.SDK_INT &&
            info.targetSdkVersion >= installed.applicationInfo!!.targetSdkVersion)
        // Every native library must belong to the release's ABI.
        ZipFile(file).use { zip ->
            val abi = "lib/" + platform.removePrefix("android-") + "/"
            val libs = zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith("lib/") }
                .map { it.name }
                .toList()
            // An APK with no native libraries fails too, not just one carrying another ABI.
            require(libs.isNotEmpty() && libs.all { it.startsWith(abi) })
        }
    }

    /**
     * Rejects several signers or more than one certificate, then returns the hex SHA-256 of the
     * encoded certificate so it compares directly with `PIN`.
     */
    private fun cert(info: PackageInfo): String {
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            require(signing != null && !signing.hasMultipleSigners())
            signing.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        require(certs != null && certs.size == 1)
        return hash(certs[0].toByteArray())
    }

    companion object {
        const val BASE = "https://vpn-updates.example/vpn/updates"
        /**
         * 192 shl 20 = 201,326,592 bytes, the largest `size` `parse` accepts.
         */
        const val LIMIT = 192L shl 20
        const val PIN = "785d7a091eff547fca6b0e67ca29a07f049d58737efd0ae5cfea79e4a4feb449"
        private val TRUST =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhOEbPJfesHVDNC9GGEDaE/sUI19TmpgfV40EDaMEHgz4yn0HvouxC7AT48oollIYo2xVdkai8PX8BEtqjz/EaQ=="
        /**
         * One daemon thread shared by every `get` call, so pending watchdogs never keep the
         * process alive.
         */
        private val deadlines = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "AXM update deadline").apply { isDaemon = true }
        }

        /**
         * When non-null, `get` returns its result directly, skipping the connection, the deadline
         * and `copyBounded`.
         */
        @Volatile
        internal var transport: ((String, Long, File?) -> ByteArray)? = null

        fun hash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        /**
         * Takes the first of the device's ABIs that is one of the two supported ones and throws if
         * none is.
         */
        fun platform(): String = "android-" + (Build.SUPPORTED_ABIS
            .firstOrNull { it == "arm64-v8a" || it == "x86_64" } ?: error("ABI"))

        fun parse(text: String, expected: String = platform()): VpnRelease {
            // Caps the encoded length before any parsing.
            require(text.toByteArray().size <= 8192)
            val raw = LinkedHashMap<String, Any>()
            val longFields = setOf("version_code", "size")
            JsonReader(StringReader(text)).use {
                it.isLenient = false
                it.beginObject()
                while (it.hasNext()) {
                    val name = it.nextName()
                    // Duplicate keys fail, so no repeated field can replace the value that was
                    // signed.
                    require(name !in raw)
                    raw[name] = if (name in longFields) {
                        require(it.peek() == JsonToken.NUMBER)
                        val value = it.nextString()
                        // Allows no sign, leading zero, fraction or exponent and at most ten
                        // digits, so `toLong` cannot overflow; "0123" and "1e3" both fail.
                        require(value.matches(Regex("[1-9][0-9]{0,9}")))
                        value.toLong()
                    } else {
                        require(it.peek() == JsonToken.STRING)
                        it.nextString()
                    }
                }
                it.endObject()
                require(it.peek() == JsonToken.END_DOCUMENT)
            }
            // The key set must match exactly: no field missing, none extra.
            require(raw.keys == setOf("schema", "platform", "package_id", "version",
                "version_code", "url", "sha256", "size", "certificate_sha256", "signature"))
            require(expected in setOf("android-arm64-v8a", "android-x86_64"))
            require(raw["schema"] == "axm.vpn.release/1" &&
                raw["platform"] == expected && raw["package_id"] == "tech.selsavex.vpn")
            val version = raw["version"] as String
            val code = raw["version_code"] as Long
            val size = raw["size"] as Long
            require(version.matches(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) &&
                code in 1..2147483647L && size in 1..LIMIT)
            require(raw["certificate_sha256"] == PIN &&
                raw["url"] == "$BASE/$expected/AXM-VPN-$code.apk")
            val sha = raw["sha256"] as String
            require(sha.matches(Regex("[0-9a-f]{64}")))
            val signature = raw["signature"] as String
            val signed = Base64.getDecoder().decode(signature)
            require(signed.size in 64..80)
            // Signed payload: all fields but the signature, sorted by key, as compact JSON.
            val bytes = raw.filterKeys { it != "signature" }.toSortedMap()
                .entries.joinToString(",", "{", "}") {
                    fun q(v: String) = org.json.JSONObject.quote(v).replace("\\/", "/")
                    "${q(it.key)}:${if (it.value is Long) it.value.toString() else q(it.value as String)}"
                }
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.getDecoder().decode(TRUST)))
            val verifier = java.security.Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            // The fixed prefix line is signed together with the JSON, so a signature only verifies
            // over that exact prefix plus payload.
            verifier.update(("AXM_VPN_UPDATE_V1\n$bytes").toByteArray(Charsets.US_ASCII))
            require(verifier.verify(signed)) { "P256 signature rejected" }
            return VpnRelease(expected, version, code, raw["url"] as String, sha, size, signature)
        }

        /**
         * Copies until end of stream and returns the byte count. It does not close either stream,
         * and it throws once `total` passes `limit` before writing that chunk, so at most `limit`
         * bytes reach `target`.
         */
        internal fun copyBounded(input: InputStream, target: OutputStream, limit: Long, deadline: Long,
                                 clock: () -> Long = { SystemClock.elapsedRealtime() },
                                 progress: ((Long) -> Unit)? = null): Long {
            val buffer = ByteArray(65_536)
            var total = 0L
            while (clock() < deadline) {
                val n = input.read(buffer)
                // `read` can block past the deadline, so time is checked again after it returns,
                // and late data is discarded.
                if (clock() >= deadline) throw SocketTimeoutException("update_deadline")
                if (n < 0) return total
                total += n
                require(total <= limit)
                target.write(buffer, 0, n)
                progress?.invoke(total)
            }
            // Reached only when the loop finds the deadline already passed before a read.
            throw SocketTimeoutException("update_deadline")
        }

        fun get(url: String, limit: Long, output: File? = null, progress: ((Long) -> Unit)? = null): ByteArray {
            // Forbidding '?' and '#' keeps callers from adding a query or fragment to an allowed
            // path.
            require(url.startsWith("$BASE/") && '?' !in url && '#' !in url)
            transport?.let { return it(url, limit, output) }
            val c = TunnelService.controlConnection(URL(url), true)
            c.instanceFollowRedirects = false
            c.connectTimeout = 15000
            c.readTimeout = 30000
            // 45 s covers an in-memory manifest and 15 min a file download. The same `deadline`
            // bounds both the watchdog and `copyBounded`.
            val timeout = if (output == null) 45_000L else 900_000L
            val deadline = SystemClock.elapsedRealtime() + timeout
            val expired = AtomicBoolean(false)
            // Cuts the connection once the overall deadline has passed.
            val watchdog = deadlines.schedule({ expired.set(true); c.disconnect() }, timeout, TimeUnit.MILLISECONDS)
            return try {
                require(c.responseCode == 200)
                // A missing length reads as -1 and passes here, leaving `copyBounded` to enforce
                // `limit`.
                require(c.contentLengthLong <= limit)
                val bytes = if (output == null) ByteArrayOutputStream() else null
                val target = output?.let { FileOutputStream(it) } ?: bytes!!
                target.use { out ->
                    c.inputStream.use { copyBounded(it, out, limit, deadline, progress = progress) }
                }
                // A read cut by the watchdog can look like a normal end of stream, so a fired
                // watchdog still counts as a timeout rather than a short download.
                if (expired.get()) throw SocketTimeoutException("update_deadline")
                // In file mode the data is in `output`, and an empty array is returned.
                bytes?.toByteArray() ?: ByteArray(0)
            } finally {
                // Runs on success and failure alike, so no watchdog outlives the call.
                watchdog.cancel(false)
                c.disconnect()
            }
        }

        /**
         * Reads the installed version code that `checkApk` requires the release to exceed.
         */
        fun code(c: Context): Long {
            val info = c.packageManager.getPackageInfo(c.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    }
}
