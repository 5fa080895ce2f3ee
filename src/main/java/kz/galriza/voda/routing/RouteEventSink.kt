/*
 * Receives connection records and optional DNS records; implementers must supply record, while
 * recordDns does nothing by default.
 */
package kz.galriza.voda.routing

interface RouteEventSink {
    /**
     * Omitted arguments default to zero bytes and zero duration; domainSource becomes "hidden"
     * when domain is null and "observed" otherwise, so record("a.com", …) gives "observed".
     */
    fun record(
        domain: String?,
        port: Int,
        transport: String,
        target: RouteTarget,
        outcome: String,
        elapsedMs: Long,
        app: AppIdentity? = null,
        bytesUp: Long = 0,
        bytesDown: Long = 0,
        durationMs: Long = 0,
        domainSource: String? = if (domain == null) "hidden" else "observed",
        networkPrefix: String? = null
    )

    // No-op unless a sink wants DNS events.
    fun recordDns(
        domain: String,
        qtype: String,
        status: String,
        elapsedMs: Long,
        answerCount: Int,
        responseIp: String,
        app: AppIdentity? = null
    ) {
    }
}
