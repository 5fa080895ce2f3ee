/*
 * Picks the route for a connection from its host and an optional app identity, and owns the rule
 * stores that this choice reads. decide() turns an IP into a domain through an in-memory cache
 * that rememberDns fills. It then checks, in a fixed order, the direct list, the Finland list and
 * service identities, restrictions, remote domain and IP rules, learned and app routes, and the IP
 * region, and falls back to RUSSIA. Remote, learned and restriction entries are kept in separate
 * SharedPreferences files with an expiry, and an expired entry is deleted when it is read. The
 * native export methods flatten the same stores into rule lists.
 */
package kz.galriza.voda.routing

import android.content.Context
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Маршрут приложения учитывается для всех сервисов, кроме браузера, и только при достаточной уверенности атрибуции.
 */
fun shouldUseApplicationRoute(app: AppIdentity): Boolean =
    app.serviceId != "browser" &&
        setOf(
            "high",
            "ordered",
            "foreground_exact",
            "foreground_fallback",
        ).contains(app.attributionConfidence)

/** Проверяет, попадает ли IPv4-адрес в диапазоны Telegram. */
fun isTelegramAddress(host: String): Boolean {
    // The scope suffix after '%' is dropped first. Any host that is not an IPv4 literal, including
    // IPv6 and names, gives false.
    val address = parseIpv4(host.substringBefore('%')) ?: return false
    return TELEGRAM_IPV4_RANGES.any { (address and it.mask) == it.network }
}

/** Проверяет, попадает ли IPv4-адрес в защищённые прямые диапазоны. */
fun isProtectedDirectAddress(host: String): Boolean {
    // The range list is empty, so this returns false for every host.
    val address = parseIpv4(host.substringBefore('%')) ?: return false
    return PROTECTED_DIRECT_IPV4_RANGES.any { (address and it.mask) == it.network }
}

internal fun parseIpv4(value: String): Long? {
    val parts = value.split('.')
    if (parts.size != 4) return null
    var result = 0L
    for (part in parts) {
        // Empty, over-long and non-digit parts are rejected before toIntOrNull, so signs, spaces
        // and hex forms fail. Leading zeros such as 010 are read as decimal.
        if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) return null
        val octet = part.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        result = (result shl 8) or octet.toLong()
    }
    return result
}

/**
 * Parses without validating: a string with no '/' throws, and host bits are masked off rather than
 * rejected. For example, /22 gives (0xffffffff shl 10) and 0xffffffff = 0xfffffc00, which is
 * 255.255.252.0.
 */
private fun ipv4Range(cidr: String): Ipv4Range {
    val (networkText, prefixText) = cidr.split('/')
    val prefix = prefixText.toInt()
    val mask = if (prefix == 0) 0L else (0xffffffffL shl (32 - prefix)) and 0xffffffffL
    val network = checkNotNull(parseIpv4(networkText)) and mask
    return Ipv4Range(network, mask, prefix)
}

/**
 * Принимает только каноническую IPv4-подсеть: адрес сети не должен содержать битов хоста.
 */
internal fun parseIpv4Range(cidr: String): Ipv4Range? = runCatching {
    val parts = cidr.split('/')
    require(parts.size == 2)
    val prefix = parts[1].toInt()
    // The prefix is range-checked here, before ipv4Range builds a mask from it.
    require(prefix in 0..32)
    val range = ipv4Range(cidr)
    require(checkNotNull(parseIpv4(parts[0])) == range.network)
    range
}.getOrNull()

fun normalizeRemoteIpv4Prefix(cidr: String): String? = parseIpv4Range(cidr)?.let { range ->
    val networkText = listOf(
        (range.network shr 24) and 0xff,
        (range.network shr 16) and 0xff,
        (range.network shr 8) and 0xff,
        range.network and 0xff,
    ).joinToString(".")
    "$networkText/${range.prefix}"
}

/**
 * Сокращает адрес до сетевого префикса без учёта scope-зоны.
 *
 * IPv4 ограничивается /24, IPv6 — /48.
 */
