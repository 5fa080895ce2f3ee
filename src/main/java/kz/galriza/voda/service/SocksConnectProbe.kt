/*
 * Checks whether a local SOCKS5 inbound can open a route by running one CONNECT handshake on a
 * fresh loopback socket, and reports the result as a success flag, the last stage reached, the
 * elapsed milliseconds, any reply code and an error category. All steps share one deadline taken
 * from the caller's timeout, and each read recomputes its socket timeout from that deadline. A
 * local stage variable advances LOCAL_CONNECT, SOCKS_GREETING, CONNECT_REPLY, BIND_REPLY, so the
 * exception handlers can report where the exchange stopped.
 */
package kz.galriza.voda.service

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * Performs a bounded request/reply SOCKS5 CONNECT exchange through the local-only inbound.
 * This verifies the configured upstream can route to the probe destination, not mere SOCKS TCP open.
 */
object SocksConnectProbe {
    /**
     * Only loopback is dialed, so the probe exercises the local inbound and whatever upstream it
     * forwards to.
     */
    private const val LOOPBACK_HOST = "127.0.0.1"
    private const val SOCKS_VERSION: Byte = 0x05
    private const val AUTH_NONE: Byte = 0x00
    private const val COMMAND_CONNECT: Byte = 0x01
    private const val ADDRESS_IPV4: Byte = 0x01
    private const val ADDRESS_DOMAIN: Byte = 0x03
    private const val ADDRESS_IPV6: Byte = 0x04
    private const val REPLY_SUCCESS: Byte = 0x00

