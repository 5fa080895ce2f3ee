/*
 * Immutable view of one endpoint's health, failure count and cooldown deadline.
 */
package kz.galriza.voda.routing

data class TransportSnapshot(
    val health: TransportHealth,
    val consecutiveFailures: Int,
    val blockedUntilMs: Long,
)
