/*
 * Keeps per-endpoint health for exit transports, grouped by route, and turns it into an ordered
 * candidate list for each route. Endpoints start disabled until setReady enables them;
 * reportFailure and reportSuccess then move counters and a cooldown deadline that candidates and
 * snapshot read. Every public method is synchronized, so the shared state map is only touched
 * under the manager's lock.
 */
package kz.galriza.voda.routing

import java.util.EnumMap
import kotlin.math.min

class TransportManager(
    endpoints: Collection<TransportEndpoint>,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : ExitTransportSelector {
    /**
     * Endpoints per route in the order given; this order is the final tiebreak in candidates,
     * because sortedWith is stable.
     */
    private val endpointByRoute = EnumMap<RouteTarget, MutableList<TransportEndpoint>>(RouteTarget::class.java)
    private val states = linkedMapOf<TransportEndpoint, State>()

    init {
        endpoints.forEach { endpoint ->
            require(endpoint.route != RouteTarget.DIRECT)
            require(endpoint.localPort in 1024..65535)
            endpointByRoute.getOrPut(endpoint.route) { mutableListOf() }.add(endpoint)
            states[endpoint] = State()
        }
    }

    @Synchronized
    fun setReady(route: RouteTarget, transport: ExitTransport, ready: Boolean) {
        // Only the first endpoint matching both route and transport is changed, and an unknown
        // pair is ignored.
        val state = states.entries.firstOrNull { it.key.route == route && it.key.transport == transport }?.value ?: return
        if (state.enabled == ready) return
        state.enabled = ready
        // Enabling wipes counters and any cooldown, while disabling keeps them; repeating the same
        // value resets nothing.
        if (ready) {
            state.failures = 0
            state.successes = 0
            state.blockedUntilMs = 0
        }
    }

    @Synchronized
    override fun candidates(route: RouteTarget): List<TransportEndpoint> {
        if (route == RouteTarget.DIRECT) return emptyList()
        val now = nowMs()
        val enabled = endpointByRoute[route].orEmpty().filter { states[it]?.enabled == true }
        if (enabled.isEmpty()) return emptyList()

        val available = enabled.filter { states.getValue(it).blockedUntilMs <= now }
        // When everything is cooling down, non-chain routes fall back to the endpoint that unblocks first.
        val selected = when {
            available.isNotEmpty() -> available
            route == RouteTarget.CHAIN -> emptyList()
            else -> listOfNotNull(enabled.minByOrNull { states.getValue(it).blockedUntilMs })
        }
        // Endpoints whose cooldown just expired go first, then by transport preference, then by failure count.
        return selected.sortedWith(
            compareBy<TransportEndpoint>(
                { endpoint ->
                    val state = states.getValue(endpoint)
                    // Rank 0 marks an endpoint whose cooldown has passed but which has not yet
                    // earned enough successes to clear it.
                    if (state.blockedUntilMs != 0L && state.blockedUntilMs <= now) 0 else 1
                },
                {
                    when (it.transport) {
                        ExitTransport.AWG2 -> 0
                        ExitTransport.AWG3 -> 1
                        ExitTransport.REALITY -> 2
                    }
                },
                { states.getValue(it).failures },
            ),
        )
    }

    @Synchronized
    override fun reportSuccess(endpoint: TransportEndpoint) {
        val state = states[endpoint] ?: return
        state.successes += 1
        // A never-blocked endpoint clears its failures on one success, while a blocked one needs
        // two in a row, since any failure zeroes successes.
        if (state.successes >= RECOVERY_SUCCESSES || state.blockedUntilMs == 0L) {
            state.failures = 0
            state.blockedUntilMs = 0
        }
    }

    @Synchronized
    override fun reportFailure(endpoint: TransportEndpoint) {
        val state = states[endpoint] ?: return
        state.successes = 0
        state.failures += 1
        if (state.failures >= FAILURE_THRESHOLD) {
            // Each failure past the threshold doubles the delay: 3 failures give 30 s, 5 give 120
            // s, and 7 give 480 s, capped to 300 s.
            val power = min(state.failures - FAILURE_THRESHOLD, 4)
            val delay = min(BASE_COOLDOWN_MS * (1L shl power), MAX_COOLDOWN_MS)
            state.blockedUntilMs = nowMs() + delay
        }
    }

    @Synchronized
    fun snapshot(endpoint: TransportEndpoint): TransportSnapshot {
        // Unlike the report methods, an unknown endpoint throws here.
        val state = states.getValue(endpoint)
        val now = nowMs()
        val health = when {
            !state.enabled || state.blockedUntilMs > now -> TransportHealth.BLOCKED
            // An expired block not yet cleared by successes reads as PROBING.
            state.blockedUntilMs != 0L -> TransportHealth.PROBING
            state.failures > 0 -> TransportHealth.DEGRADED
            else -> TransportHealth.AVAILABLE
        }
        return TransportSnapshot(health, state.failures, state.blockedUntilMs)
    }

    private data class State(
        var enabled: Boolean = false,
        var failures: Int = 0,
        var successes: Int = 0,
        var blockedUntilMs: Long = 0,
    )

    companion object {
        const val FAILURE_THRESHOLD: Int = 3
        const val BASE_COOLDOWN_MS: Long = 30_000
        const val MAX_COOLDOWN_MS: Long = 5 * 60_000
        const val RECOVERY_SUCCESSES: Int = 2
    }
}
