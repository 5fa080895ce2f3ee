/*
 * Ties an app package name to a route target, with a millisecond expiry time.
 */
package kz.galriza.voda.routing

data class RemoteAppRouteRule(
    val packageName: String,
    val target: RouteTarget,
    val expiresAtMs: Long
)
