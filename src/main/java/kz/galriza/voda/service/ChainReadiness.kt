/*
 * Probes the CHAIN-route endpoints in rounds until one succeeds or a time window runs out, writing
 * every probe result into the TransportManager's ready flags. The clock, the sleep and an
 * afterProbe hook that receives each timeout are constructor parameters. The outcome reports
 * whether an endpoint became ready, which one, how many rounds ran and the elapsed milliseconds.
 */
package kz.galriza.voda.service

import java.util.concurrent.TimeUnit
import kz.galriza.voda.routing.RouteTarget
import kz.galriza.voda.routing.TransportEndpoint
import kz.galriza.voda.routing.TransportManager

class ChainReadiness(
    private val windowMs: Long,
    private val attemptTimeoutMs: Long,
    private val backoffMs: Long,
    private val nanoTime: () -> Long = System::nanoTime,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val afterProbe: (Int) -> Unit = {},
) {
    init {
        // The window and per-probe timeout must be positive; a backoff of zero means no pause
        // between rounds.
        require(windowMs > 0L)
        require(attemptTimeoutMs > 0L)
        require(backoffMs >= 0L)
    }

    fun await(
        manager: TransportManager,
        endpoints: List<TransportEndpoint>,
        probe: (TransportEndpoint, Int, Int) -> SocksProbeResult,
    ): ChainReadinessOutcome {
        val candidates = endpoints.filter { it.route == RouteTarget.CHAIN }
        // All candidates start as not ready, so readiness from an earlier run is cleared for the
        // duration of the wait.
        candidates.forEach { endpoint ->
            manager.setReady(endpoint.route, endpoint.transport, false)
        }
        val startedAt = nanoTime()
        val deadline = startedAt + TimeUnit.MILLISECONDS.toNanos(windowMs)
        var attempts = 0
        // With no CHAIN endpoints the loop still runs rounds until the deadline and then returns
        // ready = false.
        while (nanoTime() < deadline) {
            attempts += 1
            for (endpoint in candidates) {
                val remainingMs = remainingMs(deadline)
                if (remainingMs <= 0L) break
                // Each probe timeout is capped by what is left of the window: with
                // attemptTimeoutMs 2000 and 1200 ms remaining, the probe gets 1200.
                val timeoutMs = minOf(attemptTimeoutMs, remainingMs).toInt()
                val result = probe(endpoint, timeoutMs, attempts)
                afterProbe(timeoutMs)
                manager.setReady(endpoint.route, endpoint.transport, result.success)
                if (result.success) {
                    return ChainReadinessOutcome(
                        ready = true,
                        attempts = attempts,
                        endpoint = endpoint,
                        elapsedMs = elapsedMs(startedAt),
                    )
                }
            }
            // The pause grows linearly with the round count: backoffMs 500 gives 500 ms after
            // round 1 and 1000 ms after round 2, never more than the time remaining.
            val delayMs = minOf(backoffMs * attempts, remainingMs(deadline))
            if (delayMs > 0L) sleep(delayMs)
        }
        return ChainReadinessOutcome(
            ready = false,
            attempts = attempts,
            elapsedMs = elapsedMs(startedAt),
        )
    }

    // Clamped to zero once the deadline has passed.
    private fun remainingMs(deadline: Long): Long =
        TimeUnit.NANOSECONDS.toMillis(deadline - nanoTime()).coerceAtLeast(0L)

    private fun elapsedMs(startedAt: Long): Long =
        TimeUnit.NANOSECONDS.toMillis(nanoTime() - startedAt).coerceAtLeast(0L)
}
