// Stand-in for the device's TUN interface: a Robolectric shadow of VpnService.Builder (registered
// in src/test/resources/robolectric.properties) that records what the tunnel is given and whose
// establish() returns a real ParcelFileDescriptor on a temporary file.
package tech.selsavex.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** What one established tunnel was given; addresses and routes read "address/prefix". */
    class Tunnel(
        val session: String?,
        val mtu: Int,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val allowedApps: List<String>,
        val disallowedApps: List<String>,
        val descriptor: ParcelFileDescriptor,
    )

    @RealObject
    private lateinit var builder: VpnService.Builder

    // Not named session/mtu: Robolectric would take the generated setters for shadow methods.
    private var sessionName: String? = null
    private var mtuValue = -1
    private val addressList = mutableListOf<String>()
    private val routeList = mutableListOf<String>()
    private val dnsList = mutableListOf<String>()
    private val allowedList = mutableListOf<String>()
    private val disallowedList = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { sessionName = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also {
        require(mtu > 0) { "Bad mtu" }
        mtuValue = mtu
    }

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder =
        builder.also { addressList += "${address.hostAddress}/$prefixLength" }

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder =
        builder.also { routeList += "${address.hostAddress}/$prefixLength" }

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder = builder.also { dnsList += address.hostAddress!! }

    // As on a device: the two lists exclude each other and the package must be installed.
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also {
        if (disallowedList.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        verify(packageName)
        allowedList += packageName
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also {
        if (allowedList.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        verify(packageName)
        disallowedList += packageName
    }

    // Throws PackageManager.NameNotFoundException for a package that isn't installed.
    private fun verify(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("axm-tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        last = Tunnel(sessionName, mtuValue, addressList.toList(), routeList.toList(), dnsList.toList(),
            allowedList.toList(), disallowedList.toList(), descriptor)
        return descriptor
    }

    companion object {
        /** The last established tunnel, or null since reset(). */
        @Volatile
        var last: Tunnel? = null
            private set

        /** Robolectric calls no @Resetter of a custom shadow: tests call this in @Before. */
        fun reset() {
            last = null
        }
    }
}
