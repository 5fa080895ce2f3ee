/*
 * Records which target a routing attempt failed on and whether it timed out.
 */
package kz.galriza.voda.routing

data class RouteAttemptFailure(
    val target: RouteTarget,
    val timedOut: Boolean
)
