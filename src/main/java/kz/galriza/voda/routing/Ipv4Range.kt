/*
 * Holds an IPv4 block as a network value, its mask and prefix length.
 */
package kz.galriza.voda.routing

internal data class Ipv4Range(
    val network: Long,
    val mask: Long,
    val prefix: Int,
)
