package stub

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Stand-in for the SOCKS5 inbounds that the native AmneziaWG and sing-box cores open on loopback:
 * a no-auth SOCKS5 server (RFC 1928) with CONNECT and UDP ASSOCIATE, one thread per connection,
 * that relays directly, or to `voda.stub.upstream=host:port` when that system property is set.
 */
class Socks5StubServer(host: String, port: Int) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName(host))
    private val open: MutableSet<Closeable> = ConcurrentHashMap.newKeySet()
    val port: Int = server.localPort

    private val acceptor = thread(isDaemon = true, name = "socks5-stub-${this.port}") {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true, name = "socks5-stub-${this.port}-client") {
                runCatching { serve(client) }
                release(client)
            }
        }
    }

    override fun close() {
        server.close()
        acceptor.join(2_000)
        open.forEach { release(it) }
    }

    private fun serve(client: Socket) {
        track(client)
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != VERSION) return
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        // Only method 0 (no authentication) is offered: a client that lists only username/password
        // or GSSAPI gets 0xFF and the connection ends, whereas RFC 1928 also defines those
        // methods.
        if (NO_AUTH !in methods) {
            output.write(byteArrayOf(VERSION.toByte(), 0xFF.toByte()))
            return
        }
        output.write(byteArrayOf(VERSION.toByte(), NO_AUTH))
        if (input.readUnsignedByte() != VERSION) return
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val target = readAddress(input) ?: return reply(output, REPLY_ADDRESS_UNSUPPORTED, null)
        // RFC 1928 also defines BIND (command 2), but this stub does not serve it and answers it
        // like any unknown command, with reply 7 (command not supported).
        when (command) {
            COMMAND_CONNECT -> connect(client, output, target)
            COMMAND_UDP_ASSOCIATE -> associate(client, output)
            else -> reply(output, REPLY_COMMAND_UNSUPPORTED, null)
        }
    }

    private fun connect(client: Socket, output: OutputStream, target: InetSocketAddress) {
        val remote = Socket()
        track(remote)
        try {
            remote.connect(destination(target), CONNECT_TIMEOUT_MS)
        } catch (error: IOException) {
            val code = when (error) {
                is ConnectException -> REPLY_REFUSED
                is NoRouteToHostException, is UnknownHostException -> REPLY_HOST_UNREACHABLE
                else -> REPLY_FAILURE
            }
            release(remote)
            return reply(output, code, null)
        }
        reply(output, REPLY_SUCCESS, remote.localSocketAddress as InetSocketAddress)
        val upstream = thread(isDaemon = true) { pipe(remote, client) }
        pipe(client, remote)
        upstream.join()
        release(remote)
    }

    /** Copies until [from] ends, then passes the end on to [to]. */
    private fun pipe(from: Socket, to: Socket) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { to.shutdownOutput() }
    }

    /**
     * The relay lives as long as the TCP connection that asked for it. Datagrams come from the
     * client's address with the RFC 1928 header; each target gets its own outbound socket, whose
     * replies go back to the client under that target's header.
     */
    private fun associate(client: Socket, output: OutputStream) {
        val relay = DatagramSocket(InetSocketAddress(client.localAddress, 0))
        track(relay)
        val outbound = ConcurrentHashMap<InetSocketAddress, DatagramSocket>()
        reply(output, REPLY_SUCCESS, relay.localSocketAddress as InetSocketAddress)
        thread(isDaemon = true) {
            val buffer = ByteArray(MAX_DATAGRAM)
            while (!relay.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { relay.receive(packet) }.getOrNull() ?: break
                if (packet.address != client.inetAddress) continue
                val reader = DataInputStream(ByteArrayInputStream(buffer, 0, packet.length))
                val target = runCatching {
                    reader.readUnsignedShort()
                    // A datagram whose FRAG byte is not zero is dropped rather than reassembled,
                    // which RFC 1928 permits for a server without fragmentation support.
                    if (reader.readUnsignedByte() != 0) null else readAddress(reader)
                }.getOrNull() ?: continue
                val headerLength = packet.length - reader.available()
                val header = buffer.copyOf(headerLength)
                val sender = packet.socketAddress
                runCatching {
                    val socket = outbound.getOrPut(target) { answer(DatagramSocket(), relay, header, sender) }
                    socket.send(DatagramPacket(buffer, headerLength, packet.length - headerLength, destination(target)))
                }
            }
        }
        runCatching { while (client.getInputStream().read() >= 0) Unit }
        release(relay)
        outbound.values.forEach { release(it) }
    }

    private fun answer(socket: DatagramSocket, relay: DatagramSocket, header: ByteArray, client: SocketAddress) =
        socket.also {
            track(it)
            thread(isDaemon = true) {
                val buffer = ByteArray(MAX_DATAGRAM)
                while (!it.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    runCatching { it.receive(packet) }.getOrNull() ?: break
                    val data = header + buffer.copyOf(packet.length)
                    runCatching { relay.send(DatagramPacket(data, data.size, client)) }
                }
            }
        }

    /** DST.ADDR and DST.PORT; a domain stays unresolved until it is connected to. */
    private fun readAddress(input: DataInputStream): InetSocketAddress? {
        val host = when (input.readUnsignedByte()) {
            ADDRESS_IPV4 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            ADDRESS_IPV6 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            ADDRESS_DOMAIN -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
            else -> return null
        }
        return InetSocketAddress.createUnresolved(host, input.readUnsignedShort())
    }

    private fun destination(target: InetSocketAddress): InetSocketAddress {
        val upstream = System.getProperty(UPSTREAM_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: return InetSocketAddress(target.hostString, target.port)
        return InetSocketAddress(upstream.substringBeforeLast(':'), upstream.substringAfterLast(':').toInt())
    }

    private fun reply(output: OutputStream, code: Int, bound: InetSocketAddress?) {
        val address = bound?.address?.address ?: ByteArray(4)
        val type = if (address.size == 4) ADDRESS_IPV4 else ADDRESS_IPV6
        val port = bound?.port ?: 0
        output.write(byteArrayOf(VERSION.toByte(), code.toByte(), 0, type.toByte()) + address +
            byteArrayOf((port shr 8).toByte(), port.toByte()))
        output.flush()
    }

    private fun track(closeable: Closeable) {
        open.add(closeable)
        if (server.isClosed) release(closeable)
    }

    private fun release(closeable: Closeable) {
        open.remove(closeable)
        runCatching { closeable.close() }
    }

    private companion object {
        const val UPSTREAM_PROPERTY = "voda.stub.upstream"
        const val VERSION = 5
        const val NO_AUTH: Byte = 0
        const val COMMAND_CONNECT = 1
        const val COMMAND_UDP_ASSOCIATE = 3
        const val ADDRESS_IPV4 = 1
        const val ADDRESS_DOMAIN = 3
        const val ADDRESS_IPV6 = 4
        const val REPLY_SUCCESS = 0
        const val REPLY_FAILURE = 1
        const val REPLY_HOST_UNREACHABLE = 4
        const val REPLY_REFUSED = 5
        const val REPLY_COMMAND_UNSUPPORTED = 7
        const val REPLY_ADDRESS_UNSUPPORTED = 8
        const val CONNECT_TIMEOUT_MS = 10_000
        const val MAX_DATAGRAM = 65_535
    }
}
