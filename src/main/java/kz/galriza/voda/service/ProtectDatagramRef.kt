package kz.galriza.voda.service

import java.net.DatagramSocket
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Datagram callback like ProtectSocketRef. invoke casts the receiver to VodaVpnService, so any
 * other receiver throws.
 */
internal class ProtectDatagramRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    VodaVpnService::class.java,
    "protectDatagram",
    "protectDatagram(Ljava/net/DatagramSocket;)Z",
    0,
),
    (DatagramSocket) -> Boolean {
    override fun invoke(p1: DatagramSocket): Boolean {
        return (this.receiver as VodaVpnService).protectDatagram(p1)
    }
}
