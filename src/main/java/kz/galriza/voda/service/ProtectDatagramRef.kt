package kz.galriza.voda.service

import java.net.DatagramSocket

/**
 * Datagram callback like ProtectSocketRef. invoke casts the receiver to VodaVpnService, so any
 * other receiver throws.
 */
internal class ProtectDatagramRef(private val receiver: Any) : (DatagramSocket) -> Boolean {
    override fun invoke(p1: DatagramSocket): Boolean {
        return (this.receiver as VodaVpnService).protectDatagram(p1)
    }
}
