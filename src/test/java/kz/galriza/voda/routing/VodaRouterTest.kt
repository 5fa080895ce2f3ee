/*
 * Drives VodaRouter end to end through its SOCKS5 listener. Each test starts a router on a free
 * port with a chosen exit selector and routing mode, talks to it through Client, then polls
 * voda-routing.log for the expected journal lines. Exits are Socks5StubServer instances whose
 * traffic ends at a LoopbackEcho, so payloads come back unchanged. Every DIRECT TCP connect fails
 * because protectTcp always throws. Everything opened goes into open and is closed in reverse
 * order after each test, so each router closes before the servers it forwards to.
 */
package kz.galriza.voda.routing

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kz.galriza.voda.testing.LoopbackEcho
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.Socks5StubServer

/**
 * Drives a real VodaRouter over loopback: exits are SOCKS5 stubs whose upstream is a loopback echo,
 * and DIRECT sockets can't be protected (offline), so nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner::class)
class VodaRouterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val policy = RoutePolicy(context)
    private val echo = LoopbackEcho().asUpstream()
    private val open = mutableListOf<AutoCloseable>(echo)
    /**
     * A CopyOnWriteArrayList, so appends from whatever thread the router records on are seen by
     * the assertion without locking.
     */
    private val dnsEvents = CopyOnWriteArrayList<String>()
    /**
     * Keeps only DNS records; route records are dropped here, because route outcomes are checked
     * through the journal file.
     */
    private val sink = object : RouteEventSink {
        override fun record(
            domain: String?, port: Int, transport: String, target: RouteTarget, outcome: String, elapsedMs: Long,
            app: AppIdentity?, bytesUp: Long, bytesDown: Long, durationMs: Long, domainSource: String?, networkPrefix: String?,
        ) = Unit

        override fun recordDns(
            domain: String, qtype: String, status: String, elapsedMs: Long, answerCount: Int, responseIp: String, app: AppIdentity?,
        ) {
            dnsEvents += "$domain $qtype $status $responseIp"
        }
    }

    /**
     * Each close is wrapped in runCatching, so one failing close does not skip the rest.
     */
    @After
    fun closeAll() = open.asReversed().forEach { runCatching { it.close() } }

    @Test
    fun connectRoutesByDomainListAndEncryptedDns() {
        val finland = stub()
        // The selector's first port has no listener and the second is the FINLAND stub. The
        // yandex.ru connect below goes DIRECT and gets reply code 4 because protectTcp throws.
        val port = router(FixedExitTransportSelector(freePort(), finland.port))
        // A wrong password gets a nonzero subnegotiation status, here 1.
        Client(port, "wrong").use { assertEquals(1, it.authStatus) }

        Client(port).use {
            assertEquals(0, it.request(CONNECT, "youtube.com", 443).first)
            assertEquals("ping", it.echo("ping"))
        }
        Client(port).use { assertEquals(4, it.request(CONNECT, "yandex.ru", 443).first) }
        // dns.google on 443, and a bare address on 853, go through FINLAND as encrypted-DNS
        // passthrough. A request that gives only an address is journaled as host=ip-only.
        Client(port).use { assertEquals(0, it.request(CONNECT, "dns.google", 443).first) }
        Client(port).use { assertEquals(0, it.request(CONNECT, "198.51.100.9", 853).first) }
        assertJournal(
            "host=youtube.com route=FINLAND result=connected",
            "host=yandex.ru route=DIRECT result=connect-failed",
            "host=dns.google route=FINLAND result=encrypted-dns-passthrough",
            "host=ip-only route=FINLAND result=encrypted-dns-passthrough",
        )
    }

    @Test
    fun unknownDestinationRacesExitsCachesWinnerAndLearnsFinland() {
        val russia = stub()
        val port = router(FixedExitTransportSelector(russia.port, stub().port))
        // The address is on no list, so the journal names first.example from the Host header sent
        // after CONNECT. The first connect races the exits and picks RUSSIA after its test passes;
        // the second hits the cached winner.
        repeat(2) {
            Client(port).use {
                assertEquals(0, it.request(CONNECT, "198.51.100.7", 80).first)
                assertEquals(httpGet("first.example"), it.echo(httpGet("first.example")))
            }
        }
        assertJournal(
            "host=first.example route=RUSSIA result=route-adaptive-selected",
            "host=first.example route=RUSSIA result=ru-test-ok",
            "host=first.example route=RUSSIA result=route-race-cache-hit",
        )

        // With the RUSSIA exit closed, a new host fails there and falls back to FINLAND. The
        // domain is then learned, so decide returns FINLAND for it afterwards.
        russia.close()
        Client(port).use {
            it.request(CONNECT, "198.51.100.8", 80)
            assertEquals(httpGet("second.example"), it.echo(httpGet("second.example")))
        }
        assertJournal("host=second.example route=FINLAND result=ru-connect-failed-fallback")
        assertEquals(RouteTarget.FINLAND, policy.decide("second.example").target)
    }

    @Test
    fun chainUdpRelaysAndItsDnsAnswerSteersLaterConnects() {
        val port = router(chainManager(stub().port), RoutingMode.CHAIN)
        Client(port).use { control ->
            val (code, relayPort) = control.request(UDP_ASSOCIATE, "0.0.0.0", 0)
            assertEquals(0, code)
            DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { udp ->
                udp.soTimeout = 5_000
                // Prefixes the payload with the SOCKS5 UDP header (two reserved bytes, fragment 0,
                // then the address). It expects the same bytes back, header included, since the
                // echo returns what the relay forwarded.
                fun roundTrip(host: String, port: Int, payload: ByteArray) {
                    val packet = byteArrayOf(0, 0, 0) + address(host, port) + payload
                    udp.send(DatagramPacket(packet, packet.size, InetSocketAddress("127.0.0.1", relayPort)))
                    val reply = DatagramPacket(ByteArray(2048), 2048).also(udp::receive)
                    assertArrayEquals(packet, reply.data.copyOf(reply.length))
                }
                // A datagram to the echo's own loopback port.
                roundTrip("127.0.0.1", echo.port, "direct".toByteArray())
                // The echo upstream returns this answer as the resolver's reply.
                roundTrip("198.51.100.53", 53, dnsAnswer("gosuslugi.ru", "198.51.100.20"))
            }
        }
        // The relayed reply is parsed as DNS and gives exactly one recordDns call: type A, status
        // ok and the answer's address.
        assertEquals(listOf("gosuslugi.ru A ok 198.51.100.20"), dnsEvents)
        assertJournal("host=ip-only route=CHAIN result=udp-flow elapsed_ms=0 port=53 transport=udp")

        // The address from that answer now maps back to gosuslugi.ru. That domain routes DIRECT,
        // so the connect gets code 4 and the journal names the domain instead of ip-only.
        Client(port).use { assertEquals(4, it.request(CONNECT, "198.51.100.20", 443).first) }
        assertJournal("host=gosuslugi.ru route=DIRECT result=connect-failed")
    }

    @Test
    fun chainInspectsFirstPacketAndFailsClosedWithoutEndpoint() {
        val manager = chainManager(stub().port)
        val port = router(manager, RoutingMode.CHAIN)
        Client(port).use {
            // CONNECT is answered with success before any data. The route is chosen only once the
            // first payload reveals sber.ru, which goes DIRECT and fails, so the router closes the
            // stream and read returns -1.
            assertEquals(0, it.request(CONNECT, "198.51.100.30", 80).first)
            it.socket.getOutputStream().write(httpGet("sber.ru").toByteArray())
            assertEquals(-1, it.input.read())
        }
        assertJournal("host=sber.ru route=DIRECT result=connect-failed")

        // With its only endpoint not ready, CHAIN has no candidate. The Telegram address still
        // stays on route=CHAIN and fails with code 4, rather than going out another way.
        manager.setReady(RouteTarget.CHAIN, ExitTransport.AWG2, false)
        Client(port).use { assertEquals(4, it.request(CONNECT, "149.154.167.50", 443).first) }
        assertJournal("host=ip-only route=CHAIN result=connect-failed")
    }

    @Test
    fun forcedModeUsesNextCandidateAndBlocksFailingExit() {
        // dead points at a port nobody listens on; live is a stub behind REALITY, and both start
        // ready.
        val dead = TransportEndpoint(RouteTarget.GERMANY, ExitTransport.AWG2, freePort())
        val live = TransportEndpoint(RouteTarget.GERMANY, ExitTransport.REALITY, stub().port)
        val manager = TransportManager(listOf(dead, live)).apply {
            setReady(RouteTarget.GERMANY, ExitTransport.AWG2, true)
            setReady(RouteTarget.GERMANY, ExitTransport.REALITY, true)
        }
        val port = router(manager, RoutingMode.GERMANY)
        // Every connect still succeeds through live while dead fails each time. After
        // FAILURE_THRESHOLD failures dead is BLOCKED and drops out of candidates.
        repeat(TransportManager.FAILURE_THRESHOLD) {
            Client(port).use {
                assertEquals(0, it.request(CONNECT, "149.154.167.50", 443).first)
                assertEquals("ok", it.echo("ok"))
            }
        }
        assertEquals(TransportHealth.BLOCKED, manager.snapshot(dead).health)
        assertEquals(listOf(live), manager.candidates(RouteTarget.GERMANY))

        // A loopback destination goes DIRECT even in GERMANY mode, and fails because protectTcp
        // throws.
        Client(port).use { assertEquals(4, it.request(CONNECT, "127.0.0.1", echo.port).first) }
        assertJournal("host=ip-only route=GERMANY result=connected", "host=ip-only route=DIRECT result=connect-failed")
    }

    private fun stub() = Socks5StubServer("127.0.0.1", 0).also { open += it }

    /**
     * Returns a port that was free when checked and then released; with nothing bound to it, it
     * also serves as a dead exit.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * A selector holding one CHAIN endpoint over AWG2, marked ready.
     */
    private fun chainManager(port: Int) = TransportManager(listOf(TransportEndpoint(RouteTarget.CHAIN, ExitTransport.AWG2, port)))
        .apply { setReady(RouteTarget.CHAIN, ExitTransport.AWG2, true) }

    /** Starts a router whose DIRECT sockets can't be protected, as when the device is offline; returns its port. */
    private fun router(transports: ExitTransportSelector, mode: RoutingMode = RoutingMode.AUTOMATIC): Int {
        val port = freePort()
        val router = VodaRouter(
            policy,
            TrafficJournal(context, "test", sink),
            protectTcp = { throw ConnectException("offline") },
            protectUdp = { true },
            listenPort = port,
            transports = transports,
            routeModeAdapter = RouteModeAdapter(mode, policy::isRussianRegisteredAddress),
        )
        open += router
        router.start()
        return port
    }

    private fun assertJournal(vararg lines: String) {
        val file = File(context.filesDir, "voda-routing.log")
        fun text() = if (file.exists()) file.readText() else ""
        val deadline = System.currentTimeMillis() + 5_000
        // Journal lines can lag behind the socket exchange. It polls every 20 ms for up to 5 s
        // until all lines appear, then asserts each one and prints the whole log on a miss. Lines
        // match as substrings, so entries with extra trailing fields still match.
        while (lines.any { it !in text() } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        lines.forEach { assertTrue("journal lacks: $it\n${text()}", it in text()) }
    }

    private class Client(port: Int, password: String = VodaRouter.ROUTER_PASSWORD) : Closeable {
        val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
        val input = DataInputStream(socket.getInputStream())
        val authStatus: Int

        init {
            val user = VodaRouter.ROUTER_USERNAME.toByteArray()
            val secret = password.toByteArray()
            // Offers only username/password authentication, then sends the router's username and
            // the given password, each with a length byte.
            socket.getOutputStream().write(byteArrayOf(5, 1, 2, 1, user.size.toByte()) + user + secret.size.toByte() + secret)
            // The server must pick method 2 under version 5, and answer the subnegotiation with
            // version 1, before the status byte is read.
            assertEquals(listOf(5, 2, 1), List(3) { input.readUnsignedByte() })
            authStatus = input.readUnsignedByte()
        }

        /** Returns the reply code and the bound port. */
        fun request(command: Int, host: String, port: Int): Pair<Int, Int> {
            // Reads a fixed 10-byte reply, which fits an IPv4 bound address: byte 1 is the reply
            // code and bytes 8–9 the port, high byte first. For example, bytes 0x1F 0x90 give
            // 8080.
            socket.getOutputStream().write(byteArrayOf(5, command.toByte(), 0) + address(host, port))
            val reply = ByteArray(10).also(input::readFully)
            return (reply[1].toInt() and 0xff) to (((reply[8].toInt() and 0xff) shl 8) or (reply[9].toInt() and 0xff))
        }

        fun echo(text: String): String {
            socket.getOutputStream().write(text.toByteArray())
            // Reads exactly text.length bytes, which equals the byte count for the ASCII texts
            // used here.
            return String(ByteArray(text.length).also(input::readFully))
        }

        override fun close() = socket.close()
    }

    private companion object {
        const val CONNECT = 1
        const val UDP_ASSOCIATE = 3

        fun address(host: String, port: Int): ByteArray {
            // A host made only of digits and dots is sent as IPv4 (type 1 and four bytes), any
            // other as a domain (type 3, a length byte, then the name). The port follows high byte
            // first, so 443 becomes 0x01 0xBB.
            val head = if (host.all { it.isDigit() || it == '.' }) {
                byteArrayOf(1) + InetAddress.getByName(host).address
            } else {
                byteArrayOf(3, host.length.toByte()) + host.toByteArray()
            }
            return head + byteArrayOf((port shr 8).toByte(), port.toByte())
        }

        fun httpGet(host: String) = "GET / HTTP/1.1\r\nHost: $host\r\n\r\n"

        /** A resolver's reply: one question, one A record with a 300 s TTL. */
        fun dnsAnswer(name: String, ipv4: String): ByteArray {
            // Encodes the name as length-prefixed labels ending in a zero byte, followed by type 1
            // and class 1.
            val question = name.split('.').fold(byteArrayOf()) { bytes, label ->
                bytes + label.length.toByte() + label.toByteArray()
            } + byteArrayOf(0, 0, 1, 0, 1)
            // A 12-byte header with one question and one answer, then the question. The answer
            // record points back to the name at offset 12 and carries type 1, class 1, the TTL and
            // a 4-byte address.
            return byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0) + question +
                byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 1, 0x2c, 0, 4) + InetAddress.getByName(ipv4).address
        }
    }
}
