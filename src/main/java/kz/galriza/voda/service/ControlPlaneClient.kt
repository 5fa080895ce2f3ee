package kz.galriza.voda.service

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kz.galriza.voda.core.EnrollmentCodec
import kz.galriza.voda.routing.AppIdentity
import kz.galriza.voda.routing.RemoteAppRouteRule
import kz.galriza.voda.routing.RemoteIpRouteRule
import kz.galriza.voda.routing.RemoteRouteRule
import kz.galriza.voda.routing.RouteEventSink
import kz.galriza.voda.routing.RoutePolicy
import kz.galriza.voda.routing.RouteTarget
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the profile's control endpoint: fetches the remote route rules and posts the route and
 * DNS events that TrafficJournal hands to it. At most MAX_EVENTS of each kind are kept; the oldest
 * are dropped first, and the rest stay buffered until a sync has posted them.
 */
class ControlPlaneClient(
    context: Context,
    private val endpoint: EnrollmentCodec.ControlEndpoint?,
    private val clientName: String,
) : RouteEventSink {
    private val appContext = context.applicationContext
    private val events = ArrayDeque<JSONObject>()
    private val dns = ArrayDeque<JSONObject>()

    override fun record(
        domain: String?,
        port: Int,
        transport: String,
        target: RouteTarget,
        outcome: String,
        elapsedMs: Long,
        app: AppIdentity?,
        bytesUp: Long,
        bytesDown: Long,
        durationMs: Long,
        domainSource: String?,
        networkPrefix: String?,
    ) = buffer(
        events,
        JSONObject()
            .put("occurred_at_ms", System.currentTimeMillis())
            .put("domain", domain)
            .put("port", port)
            .put("transport", transport)
            .put("target", target.name)
            .put("outcome", outcome)
            .put("elapsed_ms", elapsedMs)
            .put("app", app?.packageName)
            .put("bytes_up", bytesUp)
            .put("bytes_down", bytesDown)
            .put("duration_ms", durationMs)
            .put("domain_source", domainSource)
            .put("network_prefix", networkPrefix),
    )

    override fun recordDns(
        domain: String,
        qtype: String,
        status: String,
        elapsedMs: Long,
        answerCount: Int,
        responseIp: String,
        app: AppIdentity?,
    ) = buffer(
        dns,
        JSONObject()
            .put("occurred_at_ms", System.currentTimeMillis())
            .put("domain", domain)
            .put("qtype", qtype)
            .put("status", status)
            .put("elapsed_ms", elapsedMs)
            .put("answer_count", answerCount)
            .put("response_ip", responseIp)
            .put("app", app?.packageName),
    )

    private fun buffer(queue: ArrayDeque<JSONObject>, event: JSONObject) = synchronized(this) {
        if (queue.size >= MAX_EVENTS) queue.removeFirst()
        queue.addLast(event)
    }

    /**
     * Applies the served rules, then posts the buffered events; failures are logged as
     * control-sync and never thrown.
     */
    fun syncRules(policy: RoutePolicy) {
        runCatching {
            val endpoint = endpoint ?: run {
                DiagnosticLog.record(appContext, "control-sync", "outcome" to "no-endpoint")
                return
            }
            val rules = JSONObject(controlRequest(endpoint, "GET", "/rules?revision=${policy.remoteRevision()}"))
            val revision = rules.getLong("revision")
            policy.replaceRemoteRules(revision, rules.rules("domains") { RemoteRouteRule(getString("domain"), it, getLong("expires_at_ms")) })
            policy.replaceRemoteAppRules(revision, rules.rules("apps") { RemoteAppRouteRule(getString("package"), it, getLong("expires_at_ms")) })
            policy.replaceRemoteIpRules(revision, rules.rules("ips") { RemoteIpRouteRule(getString("prefix"), it, getLong("expires_at_ms")) })
            val (postedEvents, postedDns) = synchronized(this) { events.toList() to dns.toList() }
            controlRequest(
                endpoint,
                "POST",
                "/events",
                JSONObject()
                    .put("client", clientName)
                    .put("events", JSONArray(postedEvents))
                    .put("dns", JSONArray(postedDns))
                    .toString(),
            )
            // Events buffered while the post ran stay for the next sync.
            synchronized(this) {
                events.removeAll(postedEvents.toSet())
                dns.removeAll(postedDns.toSet())
            }
            DiagnosticLog.record(
                appContext,
                "control-sync",
                "outcome" to "ok",
                "revision" to policy.remoteRevision(),
                "events" to postedEvents.size,
                "dns" to postedDns.size,
            )
        }.onFailure { DiagnosticLog.record(appContext, "control-sync", "outcome" to "failed", "error" to it.javaClass.simpleName, "message" to it.message) }
    }

    // A rule with a missing field or an unknown target is skipped; RoutePolicy filters the rest.
    private fun <T> JSONObject.rules(name: String, rule: JSONObject.(RouteTarget) -> T): List<T> {
        val array = optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            runCatching { array.getJSONObject(index).run { rule(RouteTarget.valueOf(getString("target"))) } }.getOrNull()
        }
    }

    private companion object {
        const val MAX_EVENTS = 256
    }
}

/**
 * One JSON request to the control endpoint with its bearer token; returns the body of a 2xx answer
 * and throws IOException otherwise.
 */
internal fun controlRequest(
    endpoint: EnrollmentCodec.ControlEndpoint,
    method: String,
    path: String,
    body: String? = null,
): String {
    val connection = URL(endpoint.url.trimEnd('/') + path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Authorization", "Bearer ${endpoint.token}")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("HTTP $status")
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
        connection.disconnect()
    }
}
