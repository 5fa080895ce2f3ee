package kz.galriza.voda.testing

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * A TCP and UDP echo server on one loopback port: the upstream that `voda.stub.upstream` points the
 * stand-ins at, so no test leaves this machine. TCP answers each connection with what it reads.
 */
class LoopbackEcho : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val tcp = ServerSocket(0, 50, loopback)
    val port: Int = tcp.localPort
    private val udp = DatagramSocket(port, loopback)
    val address: String get() = "127.0.0.1:$port"

    init {
        thread(isDaemon = true, name = "echo-tcp") {
            while (!tcp.isClosed) {
                val socket = runCatching { tcp.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } }
                }
            }
        }
        thread(isDaemon = true, name = "echo-udp") {
            val buffer = ByteArray(65_535)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { udp.receive(packet) }.getOrNull() ?: break
                runCatching { udp.send(DatagramPacket(packet.data, packet.length, packet.socketAddress)) }
            }
        }
    }

    /** Points every stand-in's upstream at this server until [close]. */
    fun asUpstream(): LoopbackEcho = apply { System.setProperty(UPSTREAM_PROPERTY, address) }

    override fun close() {
        if (System.getProperty(UPSTREAM_PROPERTY) == address) System.clearProperty(UPSTREAM_PROPERTY)
        tcp.close()
        udp.close()
    }

    companion object {
        const val UPSTREAM_PROPERTY = "voda.stub.upstream"
    }
}
