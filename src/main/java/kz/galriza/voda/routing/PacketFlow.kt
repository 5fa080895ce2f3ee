/*
 * Describes one observed connection by protocol number, local and remote endpoints, and whether
 * the TCP SYN flag was set.
 */
package kz.galriza.voda.routing

import java.net.InetAddress

data class PacketFlow(
    val protocol: Int,
    val localAddress: InetAddress,
    val localPort: Int,
    val remoteAddress: InetAddress,
    val remotePort: Int,
    val tcpSyn: Boolean
)