fun privacyNetworkPrefix(host: String): String? {
    parseIpv4(host.substringBefore('%'))?.let { address ->
        return "${(address shr 24) and 0xff}.${(address shr 16) and 0xff}.${(address shr 8) and 0xff}.0/24"
    }
    val literal = host.substringBefore('%')
    // Only text with a colon reaches InetAddress.getByName, so plain host names are rejected here
    // and never looked up.
    if (!literal.contains(':')) return null
    val bytes = runCatching { InetAddress.getByName(literal).address }.getOrNull() ?: return null
    // An IPv4-mapped IPv6 literal is returned by getByName as a 4-byte address, so it is rejected.
    if (bytes.size != 16) return null
    // Zeroing bytes 6 to 15 keeps the first 48 bits. For example, 2001:db8:1234:5678::1 becomes
    // 2001:db8:1234:0:0:0:0:0/48.
    for (index in 6 until bytes.size) bytes[index] = 0
    val network = InetAddress.getByAddress(bytes).hostAddress
    return "$network/48"
}

/** Принимает только каноническую IPv4/24 или IPv6/48 подсеть. */
fun normalizePrivacyNetworkPrefix(value: String?): String? {
    val trimmed = value?.trim() ?: return null
    val parts = trimmed.split('/')
    if (parts.size != 2) return null
    // The address family is judged only by the presence of a colon, and the suffix must be exactly
    // 24 or 48.
    val expectedPrefix = if (parts[0].contains(':')) 48 else 24
    if (parts[1].toIntOrNull() != expectedPrefix) return null
    val normalized = privacyNetworkPrefix(parts[0]) ?: return null
    val normalizedAddress = normalized.substringBefore('/')
    // Bytes are compared instead of text, so a compressed form such as 2001:db8:1234::/48 is
    // accepted and returned in full form.
    val suppliedAddress = runCatching { InetAddress.getByName(parts[0]).address }.getOrNull() ?: return null
    val normalizedBytes = runCatching { InetAddress.getByName(normalizedAddress).address }.getOrNull() ?: return null
    return normalized.takeIf { suppliedAddress.contentEquals(normalizedBytes) }
}

/**
 * Parsed once when the file's top-level properties are initialised, through ipv4Range, which masks
 * host bits instead of rejecting them.
 */
private val TELEGRAM_IPV4_RANGES = listOf(
    "91.105.192.0/23",
    "91.108.4.0/22",
    "91.108.8.0/22",
    "91.108.12.0/22",
    "91.108.16.0/22",
    "91.108.20.0/22",
    "91.108.56.0/22",
    "149.154.160.0/20",
    "185.76.151.0/24",
).map(::ipv4Range)

private val PROTECTED_DIRECT_IPV4_RANGES = emptyList<Ipv4Range>()

/**
 * Each instance opens five preference files and has its own DNS cache. A host remembered through
 * one instance resolves only through that instance.
 */
class RoutePolicy(context: Context) {
    private val learned = context.getSharedPreferences("voda_learned_routes", Context.MODE_PRIVATE)
    private val restrictions = context.getSharedPreferences("voda_restricted_routes", Context.MODE_PRIVATE)
    private val remote = context.getSharedPreferences("voda_remote_routes", Context.MODE_PRIVATE)
    private val remoteApps = context.getSharedPreferences("voda_remote_app_routes", Context.MODE_PRIVATE)
    private val remoteIps = context.getSharedPreferences("voda_remote_ip_routes", Context.MODE_PRIVATE)
    // Keyed by the IP text without its scope suffix. A later rememberDns for the same address
    // replaces the domain.
    private val dnsCache = ConcurrentHashMap<String, DnsEntry>()
    private val ipRegion = IpRegionClassifier(context.applicationContext)

    fun rememberDns(domain: String, addresses: Collection<InetAddress>, ttlSeconds: Long = 600) {
        val normalized = normalize(domain) ?: return
        // The TTL is clamped to between 30 seconds and one day. For example, 5 gives 30,000 ms and
        // 100,000 gives 86,400,000 ms from now.
        val expiresAt = System.currentTimeMillis() + ttlSeconds.coerceIn(30, 86_400) * 1000L
        addresses.forEach { address ->
            val hostAddress = address.hostAddress ?: return@forEach
            // The scope suffix is stripped so the key matches the one resolveDomain looks up.
            dnsCache[hostAddress.substringBefore('%')] = DnsEntry(normalized, expiresAt)
        }
    }

    fun rememberDomainForHost(
        host: String,
        domain: String,
        ttlSeconds: Long = 3_600,
    ) {
        // A host that is not a literal is resolved through the system resolver, which can block. A
        // failed lookup returns without storing anything.
        val address = runCatching {
            InetAddress.getByName(host.substringBefore('%'))
        }.getOrNull() ?: return
        rememberDns(domain, listOf(address), ttlSeconds)
    }

