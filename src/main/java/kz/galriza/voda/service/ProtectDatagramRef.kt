package kz.galriza.voda.service

import java.net.DatagramSocket

/**
 * Datagram callback like ProtectSocketRef: invoke runs the VodaVpnService receiver's
 * protectDatagram.
 */
internal class ProtectDatagramRef(private val receiver: VodaVpnService) : (DatagramSocket) -> Boolean {
    override fun invoke(socket: DatagramSocket): Boolean {
        return receiver.protectDatagram(socket)
    }
}
