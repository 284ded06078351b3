package tech.selsavex.vpn

import java.math.BigInteger
import java.net.InetAddress

/**
 * User-facing local-network access. Exclusions are **split routes never handed to the TUN**, so
 * traffic to them bypasses the VPN.
 */
object LocalNetwork {
    val DIRECT4 = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16",
        "100.64.0.0/10", "198.18.0.0/15", "224.0.0.0/4", "240.0.0.0/4"
    )
    val DIRECT6 = listOf("fc00::/7", "fe80::/10", "ff00::/8")

    /** What the UI headlines: the first six IPv4 ranges. */
    val SHOWN = DIRECT4.take(6)

    /**
     * AXM's own virtual subnets must stay inside the tunnel **even if** local access is on (overlap
     * with `DIRECT4` would make them direct).
     */
    val OWN = listOf("10.111.0.0/30", "fd66:6178:6d::/126")

    /**
     * Every route the TUN actually receives. Full tunnel is plain defaults. Local access routes the
     * complement of the IPv4 and IPv6 direct ranges, plus `OWN`.
     */
    fun tunnelRoutes(localDirect: Boolean): List<String> =
        if (localDirect) complement(DIRECT4, false) + complement(DIRECT6, true) + OWN
        else listOf("0.0.0.0/0", "::/0")

    private data class Cidr(val address: BigInteger, val length: Int)

    private fun parse(cidr: String, bits: Int): Cidr {
        val (ip, l) = cidr.split('/')
        val raw = InetAddress.getByName(ip).address
        // Rejects a range from the wrong family, so an IPv6 prefix given as IPv4 fails instead of
        // being misread.
        require(raw.size * 8 == bits) { "address_family" }
        return Cidr(BigInteger(1, raw), l.toInt())
    }

    /**
     * Sets the top `length` of `bits` bits: length 8 with bits 32 gives 0xFF000000, and length 0
     * gives zero.
     */
    private fun mask(length: Int, bits: Int): BigInteger =
        BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE).shiftLeft(bits - length)

    private fun text(value: BigInteger, length: Int, bits: Int): String {
        val raw = value.toByteArray()
        // toByteArray may add a leading sign byte or drop leading zeros; right-aligning into
        // bits/8 bytes restores the fixed width, so zero becomes 0.0.0.0.
        val out = ByteArray(bits / 8) { i -> val o = raw.size - bits / 8 + i; if (o >= 0) raw[o] else 0 }
        return "${InetAddress.getByAddress(out).hostAddress}/$length"
    }

    /**
     * Prefixes that together cover the whole address family except the excluded ranges, found by
     * splitting every prefix that partly overlaps an exclusion.
     */
    fun complement(excluded: List<String>, v6: Boolean): List<String> {
        val bits = if (v6) 128 else 32
        val denied = excluded.map { parse(it, bits) }
        val out = ArrayList<String>()
        fun walk(address: BigInteger, length: Int) {
            // The prefix lies wholly inside an exclusion, so none of it is routed.
            if (denied.any { it.length <= length && address.and(mask(it.length, bits)) == it.address }) return
            // An exclusion strictly inside this prefix forces a split; with none, the whole prefix
            // is emitted as one route.
            val overlap = denied.firstOrNull { it.length > length && it.address.and(mask(length, bits)) == address }
            if (overlap == null) { out += text(address, length, bits); return }
            walk(address, length + 1)
            walk(address.or(BigInteger.ONE.shiftLeft(bits - length - 1)), length + 1)
        }
        walk(BigInteger.ZERO, 0)
        return out
    }

    /** Whether any route of the address's family contains the address. */
    fun covers(routes: List<String>, address: String): Boolean {
        val bits = if (':' in address) 128 else 32
        val target = parse("$address/$bits", bits).address
        return routes.any { route ->
            (':' in route) == (bits == 128) && with(parse(route, bits)) {
                target.and(mask(length, bits)) == this.address
            }
        }
    }

    fun describe(): String =
        "Мимо VPN: ${SHOWN.joinToString(" · ")}. " +
        "Домашняя сеть, роутер, принтер, машина по Wi\u2011Fi открываются как без VPN."
}
