// Installs the stand-ins the app needs on this machine: the in-memory AndroidKeyStore provider,
// the https handler that sends the app's fixed hosts and the speed and health-check hosts to the
// local stand-in server (through the proxy the caller names, as plain http behind an
// HttpsURLConnection), and that server. Tests call install() in @Before; it does its work once
// per JVM. offline() runs a block as if that server were down.
package tech.selsavex.vpn.host

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.security.Security
import javax.net.ssl.HttpsURLConnection

object StandIns {
    /** The stand-in server's port; a test may point it elsewhere and restore it, as offline() does. */
    const val PORT = "axm.standin.port"
    private const val INSTALLED = "axm.standin.installed"
    val HOSTS = setOf("vpn-service.example", "cabinet.vpn-service.example", "vpn-updates.example",
        "cp.cloudflare.com", "speed.cloudflare.com")

    /**
     * Each Robolectric sandbox loads its own copy of this class, so what must happen once per JVM
     * is marked in System properties and guarded by a lock every copy shares.
     */
    fun install() = synchronized(System.getProperties()) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
        if (System.getProperty(INSTALLED) == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
            System.setProperty(PORT, StandInServer.start().toString())
            System.setProperty(INSTALLED, "true")
        }
    }

    /** Runs [block] with [PORT] pointing at a closed port: no connection reaches the server. */
    fun <T> offline(block: () -> T): T {
        val port = System.getProperty(PORT)
        System.setProperty(PORT, ServerSocket(0).use { it.localPort }.toString())
        try { return block() } finally { System.setProperty(PORT, port) }
    }

    /**
     * Sends the stand-in's hosts to http://127.0.0.1:<port> through the proxy given; other hosts
     * don't resolve, as offline.
     */
    private class Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)

        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            if (u.host !in HOSTS) throw UnknownHostException(u.host)
            val port = System.getProperty(PORT)?.toIntOrNull() ?: throw UnknownHostException(u.host)
            val plain = URL("http", "127.0.0.1", port, u.file).openConnection(p ?: Proxy.NO_PROXY) as HttpURLConnection
            return Https(u, plain).apply { setRequestProperty(StandInServer.HOST_HEADER, u.host) }
        }
    }

    /**
     * An https URL gives an HttpsURLConnection, as on the JDK and Android; this one carries the
     * exchange over [plain]. What the caller sets is handed on when it connects.
     */
    private class Https(url: URL, private val plain: HttpURLConnection) : HttpsURLConnection(url) {
        override fun connect() {
            if (connected) return
            plain.connectTimeout = connectTimeout
            plain.readTimeout = readTimeout
            plain.instanceFollowRedirects = instanceFollowRedirects
            plain.useCaches = useCaches
            plain.doOutput = doOutput
            plain.requestMethod = method
            requestProperties.forEach { (key, values) -> values.forEach { plain.addRequestProperty(key, it) } }
            plain.connect()
            connected = true
        }

        override fun getOutputStream() = connect().let { plain.outputStream }
        override fun getInputStream() = connect().let { plain.inputStream }
        override fun getErrorStream() = plain.errorStream
        override fun getResponseCode() = connect().let { plain.responseCode }
        override fun getResponseMessage() = connect().let { plain.responseMessage }
        override fun getHeaderField(name: String?) = connect().let { plain.getHeaderField(name) }
        override fun getHeaderField(n: Int) = connect().let { plain.getHeaderField(n) }
        override fun getHeaderFieldKey(n: Int) = connect().let { plain.getHeaderFieldKey(n) }
        override fun getHeaderFields() = connect().let { plain.headerFields }
        override fun disconnect() = plain.disconnect()
        override fun usingProxy() = plain.usingProxy()
        override fun getCipherSuite() = throw IllegalStateException("no TLS session: the stand-in is plain http")
        override fun getLocalCertificates() = throw IllegalStateException("no TLS session: the stand-in is plain http")
        override fun getServerCertificates() = throw IllegalStateException("no TLS session: the stand-in is plain http")
    }
}
