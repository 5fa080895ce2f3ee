package kz.galriza.voda.service

import java.net.Socket
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Socket callback bound to a receiver. invoke casts the receiver to VodaVpnService, so any other
 * receiver type throws.
 */
internal class ProtectSocketRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    VodaVpnService::class.java,
    "protectSocket",
    "protectSocket(Ljava/net/Socket;)Z",
    0,
),
    (Socket) -> Boolean {
    override fun invoke(p1: Socket): Boolean {
        return (this.receiver as VodaVpnService).protectSocket(p1)
    }
}
