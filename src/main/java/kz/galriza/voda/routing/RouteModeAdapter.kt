/*
 * Adjusts a route decision for the active routing mode. If a destination qualifies for forcing,
 * AUTOMATIC keeps its target and every other mode pins it to the mode's own server. Every other
 * destination is sent DIRECT.
 */
package kz.galriza.voda.routing

/**
 * Подчиняет автоматические device-domain правила активному режиму, но не даёт режиму перехватить прямой трафик.
 */
class RouteModeAdapter(
    private val mode: RoutingMode,
    private val isRussianRegisteredAddress: (String) -> Boolean = { false },
) {
    /** Решение для DNS-запроса: в режиме CHAIN цепочка проходит через [adapt], иначе выбирается DIRECT. */
    fun dnsDecision(destinationHost: String): RouteDecision =
        if (mode == RoutingMode.CHAIN) adapt(RouteDecision(RouteTarget.CHAIN, null), destinationHost) else RouteDecision(RouteTarget.DIRECT, null)

    fun adapt(
        decision: RouteDecision,
        destinationHost: String? = null,
        inspectInitialPayload: Boolean = false,
    ): RouteDecision {
        // Forcing needs all five checks to pass: the host is not private or local, the target is
        // not already DIRECT, neither the domain nor the host is on the direct list, and the
        // classifier does not flag the host. A null host passes all host checks.
        if (
            !isPrivateOrLocalAddress(destinationHost) &&
            decision.target != RouteTarget.DIRECT &&
            (decision.domain?.let { RoutePolicy.isExplicitDirectDomain(it) } != true) &&
            (destinationHost?.let { RoutePolicy.isExplicitDirectDomain(it) } != true) &&
            (destinationHost?.let(isRussianRegisteredAddress) != true)
        ) {
            if (this.mode == RoutingMode.AUTOMATIC) return decision
            val forcedTarget = when (this.mode) {
                RoutingMode.CHAIN -> RouteTarget.CHAIN
                RoutingMode.GERMANY -> RouteTarget.GERMANY
                RoutingMode.KAZAKHSTAN -> RouteTarget.KAZAKHSTAN
                RoutingMode.FINLAND2 -> RouteTarget.FINLAND2
                RoutingMode.AUTOMATIC -> decision.target
            }
            return decision.copy(
                forcedTarget,
                decision.domain,
                false,
                false,
                inspectInitialPayload,
            )
        }
        return decision.copy(
            RouteTarget.DIRECT,
            decision.domain,
            false,
            false,
            false,
        )
    }
}
