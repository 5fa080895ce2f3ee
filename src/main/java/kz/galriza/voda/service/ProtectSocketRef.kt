package kz.galriza.voda.service

import java.net.Socket

/**
 * Socket callback bound to a VodaVpnService receiver: invoke runs its protectSocket.
 */
internal class ProtectSocketRef(private val receiver: VodaVpnService) : (Socket) -> Boolean {
    override fun invoke(socket: Socket): Boolean {
        return receiver.protectSocket(socket)
    }
}
