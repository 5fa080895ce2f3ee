/*
 * Ties a domain name to a route target, with a millisecond expiry time.
 */
package kz.galriza.voda.routing

data class RemoteRouteRule(
    val domain: String,
    val target: RouteTarget,
    val expiresAtMs: Long
)
