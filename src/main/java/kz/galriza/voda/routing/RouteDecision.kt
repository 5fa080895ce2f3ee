/*
 * Holds the chosen target and optional domain, with three flags that default to false.
 */
package kz.galriza.voda.routing

data class RouteDecision(
    val target: RouteTarget,
    val domain: String?,
    val isUnknownTest: Boolean = false,
    val verifyDirectAvailability: Boolean = false,
    val inspectInitialPayload: Boolean = false
)
