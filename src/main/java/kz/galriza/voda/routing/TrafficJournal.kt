/*
 * Appends one text line per finished connection to a log file in the app's files directory, and
 * forwards the same details to an optional RouteEventSink. DNS results go only to the sink and are
 * never written to the file. Diagnostic calls are passed straight to DiagnosticLog with the
 * application context.
 */
package kz.galriza.voda.routing

import android.content.Context
import java.io.File
import java.time.Instant
import kz.galriza.voda.service.DiagnosticLog

class TrafficJournal(context: Context, private val clientName: String, private val eventSink: RouteEventSink? = null) {
    /**
     * Diagnostics get the application context rather than the caller's context.
     */
    private val appContext = context.applicationContext
    private val file = File(context.filesDir, "voda-routing.log")

    private companion object {
        /** Size above which the current journal is rotated into the single previous journal. */
        const val MAX_BYTES = 512L * 1024
    }

    fun recordDns(
        host: String,
        qtypeName: String,
        status: String,
        latencyMs: Long,
        addressCount: Int,
        firstAddress: String = "",
        appPackage: AppIdentity? = null,
    ) {
        eventSink?.recordDns(
            host,
            qtypeName,
            status,
            latencyMs,
            addressCount,
            firstAddress,
            appPackage,
        )
    }

    /**
     * Serializes the size check, rotation and append, so concurrent calls cannot interleave
     * partial lines or rotate the file twice.
     */
    @Synchronized
    fun record(
        host: String?,
        route: RouteTarget,
        outcome: String,
        tcpConnectMs: Long,
        port: Int = 0,
        protocol: String = "tcp",
        appPackage: AppIdentity? = null,
        bytesUp: Long = 0,
        bytesDown: Long = 0,
        durationMs: Long = 0,
        domainSource: String = if (host == null) "hidden" else "observed",
        networkClass: String? = null,
    ) {
        // Once the file passes 512 KiB, it is renamed to the previous log, replacing any earlier
        // one, and the append then starts a new file.
        if (file.length() > MAX_BYTES) {
            val previous = File(file.parentFile, "voda-routing.previous.log")
            if (previous.exists()) previous.delete()
            file.renameTo(previous)
        }
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the space-separated key=value fields stay parseable. For example, "a
        // b.com" becomes "a_b.com", and a null host is written as "ip-only".
        val safeHost = host?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "ip-only"
        val safeApp = appPackage?.packageName?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "unknown"
        val safeService = appPackage?.serviceId?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "unknown"
        // Negative byte counts and durations are written to the file as 0, while the sink receives
        // the raw values.
        file.appendText("${Instant.now()} client=$clientName host=$safeHost route=${route.name} result=$outcome elapsed_ms=$tcpConnectMs port=$port transport=$protocol app=$safeApp service=$safeService attribution=${appPackage?.attributionConfidence ?: "none"} domain_source=$domainSource network_prefix=${networkClass ?: "none"} bytes_up=${bytesUp.coerceAtLeast(0)} bytes_down=${bytesDown.coerceAtLeast(0)} duration_ms=${durationMs.coerceAtLeast(0)}\n")
        eventSink?.record(
            domain = host,
            port = port,
            transport = protocol,
            target = route,
            outcome = outcome,
            elapsedMs = tcpConnectMs,
            app = appPackage,
            bytesUp = bytesUp,
            bytesDown = bytesDown,
            durationMs = durationMs,
            domainSource = domainSource,
            networkPrefix = networkClass,
        )
    }

    fun diagnostic(event: String, vararg fields: Pair<String, Any?>) =
        DiagnosticLog.record(appContext, event, *fields)

    fun diagnosticError(event: String, error: Throwable) =
        DiagnosticLog.recordError(appContext, event, error)
}
