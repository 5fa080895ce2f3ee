package kz.galriza.voda.routing

import android.content.Context
import java.io.File
import java.time.Instant
import kz.galriza.voda.service.DiagnosticLog

class TrafficJournal(context: Context, private val clientName: String, private val eventSink: RouteEventSink? = null) {
    private val appContext = context.applicationContext
    private val file = File(context.filesDir, "voda-routing.log")

    private companion object {
        /** Size above which the current journal is rotated into the single previous journal. */
        const val MAX_BYTES = 512L * 1024
    }

    fun recordDns(
        domain: String,
        qtype: String,
        status: String,
        elapsedMs: Long,
        answerCount: Int,
        responseIp: String = "",
        app: AppIdentity? = null,
    ) {
        // DNS events go only to the sink and are never written to the journal file; with no sink
        // they are dropped.
        eventSink?.recordDns(
            domain,
            qtype,
            status,
            elapsedMs,
            answerCount,
            responseIp,
            app,
        )
    }

    /**
     * Synchronized so that the rotation and the append of concurrent calls on one instance do not
     * interleave.
     */
    @Synchronized
    fun record(
        domain: String?,
        target: RouteTarget,
        outcome: String,
        elapsedMs: Long,
        port: Int = 0,
        transport: String = "tcp",
        app: AppIdentity? = null,
        bytesUp: Long = 0,
        bytesDown: Long = 0,
        durationMs: Long = 0,
        domainSource: String = if (domain == null) "hidden" else "observed",
        networkPrefix: String? = null,
    ) {
        // The size check runs before the append, so a file can pass 524288 bytes by one line. At
        // most two files are kept, this one and one previous.
        if (file.length() > MAX_BYTES) {
            val previous = File(file.parentFile, "voda-routing.previous.log")
            if (previous.exists()) previous.delete()
            file.renameTo(previous)
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so a
        // space or newline cannot break a record's key=value fields. For example, "a b" becomes
        // "a_b".
        val safeHost = domain?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "ip-only"
        val safeApp = app?.packageName?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "unknown"
        val safeService = app?.serviceId?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "unknown"
        // Negative byte and duration counts are written as 0, while the sink receives the raw
        // values.
        file.appendText("${Instant.now()} client=$clientName host=$safeHost route=${target.name} result=$outcome elapsed_ms=$elapsedMs port=$port transport=$transport app=$safeApp service=$safeService attribution=${app?.attributionConfidence ?: "none"} domain_source=$domainSource network_prefix=${networkPrefix ?: "none"} bytes_up=${bytesUp.coerceAtLeast(0)} bytes_down=${bytesDown.coerceAtLeast(0)} duration_ms=${durationMs.coerceAtLeast(0)}\n")
        eventSink?.record(
            domain = domain,
            port = port,
            transport = transport,
            route = target,
            result = outcome,
            elapsedMs = elapsedMs,
            app = app,
            bytesUp = bytesUp,
            bytesDown = bytesDown,
            durationMs = durationMs,
            domainSource = domainSource,
            networkPrefix = networkPrefix,
        )
    }

    fun diagnostic(event: String, vararg fields: Pair<String, Any?>) =
        DiagnosticLog.record(appContext, event, *fields)

    fun diagnosticError(event: String, error: Throwable) =
        DiagnosticLog.recordError(appContext, event, error)
}
