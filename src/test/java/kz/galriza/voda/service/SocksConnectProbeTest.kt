/*
 * Tests SocksConnectProbe.check in two ways. One is end to end, through a SOCKS5 stub that relays
 * to a loopback echo server. The other uses a scripted server that sends fixed replies, so each
 * failure can be mapped to its error category. The scripted server answers the greeting and then
 * the request, in that order, so the length of the reply list decides at which stage the probe
 * stops.
 */
package kz.galriza.voda.service

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kz.galriza.voda.testing.LoopbackEcho
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.Socks5StubServer

class SocksConnectProbeTest {
    @Test
    fun connectsThroughSocksInbound() {
        LoopbackEcho().use { echo ->
            Socks5StubServer("127.0.0.1", 0).use { inbound ->
                val result = SocksConnectProbe.check(inbound.port, 3_000, byteArrayOf(127, 0, 0, 1), echo.port)
                assertTrue(result.success)
                assertEquals(SocksProbeStage.COMPLETE, result.stage)
            }
        }
    }

    @Test
    fun failuresGetTheirCategory() {
        // SOCKS version 5 with method 0 is the greeting reply that accepts no authentication.
        val ok = byteArrayOf(5, 0)
        fun probe(vararg replies: ByteArray, timeoutMs: Int = 2_000) = scripted(*replies).use {
            SocksConnectProbe.check(it.localPort, timeoutMs)
        }
        // Method 0xff in the greeting reply means no offered method was accepted.
        assertEquals(SocksProbeErrorCategory.GREETING_REJECTED, probe(byteArrayOf(5, 0xff.toByte())).errorCategory)
        // The request reply carries status 5, the SOCKS5 code for a refused connection. It must
        // map to UPSTREAM_REJECTED, and the code must be reported.
        probe(ok, byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)).let {
            assertEquals(SocksProbeErrorCategory.UPSTREAM_REJECTED, it.errorCategory)
            assertEquals(5, it.replyCode)
        }
        // The second reply starts with version 4 instead of 5, so the probe must treat it as
        // malformed.
        assertEquals(SocksProbeErrorCategory.MALFORMED_RESPONSE, probe(ok, byteArrayOf(4, 0)).errorCategory)
        // With no replies, the server reads the greeting but never answers, so the 300 ms timeout
        // fires.
        assertEquals(SocksProbeErrorCategory.TIMEOUT, probe(timeoutMs = 300).errorCategory)
        // Binding port 0 and closing it at once leaves a port with nothing listening, so the
        // connect is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(SocksProbeErrorCategory.LOCAL_UNREACHABLE, SocksConnectProbe.check(closedPort, 1_000).errorCategory)
    }

    /** Accepts one probe; reads its greeting (3 bytes) and request (10 bytes), answering each with the next reply,
     * then holds the connection until the probe closes it. */
    private fun scripted(vararg replies: ByteArray): ServerSocket {
        // A backlog of 1 on loopback, since only one probe connects.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            // runCatching swallows errors such as the probe closing early, so the thread simply
            // ends.
            runCatching {
                server.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    replies.forEachIndexed { index, reply ->
                        input.readFully(ByteArray(if (index == 0) 3 else 10))
                        socket.getOutputStream().write(reply)
                    }
                    input.readBytes()
                }
            }
        }
        return server
    }
}
