package kz.galriza.voda

import kz.galriza.voda.service.DiagnosticLog
import kz.galriza.voda.service.controlRequest
import org.json.JSONObject

/** sent is true once the server holds the current snapshot, including when nothing new was pending. */
data class DiagnosticsRelayResult(val sent: Boolean, val detail: String)

/**
 * Posts the compact diagnostics snapshot to the profile's control endpoint. The upload marker is
 * written only after a 2xx answer, so a failed push is offered again next time.
 */
fun relayDiagnostics(activity: MainActivity): DiagnosticsRelayResult =
    runCatching {
        val profile = activity.vault.load() ?: return DiagnosticsRelayResult(false, "no-profile")
        val endpoint = profile.control ?: return DiagnosticsRelayResult(false, "no-control-endpoint")
        val upload = DiagnosticLog.pendingUpload(activity) ?: return DiagnosticsRelayResult(true, "nothing-new")
        controlRequest(
            endpoint,
            "POST",
            "/diagnostics",
            JSONObject()
                .put("id", upload.id)
                .put("occurred_at_ms", upload.occurredAtMs)
                .put("level", DiagnosticLog.uploadLevel(upload.payload))
                .put("client", profile.clientName)
                .put("payload", upload.payload)
                .toString(),
        )
        DiagnosticLog.markUploaded(activity, upload.id)
        DiagnosticsRelayResult(true, "uploaded:${upload.id}")
    }.getOrElse { DiagnosticsRelayResult(false, "${it.javaClass.simpleName}: ${it.message}") }
