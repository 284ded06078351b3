/*
 * Keeps a fixed set of package names and strips them from app lists meant for the tunnel, keeping
 * input order.
 */
package tech.selsavex.vpn

/**
 * Apps that are kept out of the VPN tunnel and reach the network directly.
 */
object DirectAppExceptions {
    const val ZEEKR = "com.zeekrlife.mobile"
    const val LAVKA = "com.yandex.lavka"
    val packages = setOf(ZEEKR, LAVKA)

    fun tunnelApps(apps: Collection<String>): List<String> =
        apps.filterNot(packages::contains)
}
