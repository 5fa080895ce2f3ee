/*
 * Reads the IPv4 header and the start of a TCP or UDP header from a raw packet buffer and returns
 * a PacketFlow. It returns null for anything it does not handle: short buffers, non-IPv4 packets,
 * fragments, other protocols and zero ports. The TCP SYN flag is reported only when a full 20-byte
 * TCP header fits within length.
 */
package kz.galriza.voda.routing

import java.net.InetAddress
import java.net.UnknownHostException

object IpPacketFlowParser {
    const val PROTOCOL_TCP: Int = 6
    const val PROTOCOL_UDP: Int = 17

    private const val IPV4_MIN_HEADER: Int = 20
    private const val TCP_MIN_HEADER: Int = 20
    private const val TCP_SYN: Int = 0x02
    private const val TCP_ACK: Int = 0x10
    private const val MORE_FRAGMENTS_OR_OFFSET: Int = 0x3FFF

    @Throws(UnknownHostException::class)
    fun parse(packet: ByteArray, length: Int): PacketFlow? {
        if (length < IPV4_MIN_HEADER || packet.isEmpty()) return null
        if (((packet[0].toInt() ushr 4) and 0x0F) != 4) return null

        val headerLength = (packet[0].toInt() and 0x0F) * 4
        // Four bytes past the header must exist so both ports can be read; with a header-length
        // field of 5 the header is 20 bytes, so length must be at least 24.
        if (headerLength < IPV4_MIN_HEADER || length < headerLength + 4) return null

        val flagsAndOffset = packet.u16(6)
        // The mask covers the more-fragments bit and the offset, so first and later fragments are
        // both rejected.
        if ((flagsAndOffset and MORE_FRAGMENTS_OR_OFFSET) != 0) return null

        val protocol = packet[9].toInt() and 0xFF
        if (protocol != PROTOCOL_TCP && protocol != PROTOCOL_UDP) return null

        val sourcePort = packet.u16(headerLength)
        val destinationPort = packet.u16(headerLength + 2)
        if (sourcePort == 0 || destinationPort == 0) return null

        val source = InetAddress.getByAddress(packet.copyOfRange(12, 16))
        val destination = InetAddress.getByAddress(packet.copyOfRange(16, 20))
        val tcpSyn = if (protocol == PROTOCOL_TCP && length >= headerLength + TCP_MIN_HEADER) {
            // Byte 13 of the TCP header holds the flags; SYN set with ACK clear marks the opening
            // packet of a handshake.
            val flags = packet[headerLength + 13].toInt() and 0xFF
            (flags and TCP_SYN) != 0 && (flags and TCP_ACK) == 0
        } else {
            false
        }
        return PacketFlow(protocol, source, sourcePort, destination, destinationPort, tcpSyn)
    }

    private fun ByteArray.u16(offset: Int): Int = ((this[offset].toInt() and 0xFF) shl 8) or
            (this[offset + 1].toInt() and 0xFF)
}
