package kz.galriza.voda.routing

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory health model for route exits, keyed by [RouteTarget].
 */
class AdaptiveRouteCore(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val exits = ConcurrentHashMap<RouteTarget, ExitState>()

    fun candidateOrder(
        preferredOrder: List<RouteTarget> = unknownRouteTargets(),
    ): RoutePlan {
        val now = clock()
        // DIRECT is never filtered out, and a target with no recorded state counts as available.
        val available = preferredOrder.filter { target ->
            if (target == RouteTarget.DIRECT) true else (exits[target]?.blockedUntilMs ?: 0L) <= now
        }
        // If every candidate is blocked, DIRECT is used even when it was not in the preferred
        // order.
        val ordered = available.ifEmpty { listOf(RouteTarget.DIRECT) }
        return RoutePlan(
            candidates = ordered,
            skipped = preferredOrder.filter { it !in ordered },
        )
    }

    fun recordSuccess(target: RouteTarget) {
        if (target == RouteTarget.DIRECT) return
        // One success clears the whole failure history for that exit.
        exits.remove(target)
    }

    fun recordFailure(target: RouteTarget): ExitHealth {
        // DIRECT failures are never recorded, so DIRECT is never blocked.
        if (target == RouteTarget.DIRECT) {
            return ExitHealth(target, consecutiveFailures = 0, blockedUntilMs = 0L)
        }
        val now = clock()
        val state = exits.compute(target) { _, previous ->
            val previousFailure = previous?.lastFailureAtMs
            // Failures more than 30 s apart restart the count at 1.
            val active = previous != null &&
                previousFailure != null &&
                now - previousFailure <= FAILURE_WINDOW_MS
            val count = if (active) previous.consecutiveFailures + 1 else 1
            // Exponential cooldown once the failure threshold is reached, capped at MAX_COOLDOWN_MS.
            val penalty = if (count >= FAILURE_THRESHOLD) {
                // Cooldowns: 3 failures give 30 s, 4 give 60 s, 5 give 120 s, and 6 or more stay
                // at 240 s.
                BASE_COOLDOWN_MS shl (count - FAILURE_THRESHOLD).coerceAtMost(3)
            } else 0L
            ExitState(
                consecutiveFailures = count,
                lastFailureAtMs = now,
                blockedUntilMs = now + penalty.coerceAtMost(MAX_COOLDOWN_MS),
            )
        } ?: ExitState(1, now, 0L)
        return ExitHealth(target, state.consecutiveFailures, state.blockedUntilMs)
    }

    fun learningSignal(selection: RouteSelectionEvidence): RouteLearningSignal? {
        // Any health-based skip takes precedence over the per-target signals below.
        if (selection.skipped.isNotEmpty()) {
            return RouteLearningSignal("route-health-fallback", selection.selected, null)
        }
        val failed = selection.failures.associateBy { it.target }
        return when (selection.selected) {
            RouteTarget.RUSSIA -> RouteLearningSignal("ru-test-ok", RouteTarget.RUSSIA, null)
            RouteTarget.FINLAND -> if (RouteTarget.RUSSIA in failed) {
                RouteLearningSignal(
                    if (failed.getValue(RouteTarget.RUSSIA).timedOut) "ru-timeout-fallback" else "ru-connect-failed-fallback",
                    RouteTarget.FINLAND,
                    RouteTarget.FINLAND,
                )
            } else null
            RouteTarget.DIRECT -> if (RouteTarget.RUSSIA in failed && RouteTarget.FINLAND in failed) {
                RouteLearningSignal("ru-fi-failed-direct-ok", RouteTarget.DIRECT, RouteTarget.DIRECT)
            } else null
            else -> null
        }
    }

    private data class ExitState(
        val consecutiveFailures: Int,
        val lastFailureAtMs: Long,
        val blockedUntilMs: Long,
    )

    private companion object {
        const val FAILURE_WINDOW_MS = 30_000L
        const val FAILURE_THRESHOLD = 3
        const val BASE_COOLDOWN_MS = 30_000L
        const val MAX_COOLDOWN_MS = 5 * 60_000L
    }
}

/**
 * The "browser" service tries FINLAND first; any other id, including null, starts with DIRECT.
 */
fun unknownRouteTargets(serviceId: String? = null): List<RouteTarget> =
    if (serviceId == "browser") listOf(RouteTarget.FINLAND, RouteTarget.DIRECT, RouteTarget.RUSSIA)
    else listOf(RouteTarget.DIRECT, RouteTarget.RUSSIA, RouteTarget.FINLAND)
