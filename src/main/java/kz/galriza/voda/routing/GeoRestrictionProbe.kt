/*
 * Decides per domain whether traffic should prefer the Finland route by fetching the HTTPS landing
 * page over the direct and Finland routes at the same time, classifying each reply, and caching
 * the outcome. `evaluate` normalizes the name, requires every resolved address to be public,
 * checks the shared cache, then takes one of two semaphore slots before submitting both fetches to
 * the executor. Each fetch opens a routed socket, layers verified TLS over it, reads at most 64
 * KiB and reduces it to status, redirect, title and visible text for `GeoRestrictionClassifier`.
 */
package kz.galriza.voda.routing

import java.io.ByteArrayOutputStream
import java.net.IDN
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class GeoRestrictionProbe(
    private val executor: ExecutorService,
    private val openSocket: (RouteTarget, String, Int) -> Socket
) {
    private val cache = ConcurrentHashMap<String, CacheEntry>()
    private val slots = Semaphore(MAX_CONCURRENT_DOMAINS)

    /**
     * Returns an all-false, AMBIGUOUS result that is not cached when the name is invalid, resolves
     * to any non-public address, or both slots are busy. DNS resolution runs on every call, before
     * the cache lookup, so cached answers still require current public addresses.
     */
    fun evaluate(rawDomain: String): GeoRestrictionEvaluation {
        val domain = normalizeDomain(rawDomain) ?: return GeoRestrictionEvaluation(false, false, false, GeoProbeVerdict.AMBIGUOUS, null, GeoProbeVerdict.AMBIGUOUS, null)
        if (!resolvesOnlyToPublicAddresses(domain)) return GeoRestrictionEvaluation(false, false, false, GeoProbeVerdict.AMBIGUOUS, null, GeoProbeVerdict.AMBIGUOUS, null)
        val now = System.currentTimeMillis()
        // Only an unexpired entry is reused, marked as cached. Otherwise any stale entry is
        // dropped before probing.
        cache[domain]?.takeIf { it.expiresAtMs > now }?.let { return it.evaluation.copy(cached = true) }
        cache.remove(domain)
        // tryAcquire does not wait, so a third concurrent call fails fast instead of queueing.
        if (!slots.tryAcquire()) return GeoRestrictionEvaluation(false, false, false, GeoProbeVerdict.AMBIGUOUS, null, GeoProbeVerdict.AMBIGUOUS, null)
        val futures = mutableListOf<Future<GeoProbeResponse>>()
        return try {
            val directFuture = executor.submit(Callable { fetch(RouteTarget.DIRECT, domain) })
            futures += directFuture
            val finlandFuture = executor.submit(Callable { fetch(RouteTarget.FINLAND, domain) })
            futures += finlandFuture
            // Each wait is bounded separately. The Finland wait starts only after the direct one
            // ends, though both fetches have been running since submission. A timeout or task
            // failure becomes an empty response.
            val direct = runCatching { directFuture.get(PROBE_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(GeoProbeResponse())
            val finland = runCatching { finlandFuture.get(PROBE_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(GeoProbeResponse())
            directFuture.cancel(true)
            finlandFuture.cancel(true)
            val directVerdict = GeoRestrictionClassifier.classify(direct)
            val finlandVerdict = GeoRestrictionClassifier.classify(finland)
            val evaluated = GeoRestrictionEvaluation(
                checked = true,
                preferFinland = GeoRestrictionClassifier.shouldPreferFinland(direct, finland),
                cached = false,
                directVerdict = directVerdict,
                directStatus = direct.statusCode,
                finlandVerdict = finlandVerdict,
                finlandStatus = finland.statusCode
            )
            // TTL example: preferFinland caches for 24 h. Otherwise a NORMAL direct verdict caches
            // for 30 min, and anything else for 5 min.
            val ttl = when {
                evaluated.preferFinland -> POSITIVE_CACHE_MS
                directVerdict == GeoProbeVerdict.NORMAL -> NORMAL_CACHE_MS
                else -> AMBIGUOUS_CACHE_MS
            }
            cache[domain] = CacheEntry(evaluated, now + ttl)
            evaluated
        } finally {
            // Repeats the cancellation so that tasks are also cancelled when submission or waiting
            // throws, and the slot is always returned.
            futures.forEach { it.cancel(true) }
            slots.release()
        }
    }

    // Opens a TLS session over the routed socket and fetches the start of the landing page.
    private fun fetch(target: RouteTarget, domain: String): GeoProbeResponse = runCatching {
        // The TLS socket is created with autoClose false, so this outer use is what closes the
        // routed socket.
        openSocket(target, domain, HTTPS_PORT).use { raw ->
            raw.soTimeout = IO_TIMEOUT_MS
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            (factory.createSocket(raw, domain, HTTPS_PORT, false) as SSLSocket).use { socket ->
                socket.soTimeout = IO_TIMEOUT_MS
                // Enables certificate hostname checking against the domain and sends it as SNI.
                socket.sslParameters = socket.sslParameters.apply {
                    endpointIdentificationAlgorithm = "HTTPS"
                    serverNames = listOf(SNIHostName(domain))
                }
                socket.startHandshake()
                // Range matches the 64 KiB read cap. Identity encoding keeps the body readable as
                // text, and Connection close lets the server end the stream.
                val request = buildString {
                    append("GET / HTTP/1.1\r\n")
                    append("Host: $domain\r\n")
                    append("User-Agent: Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36\r\n")
                    append("Accept: text/html,application/xhtml+xml;q=0.9,*/*;q=0.1\r\n")
                    append("Accept-Language: ru,en;q=0.7\r\n")
                    append("Accept-Encoding: identity\r\n")
                    append("Range: bytes=0-65535\r\n")
                    append("Connection: close\r\n\r\n")
                }.toByteArray(Charsets.US_ASCII)
                socket.outputStream.write(request)
                socket.outputStream.flush()
                parseResponse(readBounded(socket))
            }
        }
    }.getOrElse { GeoProbeResponse() }

    /**
     * Reads until end of stream, a read timeout, or 64 KiB. Example: after 63,488 bytes only 2,048
     * more are requested, so the cap is never exceeded. On timeout, the bytes already read are
     * kept.
     */
    private fun readBounded(socket: SSLSocket): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (output.size() < MAX_RESPONSE_BYTES) {
            val read = try {
                socket.inputStream.read(buffer, 0, minOf(buffer.size, MAX_RESPONSE_BYTES - output.size()))
            } catch (_: SocketTimeoutException) {
                break
            }
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Without a complete header block the result is empty and not succeeded. The header is decoded
     * as ISO-8859-1, one byte per char.
     */
    private fun parseResponse(raw: ByteArray): GeoProbeResponse {
        val headerEnd = findHeaderEnd(raw)
        if (headerEnd < 0) return GeoProbeResponse()
        val header = String(raw.copyOfRange(0, headerEnd), Charsets.ISO_8859_1)
        val lines = header.split("\r\n")
        // Takes the second space-separated token of the status line, so "HTTP/1.1 206 Partial
        // Content" gives 206.
        val statusCode = lines.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull()
        // Names are lowercased and later duplicates replace earlier ones. Lines with no colon, or
        // a colon first, are dropped.
        val headers = lines.drop(1).mapNotNull { line ->
            val split = line.indexOf(':')
            if (split <= 0) null else line.substring(0, split).trim().lowercase(Locale.ROOT) to line.substring(split + 1).trim()
        }.toMap()
        // Any non-blank encoding other than identity leaves the body empty, so title and text come
        // out empty.
        val encoded = headers["content-encoding"]?.let { !it.equals("identity", true) && it.isNotBlank() } ?: false
        val body = if (encoded) "" else String(raw.copyOfRange(headerEnd + 4, raw.size), Charsets.UTF_8)
        // The first title's inner markup is replaced by spaces, whitespace is collapsed, and it is
        // capped at 512 chars.
        val title = TITLE_REGEX.find(body)?.groupValues?.getOrNull(1)
            ?.replace(TAG_REGEX, " ")
            ?.replace(WHITESPACE_REGEX, " ")
            ?.trim()
            ?.take(TITLE_LIMIT)
            .orEmpty()
        val visible = body
            .replace(SCRIPT_STYLE_REGEX, " ")
            .replace(TAG_REGEX, " ")
            .replace(WHITESPACE_REGEX, " ")
            .trim()
            .take(VISIBLE_TEXT_LIMIT)
        // Success means only that a numeric status was parsed. The redirect target is capped at
        // 1,024 chars.
        return GeoProbeResponse(statusCode, headers["location"].orEmpty().take(REDIRECT_LIMIT), title, visible, succeeded = statusCode != null)
    }

    // Index of the CRLFCRLF that ends the header block, or -1 if absent.
    private fun findHeaderEnd(raw: ByteArray): Int {
        // For arrays shorter than 4 bytes the range is empty and -1 is returned. The body starts 4
        // bytes past the returned index.
        for (i in 0..raw.size - 4) {
            if (raw[i] == '\r'.code.toByte() && raw[i + 1] == '\n'.code.toByte() && raw[i + 2] == '\r'.code.toByte() && raw[i + 3] == '\n'.code.toByte()) return i
        }
        return -1
    }

    /**
     * Trims, strips trailing dots and lowercases, so "Example.COM." becomes "example.com". IDN
     * conversion errors yield null, and single-label names like "localhost" fail the regex.
     */
    private fun normalizeDomain(value: String): String? = runCatching {
        IDN.toASCII(value.trim().trimEnd('.').lowercase(Locale.ROOT), IDN.USE_STD3_ASCII_RULES)
    }.getOrNull()?.takeIf { it.matches(DOMAIN_REGEX) }

    /**
     * Rejects wildcard, loopback, link-local, site-local and multicast addresses. An empty result
     * or resolution failure also counts as not public.
     */
    private fun resolvesOnlyToPublicAddresses(domain: String): Boolean = runCatching {
        val addresses = InetAddress.getAllByName(domain)
        addresses.isNotEmpty() && addresses.all { address ->
            !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isMulticastAddress
        }
    }.getOrDefault(false)

    private data class CacheEntry(val evaluation: GeoRestrictionEvaluation, val expiresAtMs: Long)

    private companion object {
        const val HTTPS_PORT = 443
        const val IO_TIMEOUT_MS = 3_000
        const val PROBE_TOTAL_TIMEOUT_MS = 7_000L
        const val MAX_RESPONSE_BYTES = 64 * 1024
        const val MAX_CONCURRENT_DOMAINS = 2
        const val POSITIVE_CACHE_MS = 24 * 60 * 60_000L
        const val NORMAL_CACHE_MS = 30 * 60_000L
        const val AMBIGUOUS_CACHE_MS = 5 * 60_000L
        const val TITLE_LIMIT = 512
        const val VISIBLE_TEXT_LIMIT = 8_192
        const val REDIRECT_LIMIT = 1_024
        // At least two dot-separated labels of 1 to 63 letters, digits or hyphens.
        val DOMAIN_REGEX = Regex("""(?:[a-z0-9-]{1,63}\.)+[a-z0-9-]{1,63}""")
        val TITLE_REGEX = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        // The backreference makes a script block end only at its matching closing tag, likewise
        // for style.
        val SCRIPT_STYLE_REGEX = Regex("""<(script|style)[^>]*>.*?</\1>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val TAG_REGEX = Regex("""<[^>]+>""")
        val WHITESPACE_REGEX = Regex("""\s+""")
    }
}
