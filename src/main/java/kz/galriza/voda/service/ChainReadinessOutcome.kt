package kz.galriza.voda.service

import kz.galriza.voda.routing.TransportEndpoint

/**
 * Result of ChainReadiness.await: the endpoint that answered first, or none when the window ran out.
 */
data class ChainReadinessOutcome(
    val ready: Boolean,
    val attempts: Int,
    val endpoint: TransportEndpoint? = null,
    val elapsedMs: Long,
)
