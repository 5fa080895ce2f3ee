/*
 * Forces a route for encrypted DNS traffic: every flow to port 853, and port 443 flows to a listed
 * DNS-over-HTTPS host or its subdomain, go to FINLAND; anything else returns null, leaving the
 * caller's routing in place.
 */
package kz.galriza.voda.routing

class EncryptedDnsFallback {
    fun routeOverride(port: Int, domain: String?): RouteTarget? = when {
        port == DOT_PORT -> RouteTarget.FINLAND
        port == HTTPS_PORT && domain.isKnownDohDomain() -> RouteTarget.FINLAND
        else -> null
    }

    companion object {
        private const val DOT_PORT = 853
        private const val HTTPS_PORT = 443

        private val DOH_DOMAINS = setOf(
            "cloudflare-dns.com",
            "chrome.cloudflare-dns.com",
            "mozilla.cloudflare-dns.com",
            "dns.google",
            "dns.quad9.net",
            "doh.opendns.com",
            "dns.nextdns.io",
        )

        internal fun String?.isKnownDohDomain(): Boolean {
            // Whitespace, a trailing dot and case are removed first, so "DNS.Google." matches; a
            // null domain never matches.
            val domain = this?.trim()?.trimEnd('.')?.lowercase() ?: return false
            return DOH_DOMAINS.any { known -> domain == known || domain.endsWith(".$known") }
        }
    }
}