    fun decide(host: String, app: AppIdentity? = null): RouteDecision {
        // A host containing letters is its own domain. An IP gets a domain only from an unexpired
        // cache entry.
        val domain = resolveDomain(host)
        if (domain != null && isExplicitDirectDomain(domain)) {
            return RouteDecision(RouteTarget.DIRECT, domain)
        }

        if (isProtectedDirectAddress(host)) {
            return RouteDecision(RouteTarget.DIRECT, domain)
        }

        // Домены из FINLAND_DOMAINS — в Финляндию до любой классификации.
        if (domain != null && FINLAND_DOMAINS.any { domain == it || domain.endsWith(".$it") }) {
            return RouteDecision(RouteTarget.FINLAND, domain)
        }

        // YouTube and Telegram traffic always goes through Finland.
        val protectedService = app?.serviceId == "youtube" ||
            app?.packageName?.contains("youtube") == true ||
            isTelegramAddress(host) ||
            app?.serviceId == "telegram" ||
            app?.packageName?.contains("telegram") == true
        // Package names are matched by substring, so any package whose name contains these words
        // goes to FINLAND.
        if (protectedService) {
            return RouteDecision(RouteTarget.FINLAND, domain)
        }

        // Temporary restriction learned on this device.
        restrictionDecision(domain)?.let {
            return RouteDecision(it, domain)
        }

        // Сначала серверное правило, затем локально выученный маршрут,
        // затем маршрут приложения.
        remoteDecision(domain)?.let {
            // Only a DIRECT result from remote or learned rules sets verifyDirectAvailability. A
            // FINLAND result never does.
            return RouteDecision(it, domain, verifyDirectAvailability = it == RouteTarget.DIRECT)
        }

        // IP prefix rules come after remote domain rules, so a matching domain rule wins over an
        // IP rule.
        remoteIpDecision(host)?.let {
            return RouteDecision(it, domain)
        }

        learnedDecision(domain)?.let {
            return RouteDecision(it, domain, verifyDirectAvailability = it == RouteTarget.DIRECT)
        }

        appRoute(app)?.let {
            return RouteDecision(it, domain)
        }

        // IP без известного домена решается по региону регистрации адреса.
        if (domain == null) when (ipRegion.classify(host)) {
            IpRegionConfidence.RUSSIA_REGISTERED ->
                return RouteDecision(RouteTarget.DIRECT, domain)
            IpRegionConfidence.OUTSIDE_RUSSIA -> if (app?.serviceId == "browser") {
                return RouteDecision(RouteTarget.FINLAND, domain)
            }
            IpRegionConfidence.NOT_AN_IPV4_ADDRESS -> Unit
        }

        // Остальные адреса идут маршрутом RUSSIA.
        return RouteDecision(RouteTarget.RUSSIA, domain, true)
    }

    fun learnFinland(domain: String?) = learn(domain, RouteTarget.FINLAND)

    fun learnDirect(domain: String?) = learn(domain, RouteTarget.DIRECT)

    /**
     * Returns the remote per-application route, falling back to the
     * application's default route.
     */
    fun appRoute(app: AppIdentity?): RouteTarget? {
        app ?: return null
        // Only identities accepted by shouldUseApplicationRoute() get an
        // application route.
        if (!shouldUseApplicationRoute(app)) return null
        // A remote rule for the package overrides defaultRoute. An expired remote rule is deleted
        // and the default is used instead.
        return remoteAppDecision(app.packageName) ?: app.defaultRoute
    }

    /**
     * Classifies the destination literal and nothing else.
     */
    fun isRussianRegisteredAddress(host: String): Boolean =
        ipRegion.classify(host) == IpRegionConfidence.RUSSIA_REGISTERED

    // A restriction lasts one day from now and always means FINLAND. Calling this again for the
    // same domain resets the expiry.
    fun learnRestrictionFinland(domain: String?) {
        val normalized = normalize(domain ?: return) ?: return
        restrictions.edit()
            .putLong(normalized, System.currentTimeMillis() + LEARNED_ROUTE_TTL_MS)
            .apply()
    }

    private fun learn(domain: String?, target: RouteTarget) {
        val normalized = normalize(domain ?: return) ?: return
        // Stored as NAME|expiry. For example, with now = 1000, learnDirect stores DIRECT|86401000.
        learned.edit()
            .putString(normalized, "${target.name}|${System.currentTimeMillis() + LEARNED_ROUTE_TTL_MS}")
            .apply()
    }

    // Counts only entries that can be read and are not expired. Expired entries it meets are
    // removed along the way.
    fun learnedCount(): Int = learned.all.keys.count { learnedDecision(it) != null }

