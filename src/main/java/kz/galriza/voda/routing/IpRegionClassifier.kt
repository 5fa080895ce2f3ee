/*
 * Tells whether an IPv4 host string falls inside a bundled list of Russian CIDR blocks. classify
 * strips anything after '%', parses the dotted address and maps private and special-use blocks to
 * NOT_AN_IPV4_ADDRESS. Otherwise it binary-searches a sorted list of disjoint intervals. That list
 * is read from the asset on first use and cached in an AtomicReference; racing first calls may
 * each load it, but only one result is stored. An empty list is cached as well, and every public
 * address then classifies as OUTSIDE_RUSSIA.
 */
package kz.galriza.voda.routing

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

class IpRegionClassifier(private val context: Context) {
    private val ranges = AtomicReference<List<Ipv4Interval>?>(null)

    fun classify(host: String): IpRegionConfidence {
        val address = host.substringBefore('%').ipv4ToLong()
            ?: return IpRegionConfidence.NOT_AN_IPV4_ADDRESS
        if (address.isPrivateOrSpecial()) return IpRegionConfidence.NOT_AN_IPV4_ADDRESS

        val values = ranges.updateAndGet { existing ->
            existing ?: loadRussiaRanges()
        }.orEmpty()

        var low = 0
        var high = values.lastIndex
        // Intervals are disjoint and sorted by start, so the address is either below, above or
        // inside the middle one, halving the search each step.
        while (low <= high) {
            val middle = (low + high) ushr 1
            val range = values[middle]
            when {
                address < range.start -> high = middle - 1
                address > range.end -> low = middle + 1
                else -> return IpRegionConfidence.RUSSIA_REGISTERED
            }
        }
        return IpRegionConfidence.OUTSIDE_RUSSIA
    }

    private fun loadRussiaRanges(): List<Ipv4Interval> {
        val raw = context.assets.open(RUSSIA_CIDR_ASSET).bufferedReader().useLines { lines ->
            lines.mapNotNull { it.parseCidr() }
                .sortedBy { it.start }
                .toList()
        }
        if (raw.isEmpty()) return emptyList()

        // Merge overlapping or adjacent ranges so the binary search sees disjoint intervals.
        val merged = ArrayList<Ipv4Interval>(raw.size)
        for (range in raw) {
            val last = merged.lastOrNull()
            if (last == null || range.start > last.end + 1) {
                merged += range
            } else {
                merged[merged.lastIndex] = last.copy(end = maxOf(last.end, range.end))
            }
        }
        return merged
    }

    private fun String.parseCidr(): Ipv4Interval? {
        val clean = trim()
        // Blank lines and lines starting with '#' are skipped rather than treated as errors.
        if (clean.isEmpty() || clean.startsWith('#')) return null
        val parts = clean.split('/', limit = 2)
        if (parts.size != 2) return null
        val address = parts[0].ipv4ToLong() ?: return null
        val prefix = parts[1].toIntOrNull()?.takeIf { it in 0..32 } ?: return null
        val mask = if (prefix == 0) 0L else 0xFFFFFFFFL shl (32 - prefix) and 0xFFFFFFFFL
        val start = address and mask
        val end = start or (0xFFFFFFFFL xor mask)
        return Ipv4Interval(start, end)
    }

    private fun String.ipv4ToLong(): Long? {
        val parts = split('.')
        if (parts.size != 4) return null
        var value = 0L
        for (part in parts) {
            val octet = part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            value = (value shl 8) or octet.toLong()
        }
        return value
    }

    private fun Long.isPrivateOrSpecial(): Boolean = inCidr("0.0.0.0", 8) ||
            inCidr("10.0.0.0", 8) ||
            inCidr("100.64.0.0", 10) ||
            inCidr("127.0.0.0", 8) ||
            inCidr("169.254.0.0", 16) ||
            inCidr("172.16.0.0", 12) ||
            inCidr("192.0.0.0", 24) ||
            inCidr("192.168.0.0", 16) ||
            inCidr("198.18.0.0", 15) ||
            inCidr("224.0.0.0", 4) ||
            inCidr("240.0.0.0", 4)

    private fun Long.inCidr(address: String, prefix: Int): Boolean {
        val network = address.ipv4ToLong() ?: return false
        val mask = 0xFFFFFFFFL and (0xFFFFFFFFL shl (32 - prefix))
        return (this and mask) == (network and mask)
    }

    private data class Ipv4Interval(val start: Long, val end: Long)

    private companion object {
        const val RUSSIA_CIDR_ASSET = "routing/ru_ipv4.cidrs"
    }
}
