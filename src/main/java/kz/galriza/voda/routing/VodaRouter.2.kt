package kz.galriza.voda.routing

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

private const val TLS_EXTENSION_ECH = 0xfe0d
private const val TLS_EXTENSION_SERVER_NAME = 0

/**
 * When [host] is an IPv6 address and a [domain] is known, returns the first
 * IPv4 address the domain resolves to. Otherwise, or on failure, returns [host].
 */
fun preferIpv4ForProxy(
    host: String,
    domain: String?,
    resolver: (String) -> Array<InetAddress> = InetAddress::getAllByName
): String {
    // A failed lookup gives null, so the host is returned unchanged.
    val addr = runCatching { InetAddress.getByName(host) }.getOrNull()
    if (addr is Inet6Address && !domain.isNullOrBlank()) {
        return runCatching {
            resolver(domain).firstOrNull { it is Inet4Address }?.hostAddress ?: host
        }.getOrDefault(host)
    }
    return host
}

/** Port 443 traffic of unknown test services, or of decisions that inspect the
 * initial payload, is forced to TCP.
 */
fun shouldForceTcpForUnknownQuic(port: Int, decision: RouteDecision): Boolean =
    port == 443 && (decision.isUnknownTest || decision.inspectInitialPayload)

/** Unknown test services and host-less browser traffic need the first stream
 * bytes to identify the destination.
 */
fun shouldInspectInitialPayload(decision: RouteDecision, serviceId: String?): Boolean =
    decision.isUnknownTest || (serviceId == "browser" && decision.domain == null)

/** Returns how many bytes of the first payload are needed to read its routing identity, or null if unknown yet. */
fun initialPayloadTargetSize(data: ByteArray, maximum: Int = 32 * 1024): Int? {
    if (data.isEmpty()) return null
    if ((data[0].toInt() and 0xff) == 0x16) {
        var offset = 0
        while (offset < maximum) {
            // A record header needs 5 bytes; with 3 bytes at offset 0 this asks for 5.
            if (data.size < offset + 5) return (offset + 5).coerceAtMost(maximum)
            // A non-handshake record after the handshake ones means no more bytes will help.
            if ((data[offset].toInt() and 0xff) != 0x16) return data.size
            val length = readU16(data, offset + 3)
            // A record is a 5-byte header plus its body; a body length of 512 ends at offset +
            // 517.
            val end = offset + 5 + length
            if (end > maximum) return maximum
            if (data.size < end) return end
            // Returns once the records so far hold a whole ClientHello, even if more records
            // follow.
            if (tlsHandshakeBytes(data.copyOfRange(0, end)) != null) return end
            offset = end
        }
        return maximum
    }
    val prefix = String(data.take(8).toByteArray(), Charsets.US_ASCII).uppercase()
    val httpMethods = listOf("GET ", "HEAD ", "POST ", "PUT ", "OPTIONS ", "CONNECT ", "PATCH ")
    // Checked both ways so a short start such as "PO" still waits for a full HTTP header.
    if (httpMethods.any { it.startsWith(prefix) || prefix.startsWith(it) }) {
        // Returns the length up to and including the blank line that ends the headers.
        for (i in 0..data.size - 4) if (
            data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte() &&
            data[i + 2] == '\r'.code.toByte() && data[i + 3] == '\n'.code.toByte()
        ) return i + 4
        return maximum
    }
    // Wait for at least 8 bytes of non-HTTP plaintext.
    return data.size.takeIf { it >= 8 }
}

/** Extracts protocol identity: the TLS ClientHello if present, otherwise the HTTP Host header. */
fun discoverInitialProtocol(payload: ByteArray): InitialProtocolIdentity =
    parseTlsClientHello(payload) ?: InitialProtocolIdentity(parseHttpHost(payload), false)

/**
 * Any out-of-range read, from require or array indexing, makes the result null.
 */
internal fun parseTlsClientHello(data: ByteArray): InitialProtocolIdentity? = runCatching {
    val hello = tlsHandshakeBytes(data) ?: return null
    require(hello.size >= 4 && hello[0].toInt() and 0xff == 0x01)
    // Skip handshake header, version and random, then session id, cipher suites and compression methods.
    var index = 38
    index += 1 + (hello[index].toInt() and 0xff)
    index += 2 + readU16(hello, index)
    index += 1 + (hello[index].toInt() and 0xff)
    val extensionsLength = readU16(hello, index)
    index += 2
    val extensionsEnd = index + extensionsLength
    require(extensionsEnd <= hello.size)
    var serverName: String? = null
    var hasEch = false
    while (index + 4 <= extensionsEnd) {
        val type = readU16(hello, index)
        val length = readU16(hello, index + 2)
        index += 4
        require(index + length <= extensionsEnd)
        if (type == TLS_EXTENSION_ECH) hasEch = true
        // At least 2 bytes of list length, 1 of name type and 2 of name length.
        if (type == TLS_EXTENSION_SERVER_NAME && length >= 5) {
            // Skips the 2-byte server name list length.
            var listIndex = index + 2
            while (listIndex + 3 <= index + length) {
                val nameType = hello[listIndex].toInt() and 0xff
                val nameLength = readU16(hello, listIndex + 1)
                listIndex += 3
                require(listIndex + nameLength <= index + length)
                if (nameType == TLS_EXTENSION_SERVER_NAME) {
                    serverName = String(hello, listIndex, nameLength, Charsets.US_ASCII)
                        .lowercase()
                    break
                }
                listIndex += nameLength
            }
        }
        index += length
    }
    InitialProtocolIdentity(serverName, hasEch)
}.getOrElse { null }

private fun tlsHandshakeBytes(data: ByteArray): ByteArray? = runCatching {
    val output = ByteArrayOutputStream()
    var index = 0
    while (index + 5 <= data.size) {
        if ((data[index].toInt() and 0xff) != 0x16) return null
        val length = readU16(data, index + 3)
        val end = index + 5 + length
        if (end > data.size) return null
        output.write(data, index + 5, length)
        val bytes = output.toByteArray()
        if (bytes.size >= 4) {
            if (bytes[0].toInt() and 0xff != 0x01) return null
            // The 4-byte header plus a 24-bit body length; a length of 508 gives 512 bytes.
            val total = 4 + readU24(bytes, 1)
            if (bytes.size >= total) return bytes.copyOf(total)
        }
        index = end
    }
    null
}.getOrNull()

private fun parseHttpHost(payload: ByteArray): String? {
    // ISO-8859-1 maps every byte to one char, so any bytes decode; only the first 16 KiB are
    // searched.
    val text = String(payload.take(16 * 1024).toByteArray(), Charsets.ISO_8859_1)
    val startsLikeHttp = text.startsWith("GET ") || text.startsWith("HEAD ") ||
        text.startsWith("POST ") || text.startsWith("PUT ") ||
        text.startsWith("OPTIONS ") || text.startsWith("CONNECT ") || text.startsWith("PATCH ")
    if (!startsLikeHttp) return null
    // The capture stops at a colon, so any port is dropped.
    return Regex("(?im)^Host:\\s*([^:\\s]+)").find(text)?.groupValues?.get(1)?.lowercase()
}

private fun readU16(data: ByteArray, offset: Int): Int {
    require(offset + 1 < data.size)
    return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
}

private fun readU24(data: ByteArray, offset: Int): Int {
    require(offset + 2 < data.size)
    return ((data[offset].toInt() and 0xff) shl 16) or
        ((data[offset + 1].toInt() and 0xff) shl 8) or
        (data[offset + 2].toInt() and 0xff)
}