    private fun learnedDecision(domain: String?): RouteTarget? {
        domain ?: return null
        // Lookup needs an exact key match, so learned routes do not cover subdomains, unlike
        // remote domain rules.
        val stored = learned.all[domain] ?: return null
        val entry = when (stored) {
            // Новый формат: маршрут со сроком годности.
            is String -> parseStoredRoute(stored)
            // Старый формат: только срок, маршрут через Финляндию.
            is Long -> RouteTarget.FINLAND to stored
            // Булево значение: true — свежая запись на сутки, false — просроченная.
            is Boolean -> RouteTarget.FINLAND to if (stored) {
                System.currentTimeMillis() + LEARNED_ROUTE_TTL_MS
            } else 0L
            else -> null
        } ?: return null
        // An expiry equal to now counts as expired. The entry is removed so the next lookup misses
        // at once.
        if (entry.second <= System.currentTimeMillis()) {
            learned.edit().remove(domain).apply()
            return null
        }
        return entry.first
    }

    private fun restrictionDecision(domain: String?): RouteTarget? {
        domain ?: return null
        // A missing key reads as 0 and is treated as expired.
        val expiresAt = restrictions.getLong(domain, 0L)
        if (expiresAt <= System.currentTimeMillis()) {
            restrictions.edit().remove(domain).apply()
            return null
        }
        return RouteTarget.FINLAND
    }

    fun replaceRemoteRules(revision: Long, rules: Collection<RemoteRouteRule>) {
        // Older revisions are ignored.
        if (revision < remoteRevision()) return
        val now = System.currentTimeMillis()
        // clear() wipes every domain rule, and the revision is stored again under a reserved key
        // in the same file. An equal revision is therefore applied again.
        val editor = remote.edit().clear().putLong(REMOTE_REVISION, revision)
        rules.forEach { rule ->
            val domain = normalize(rule.domain) ?: return@forEach
            // Only control-plane targets with a bounded expiry are accepted.
            if (rule.target !in CONTROL_PLANE_TARGETS) return@forEach
            // The expiry must be strictly after now and at most 30 days ahead. For example, now
            // plus 31 days is dropped.
            if (rule.expiresAtMs !in (now + 1)..(now + MAX_REMOTE_TTL_MS)) return@forEach
            editor.putString(domain, "${rule.target.name}|${rule.expiresAtMs}")
        }
        editor.apply()
    }

    fun replaceRemoteAppRules(revision: Long, rules: Collection<RemoteAppRouteRule>) {
        // The app and IP stores check against the revision kept by the domain store and never
        // record their own. An older revision is refused here only after replaceRemoteRules has
        // stored a newer one.
        if (revision < remoteRevision()) return
        val now = System.currentTimeMillis()
        val editor = remoteApps.edit().clear()
        rules.forEach { rule ->
            val packageName = normalizePackage(rule.packageName) ?: return@forEach
            if (rule.target !in CONTROL_PLANE_TARGETS) return@forEach
            if (rule.expiresAtMs !in (now + 1)..(now + MAX_REMOTE_TTL_MS)) return@forEach
            editor.putString(packageName, "${rule.target.name}|${rule.expiresAtMs}")
        }
        editor.apply()
    }

    fun replaceRemoteIpRules(revision: Long, rules: Collection<RemoteIpRouteRule>) {
        if (revision < remoteRevision()) return
        val now = System.currentTimeMillis()
        val editor = remoteIps.edit().clear()
        rules.forEach { rule ->
            val prefix = normalizeRemoteIpv4Prefix(rule.prefix) ?: return@forEach
            if (rule.target !in CONTROL_PLANE_TARGETS) return@forEach
            if (rule.expiresAtMs !in (now + 1)..(now + MAX_REMOTE_TTL_MS)) return@forEach
            editor.putString(prefix, "${rule.target.name}|${rule.expiresAtMs}")
        }
        editor.apply()
    }

    // Stays 0 until replaceRemoteRules first stores a revision.
    fun remoteRevision(): Long = remote.getLong(REMOTE_REVISION, 0)

