/*
 * Ties a network prefix string to a route target, with a millisecond expiry time.
 */
package kz.galriza.voda.routing

data class RemoteIpRouteRule(
    val prefix: String,
    val target: RouteTarget,
    val expiresAtMs: Long
)
