package kz.galriza.voda.routing

import java.net.InetAddress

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
    val address = parseIpv4(host.substringBefore('%')) ?: return false
    return TELEGRAM_IPV4_RANGES.any { (address and it.mask) == it.network }
}

/** Проверяет, попадает ли IPv4-адрес в защищённые прямые диапазоны. */
fun isProtectedDirectAddress(host: String): Boolean {
    val address = parseIpv4(host.substringBefore('%')) ?: return false
    return PROTECTED_DIRECT_IPV4_RANGES.any { (address and it.mask) == it.network }
}

internal fun parseIpv4(value: String): Long? {
    val parts = value.split('.')
    if (parts.size != 4) return null
    var result = 0L
    for (part in parts) {
        if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) return null
        val octet = part.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        result = (result shl 8) or octet.toLong()
    }
    return result
}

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
    if (!literal.contains(':')) return null
    val bytes = runCatching { InetAddress.getByName(literal).address }.getOrNull() ?: return null
    if (bytes.size != 16) return null
    for (index in 6 until bytes.size) bytes[index] = 0
    val network = InetAddress.getByAddress(bytes).hostAddress
    return "$network/48"
}

/** Принимает только каноническую IPv4/24 или IPv6/48 подсеть. */
fun normalizePrivacyNetworkPrefix(value: String?): String? {
    val trimmed = value?.trim() ?: return null
    val parts = trimmed.split('/')
    if (parts.size != 2) return null
    val expectedPrefix = if (parts[0].contains(':')) 48 else 24
    if (parts[1].toIntOrNull() != expectedPrefix) return null
    val normalized = privacyNetworkPrefix(parts[0]) ?: return null
    val normalizedAddress = normalized.substringBefore('/')
    val suppliedAddress = runCatching { InetAddress.getByName(parts[0]).address }.getOrNull() ?: return null
    val normalizedBytes = runCatching { InetAddress.getByName(normalizedAddress).address }.getOrNull() ?: return null
    return normalized.takeIf { suppliedAddress.contentEquals(normalizedBytes) }
}

private val TELEGRAM_IPV4_RANGES = listOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
).map(::ipv4Range)

private val PROTECTED_DIRECT_IPV4_RANGES = listOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
).map(::ipv4Range)
