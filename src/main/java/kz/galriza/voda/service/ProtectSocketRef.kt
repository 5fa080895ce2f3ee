package kz.galriza.voda.service

import java.net.Socket

/**
 * Socket callback bound to a receiver. invoke casts the receiver to VodaVpnService, so any other
 * receiver type throws.
 */
internal class ProtectSocketRef(private val receiver: Any) : (Socket) -> Boolean {
    override fun invoke(p1: Socket): Boolean {
        return (this.receiver as VodaVpnService).protectSocket(p1)
    }
}
