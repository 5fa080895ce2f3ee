/*
 * Holds a route's consecutive failure count and the millisecond time its block ends.
 */
package kz.galriza.voda.routing

data class ExitHealth(
    val target: RouteTarget,
    val consecutiveFailures: Int,
    val blockedUntilMs: Long,
)
