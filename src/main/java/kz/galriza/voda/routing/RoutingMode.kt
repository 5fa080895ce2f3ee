package kz.galriza.voda.routing

import java.net.Inet6Address
import java.net.InetAddress

enum class RoutingMode(val wireValue: String) {
    GERMANY("germany"),
    KAZAKHSTAN("kazakhstan"),
    FINLAND2("finland2"),
    AUTOMATIC("automatic"),
    CHAIN("chain");

    companion object {
        fun parse(value: String?): RoutingMode? = when (value?.trim()?.lowercase()) {
            GERMANY.wireValue -> GERMANY
            KAZAKHSTAN.wireValue -> KAZAKHSTAN
            FINLAND2.wireValue -> FINLAND2
            AUTOMATIC.wireValue, "server_smart" -> AUTOMATIC
            CHAIN.wireValue -> CHAIN
            else -> null
        }
    }
}

/**
 * Whether [host] names the local device or a non-public address: `localhost`, `.local` names,
 * and IP literals in the wildcard, loopback, link-local, site-local, multicast or broadcast ranges.
 * Other host names are not resolved and count as public.
 */
fun isPrivateOrLocalAddress(host: String?): Boolean {
    if (host == null) return false
    // Strips an IPv6 zone suffix such as "%wlan0" so the literal parses and the range checks still
    // apply.
    val value = host.substringBefore('%').trim().lowercase()
    if (value == "localhost" || value.endsWith(".local")) return true
    val isIpv4Literal = value.split('.').let { parts ->
        parts.size == 4 && parts.all { it.toIntOrNull()?.let { octet -> octet in 0..255 } == true }
    }
    // Only IP literals reach getByName, so a host name never triggers a DNS lookup; a literal that
    // fails to parse counts as public.
    if (!isIpv4Literal && ':' !in value) return false
    val address = runCatching { InetAddress.getByName(value) }.getOrNull() ?: return false
    return address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress ||
        value == "255.255.255.255" ||
        (address is Inet6Address && address.isMCLinkLocal())
}