    fun check(
        localPort: Int,
        timeoutMs: Int,
        destinationAddress: ByteArray = byteArrayOf(1, 1, 1, 1),
        destinationPort: Int = 443,
    ): SocksProbeResult {
        val startedNs = System.nanoTime()
        // Only an IPv4 destination is accepted, because the request below hard-codes the IPv4
        // address type and writes the array as-is.
        if (localPort !in 1..65535 || timeoutMs <= 0 ||
            destinationAddress.size != 4 || destinationPort !in 1..65535
        ) {
            return failure(SocksProbeStage.LOCAL_CONNECT, startedNs, SocksProbeErrorCategory.INVALID_ARGUMENT)
        }

        // One absolute deadline covers connect, greeting and reply together, so timeoutMs bounds
        // the whole probe rather than each step.
        val deadlineNs = startedNs + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        var stage = SocksProbeStage.LOCAL_CONNECT

        // The socket timeout is reset before every single-byte read to the time left, so many slow
        // bytes cannot add up past the deadline.
        fun readUnsignedByte(input: DataInputStream, socket: Socket): Int {
            socket.soTimeout = remainingTimeoutMs(deadlineNs)
            return input.readUnsignedByte()
        }

        fun skipFully(input: DataInputStream, socket: Socket, count: Int) {
            repeat(count) { readUnsignedByte(input, socket) }
        }

        fun remainingTimeoutMs(): Int =
            remainingTimeoutMs(deadlineNs)

        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(LOOPBACK_HOST, localPort),
                    remainingTimeoutMs())
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())

                stage = SocksProbeStage.SOCKS_GREETING
                // Greeting: version 5, one offered method, no authentication.
                output.write(byteArrayOf(SOCKS_VERSION, 0x01, AUTH_NONE))
                output.flush()
                val selectedVersion = readUnsignedByte(input, socket)
                val selectedMethod = readUnsignedByte(input, socket)
                // Both bytes are read before either is checked, so a short reply surfaces as
                // EOFException and maps to MALFORMED_RESPONSE.
                if (selectedVersion != SOCKS_VERSION.toInt()) {
                    return failure(stage, startedNs, SocksProbeErrorCategory.MALFORMED_RESPONSE)
                }
                if (selectedMethod != AUTH_NONE.toInt()) {
                    return failure(stage, startedNs, SocksProbeErrorCategory.GREETING_REJECTED)
                }

                stage = SocksProbeStage.CONNECT_REPLY
                // Request header: version, CONNECT, reserved zero, IPv4 address type, followed by
                // four address bytes and the port.
                output.write(byteArrayOf(SOCKS_VERSION, COMMAND_CONNECT, 0x00, ADDRESS_IPV4))
                output.write(destinationAddress)
                // writeShort emits the port big-endian in two bytes, e.g. 443 becomes 0x01 0xBB.
                output.writeShort(destinationPort)
                output.flush()

                val replyVersion = readUnsignedByte(input, socket)
                val replyCode = readUnsignedByte(input, socket)
                if (replyVersion != SOCKS_VERSION.toInt()) {
                    return failure(stage, startedNs, SocksProbeErrorCategory.MALFORMED_RESPONSE,
                        replyCode)
                }
                // Any non-zero code means the server could not complete CONNECT; the code is kept
                // in the result for the caller.
                if (replyCode != REPLY_SUCCESS.toInt()) {
                    return failure(stage, startedNs, SocksProbeErrorCategory.UPSTREAM_REJECTED,
                        replyCode)
                }

                stage = SocksProbeStage.BIND_REPLY
                // The reserved byte after the reply code must be zero.
                if (readUnsignedByte(input, socket) != 0) {
                    return failure(stage, startedNs, SocksProbeErrorCategory.MALFORMED_RESPONSE,
                        replyCode)
                }
                val boundAddressLength = when (readUnsignedByte(input, socket)) {
                    ADDRESS_IPV4.toInt() -> 4
                    ADDRESS_IPV6.toInt() -> 16
                    // A domain-type bound address carries a one-byte length prefix; zero is
                    // treated as malformed.
                    ADDRESS_DOMAIN.toInt() -> readUnsignedByte(input, socket).also { length ->
                        if (length == 0) {
                            return failure(stage, startedNs, SocksProbeErrorCategory.MALFORMED_RESPONSE,
                                replyCode)
                        }
                    }
                    else -> return failure(stage, startedNs, SocksProbeErrorCategory.MALFORMED_RESPONSE,
                        replyCode)
                }
                // The extra two bytes are the bound port, e.g. an IPv4 reply skips 6 bytes;
                // reading them confirms the full reply arrived.
                skipFully(input, socket, boundAddressLength + 2)
                SocksProbeResult(true, SocksProbeStage.COMPLETE, elapsedMs(startedNs), null, null)
            }
        } catch (_: SocketTimeoutException) {
            failure(stage, startedNs, SocksProbeErrorCategory.TIMEOUT)
        } catch (_: ConnectException) {
            failure(stage, startedNs, SocksProbeErrorCategory.LOCAL_UNREACHABLE)
        } catch (_: NoRouteToHostException) {
            failure(stage, startedNs, SocksProbeErrorCategory.LOCAL_UNREACHABLE)
        } catch (_: EOFException) {
            failure(stage, startedNs, SocksProbeErrorCategory.MALFORMED_RESPONSE)
        } catch (_: IOException) {
            // A generic I/O error before the greeting starts is counted as the inbound being
            // unreachable.
            failure(stage, startedNs,
                if (stage == SocksProbeStage.LOCAL_CONNECT) SocksProbeErrorCategory.LOCAL_UNREACHABLE
                else SocksProbeErrorCategory.IO)
        } catch (_: RuntimeException) {
            failure(stage, startedNs, SocksProbeErrorCategory.UNEXPECTED)
        }
    }

    private fun remainingTimeoutMs(deadlineNs: Long): Int {
        val remainingNs = deadlineNs - System.nanoTime()
        if (remainingNs <= 0L) throw SocketTimeoutException("probe deadline")
        // Sub-millisecond remainders round up to 1, because a socket timeout of 0 means wait
        // forever.
        return TimeUnit.NANOSECONDS.toMillis(remainingNs).coerceAtLeast(1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun failure(
        stage: SocksProbeStage,
        startedNs: Long,
        category: SocksProbeErrorCategory,
        replyCode: Int? = null,
    ): SocksProbeResult =
        SocksProbeResult(false, stage, elapsedMs(startedNs), replyCode, category)

    /**
     * Clamped at zero so the reported duration is never negative.
     */
    private fun elapsedMs(startedNs: Long): Long =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNs).coerceAtLeast(0)
}