    /**
     * Returns the direct list, active restrictions, remote rules, learned
     * routes and the Finland list, in that priority order. The direct list
     * always has the highest priority; expired entries are excluded.
     */
    fun nativeDomainRules(): List<NativeDomainRouteRule> {
        val now = System.currentTimeMillis()
        val effective = linkedMapOf<String, RouteTarget>()
        // The LinkedHashMap keeps insertion order, and every later source uses putIfAbsent, so the
        // first source to claim a domain wins. Within each list, longer names come first.
        DIRECT_DOMAINS.sortedByDescending { it.length }.forEach {
            effective[it] = RouteTarget.DIRECT
        }

        // Active restrictions outrank remote rules.
        restrictions.all.forEach { (domain, value) ->
            if (value as? Long ?: 0L > now) effective.putIfAbsent(domain, RouteTarget.FINLAND)
        }

        remote.all.forEach { (domain, value) ->
            if (domain == REMOTE_REVISION) return@forEach
            // Unparsable and expired remote entries are skipped here but stay stored.
            val route = (value as? String)?.let(::parseStoredRoute) ?: return@forEach
            if (route.second <= now) return@forEach
            effective.putIfAbsent(domain, route.first)
        }

        learned.all.forEach { (domain, value) ->
            val route = (value as? String)?.let(::parseStoredRoute)
                ?: (value as? Long)?.let { RouteTarget.FINLAND to it }
                // Same interpretation as learnedDecision().
                ?: (value as? Boolean)?.let {
                    // A true Boolean becomes an active FINLAND entry and a false one is skipped,
                    // as in learnedDecision().
                    RouteTarget.FINLAND to if (it) now + LEARNED_ROUTE_TTL_MS else 0L
                }
                ?: return@forEach
            if (route.second <= now) return@forEach
            effective.putIfAbsent(domain, route.first)
        }
        // In decide() the Finland list is checked before restrictions and remote rules. Here it
        // only fills domains that no other source has claimed.
        FINLAND_DOMAINS.sortedByDescending { it.length }.forEach {
            effective.putIfAbsent(it, RouteTarget.FINLAND)
        }

        return effective.map { (domain, target) ->
            NativeDomainRouteRule(domain, target)
        }
    }

    fun nativeAppRules(): List<NativeAppRouteRule> {
        val now = System.currentTimeMillis()
        // Expired entries are skipped without being removed. The longest package names come first.
        return remoteApps.all.mapNotNull { (packageName, value) ->
            val route = (value as? String)?.let(::parseStoredRoute)?.takeIf { it.second > now }
                ?: return@mapNotNull null
            NativeAppRouteRule(packageName, route.first)
        }.sortedByDescending { it.packageName.length }
    }

    private fun remoteDecision(domain: String?): RouteTarget? {
        domain ?: return null
        // Suffix matching on label boundaries picks the most specific rule. For example, for
        // a.cdn.example.org both example.org and cdn.example.org match, and cdn.example.org wins.
        val key = remote.all.keys.asSequence()
            .filter { it != REMOTE_REVISION && (domain == it || domain.endsWith(".$it")) }
            .maxByOrNull { it.length } ?: return null
        val entry = parseStoredRoute(remote.getString(key, null) ?: return null) ?: return null
        if (entry.second <= System.currentTimeMillis()) {
            // If the most specific rule has expired, the call returns null without trying a
            // shorter rule that also matches.
            remote.edit().remove(key).apply()
            return null
        }
        return entry.first
    }

    private fun remoteAppDecision(packageName: String): RouteTarget? {
        val key = normalizePackage(packageName) ?: return null
        val entry = parseStoredRoute(remoteApps.getString(key, null) ?: return null) ?: return null
        if (entry.second <= System.currentTimeMillis()) {
            remoteApps.edit().remove(key).apply()
            return null
        }
        return entry.first
    }

    private fun remoteIpDecision(host: String): RouteTarget? {
        // IPv6 and name hosts never match an IP rule.
        val address = parseIpv4(host.substringBefore('%')) ?: return null
        val now = System.currentTimeMillis()
        return remoteIps.all.mapNotNull { (cidr, value) ->
            val prefix = parseIpv4Range(cidr) ?: return@mapNotNull null
            val entry = parseStoredRoute(value as? String ?: return@mapNotNull null) ?: return@mapNotNull null
            if (entry.second <= now) {
                // Expired prefixes are deleted during the scan, before any matching.
                remoteIps.edit().remove(cidr).apply()
                return@mapNotNull null
            }
            Triple(prefix, entry.first, entry.second)
        }.filter { (prefix, _, _) ->
            (address and prefix.mask) == prefix.network
        }.maxByOrNull { it.first.prefix }?.second
    }

