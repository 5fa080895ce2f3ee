/*
 * Reads and rewrites raw DNS wire-format messages held in byte arrays. query reads the id, name
 * and type of the first question, noDataResponse turns a one-question query into an empty
 * response, and answer collects A and AAAA addresses with a clamped TTL. They share readName and
 * skipName for walking labels, and big-endian helpers for header fields. Malformed input surfaces
 * as a require or index failure that runCatching turns into null or a fallback Answer.
 */
package kz.galriza.voda.routing

import java.net.InetAddress

object DnsPacket {
    data class Query(val id: Int, val name: String, val type: Int) {
        /**
         * Types without a named case print as their number, so 15 gives "15".
         */
        val typeName: String get() = when (type) {
            TYPE_A -> "A"
            TYPE_AAAA -> "AAAA"
            TYPE_HTTPS -> "HTTPS"
            TYPE_SVCB -> "SVCB"
            else -> type.toString()
        }
    }

    data class Answer(val question: String?, val addresses: List<InetAddress>, val ttlSeconds: Long, val responseCode: Int)

    fun question(packet: ByteArray): String? = query(packet)?.name

    fun query(packet: ByteArray): Query? = runCatching {
        // The header is 12 bytes, and QDCOUNT at offset 4 must be at least 1. Only the first
        // question is read, and the 4 bytes after its name hold QTYPE and then QCLASS.
        if (packet.size < 12 || readU16(packet, 4) < 1) return null
        val (name, next) = readName(packet, 12)
        require(next + 4 <= packet.size)
        Query(readU16(packet, 0), name, type = readU16(packet, next))
    }.getOrNull()

    fun noDataResponse(packet: ByteArray): ByteArray? = runCatching {
        // Exactly one question is required. The copy keeps the header plus that question, leaves
        // QDCOUNT at 1 and clears ANCOUNT, NSCOUNT and ARCOUNT below.
        require(packet.size >= 12 && readU16(packet, 4) == 1)
        val (_, next) = readName(packet, 12)
        val end = next + 4
        require(end <= packet.size)
        val result = packet.copyOfRange(0, end)
        val queryFlags = readU16(packet, 2)
        // Response with RA set, opcode and RD copied from the query, RCODE 0 and no records.
        val flags = (queryFlags and 0x7900) or 0x8080 or (queryFlags and 0x0100)
        // For example, a standard recursive query with flags 0x0100 yields the response flags
        // 0x8180.
        writeU16(result, 2, flags)
        writeU16(result, 6, 0)
        writeU16(result, 8, 0)
        writeU16(result, 10, 0)
        result
    }.getOrNull()

    /**
     * RCODE is the low 4 bits of the flags. On any parse failure, the result takes its question
     * from query() and has no addresses, a TTL of 600 and a code of -1.
     */
    fun answer(packet: ByteArray): Answer = runCatching {
        require(packet.size >= 12)
        val rawCode = readU16(packet, 2) and 0x000F
        val questions = readU16(packet, 4)
        val answers = readU16(packet, 6)
        var position = 12
        var firstQuestion: String? = null
        repeat(questions) {
            val (name, next) = readName(packet, position)
            if (firstQuestion == null) firstQuestion = name
            position = next + 4
            require(position <= packet.size)
        }
        val addresses = mutableListOf<InetAddress>()
        // The TTL stays 600 when no address record matches; otherwise it is the minimum over the
        // matching records. For example, TTLs of 300 and 60 give 60, a TTL of 5 is raised to 30,
        // and a TTL of 100000 is lowered to 86400.
        var ttl = 600L
        repeat(answers) {
            position = skipName(packet, position)
            require(position + 10 <= packet.size)
            val recordType = readU16(packet, position)
            val recordClass = readU16(packet, position + 2)
            val recordTtl = readU32(packet, position + 4)
            val dataLength = readU16(packet, position + 8)
            position += 10
            require(position + dataLength <= packet.size)
            // Only class IN records whose data length fits A (4 bytes) or AAAA (16 bytes) are
            // kept. Other records, such as CNAME, are passed over by their data length.
            if (recordClass == 1 && ((recordType == TYPE_A && dataLength == 4) || (recordType == TYPE_AAAA && dataLength == 16))) {
                addresses.add(InetAddress.getByAddress(packet.copyOfRange(position, position + dataLength)))
                ttl = if (addresses.size == 1) recordTtl else minOf(ttl, recordTtl)
            }
            position += dataLength
        }
        Answer(firstQuestion, addresses, ttl.coerceIn(30, 86_400), rawCode)
    }.getOrElse { Answer(question(packet), emptyList(), 600, -1) }

    /**
     * Returns the dotted name and the offset just past it in the original stream. That offset is
     * after the first pointer when the name is compressed, and after the zero terminator
     * otherwise. The hop limit counts every label, pointer and terminator, so pointer loops and
     * names longer than 31 labels both fail.
     */
    private fun readName(packet: ByteArray, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        var position = start
        var resume = -1
        var hops = 0
        while (true) {
            require(position in packet.indices)
            require(++hops <= 32)
            val length = packet[position].toInt() and 0xFF
            when {
                length == 0 -> return labels.joinToString(".") to if (resume >= 0) resume else position + 1
                // Compression pointer: continue at the referenced offset, resume after the pointer.
                length and 0xC0 == 0xC0 -> {
                    require(position + 1 < packet.size)
                    if (resume < 0) resume = position + 2
                    // The offset is the low 14 bits of the pointer, so bytes 0xC0 0x0C jump to
                    // offset 12, the first question name.
                    position = ((length and 0x3F) shl 8) or (packet[position + 1].toInt() and 0xFF)
                }
                else -> {
                    require(length in 1..63 && position + 1 + length <= packet.size)
                    labels.add(String(packet, position + 1, length, Charsets.US_ASCII))
                    position += 1 + length
                }
            }
        }
    }

    /**
     * Unlike readName, this does not follow a pointer, because a pointer always ends the name in
     * place after 2 bytes.
     */
    private fun skipName(packet: ByteArray, start: Int): Int {
        var position = start
        while (true) {
            require(position in packet.indices)
            val length = packet[position].toInt() and 0xFF
            when {
                length == 0 -> return position + 1
                length and 0xC0 == 0xC0 -> {
                    require(position + 1 < packet.size)
                    return position + 2
                }
                else -> {
                    require(length in 1..63)
                    position += 1 + length
                }
            }
        }
    }

    /**
     * Big-endian, so bytes 0x01 0xBB read as 443.
     */
    private fun readU16(packet: ByteArray, offset: Int): Int =
        ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

    private fun readU32(packet: ByteArray, offset: Int): Long =
        ((packet[offset].toLong() and 0xFF) shl 24) or
            ((packet[offset + 1].toLong() and 0xFF) shl 16) or
            ((packet[offset + 2].toLong() and 0xFF) shl 8) or
            (packet[offset + 3].toLong() and 0xFF)

    private fun writeU16(packet: ByteArray, offset: Int, value: Int) {
        packet[offset] = (value shr 8).toByte()
        packet[offset + 1] = value.toByte()
    }

    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28
    const val TYPE_HTTPS = 65
    const val TYPE_SVCB = 64
}