    // The value is split at the first '|' only. An unknown target name, a missing part or an
    // expiry that is not a number throws inside runCatching and gives null.
    private fun parseStoredRoute(value: String): Pair<RouteTarget, Long>? =
        runCatching {
            value.split(*STORED_ROUTE_SEPARATOR, limit = 2).let {
                RouteTarget.valueOf(it[0]) to it[1].toLong()
            }
        }.getOrNull()

    private fun resolveDomain(host: String): String? {
        // A host with any letter is used as its own domain. Hosts with no letters go to the DNS
        // cache.
        normalize(host)?.takeIf { it.any(Char::isLetter) }?.let { return it }
        val key = host.substringBefore('%')
        val cached = dnsCache[key] ?: return null
        // An entry whose expiry equals now is still used; only an earlier expiry evicts it.
        if (cached.expiresAt < System.currentTimeMillis()) {
            dnsCache.remove(key)
            return null
        }
        return cached.domain
    }

    // All trailing dots are removed. An empty name or one longer than 253 characters gives null.
    private fun normalize(value: String): String? =
        value.trim().trimEnd('.').lowercase(Locale.ROOT).takeIf { it.isNotEmpty() && it.length <= 253 }

    private fun normalizePackage(value: String): String? {
        val normalized = value.trim().lowercase(Locale.ROOT)
        // Needs at least two dot-separated segments, each starting with a letter. For example,
        // com.example.app passes and app alone fails.
        return normalized.takeIf { PACKAGE_RE.matches(it) }
    }

    private data class DnsEntry(val domain: String, val expiresAt: Long)

    companion object {
        /**
         * One day, which is 86,400,000 ms.
         */
        private const val LEARNED_ROUTE_TTL_MS = 24L * 60L * 60L * 1000L
        /**
         * Thirty days, which is 2,592,000,000 ms. This is the furthest a remote expiry may lie
         * ahead.
         */
        private const val MAX_REMOTE_TTL_MS = 30L * 24L * 60L * 60L * 1000L
        /**
         * A reserved key in the remote domain file. All readers of that file skip it.
         */
        private const val REMOTE_REVISION = "__revision"
        /**
         * Remote rules of every kind may only target DIRECT or FINLAND.
         */
        private val CONTROL_PLANE_TARGETS = setOf(RouteTarget.DIRECT, RouteTarget.FINLAND)

        /**
         * Домены, которые всегда идут прямым маршрутом.
         */
        private val DIRECT_DOMAINS = setOf(
            "yandex.ru", "yandex.net",
            "mail.ru", "yandex.com", "yandexcloud.net", "yastatic.net", "dzen.ru",
            "kinopoisk.ru",
            "userapi.com", "vkuserphoto.ru", "vkuseraudio.net", "vkuserlive.net",
            "vkcdnservice.com", "vk-analytics.ru",
            "gosuslugi.ru", "sberbank.ru", "sber.ru",
            "tbank.ru", "tinkoff.ru", "alfabank.ru", "gazprombank.ru",
            "mironline.ru",
            "ozon.ru", "wildberries.ru", "avito.ru", "verno-info.ru",
            "vernoinfo.ru", "ivolga-retail.ru", "ozon.kz",
            "ozonusercontent.com", "ozonstaging.ru", "wbstatic.net",
            "wildberries.kz", "magnit.ru",
            "perekrestok.ru", "pyaterochka.ru",
        )

        /**
         * Домены, которые всегда идут через Финляндию.
         */
        private val FINLAND_DOMAINS = setOf(
            "youtube.com",
            "googlevideo.com", "youtube.googleapis.com",
            "widevine.com",
            "google.com", "googleapis.com", "gstatic.com", "googleusercontent.com", "1e100.net",
            "telegram.org", "telegram.me", "telegra.ph", "telegram-cdn.org",
            "whatsapp.com", "whatsapp.net", "instagram.com", "cdninstagram.com",
            "facebook.com", "messenger.com",
            "discord.com", "discord.gg", "discordapp.com", "discordapp.net",
            "twitter.com", "twimg.com",
            "meduza.io",
        )

        /**
         * Spread into split's vararg delimiters.
         */
        private val STORED_ROUTE_SEPARATOR = charArrayOf('|')
        private val PACKAGE_RE = Regex("""[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+""")

        /**
         * Uses the same normalisation as normalize() but without the length limit. A subdomain of
         * a listed entry matches, but a name that only ends with the same letters without a dot
         * does not.
         */
        fun isExplicitDirectDomain(domain: String?): Boolean {
            val normalized = domain?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT) ?: return false
            return DIRECT_DOMAINS.any { normalized == it || normalized.endsWith(".$it") }
        }
    }
}
