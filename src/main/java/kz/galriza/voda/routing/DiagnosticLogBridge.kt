/*
 * Forwards an event to DiagnosticLog at most once per 30 seconds and silently drops calls that
 * come sooner. The method is synchronized so concurrent callers share one timestamp.
 */
package kz.galriza.voda.routing

import android.content.Context
import kz.galriza.voda.service.DiagnosticLog

private object DiagnosticLogBridge {
    private const val THROTTLE_MS = 30 * 1000L
    private var lastLoggedAt = 0L

    @Synchronized
    fun record(context: Context, event: String, detail: String) {
        val now = System.currentTimeMillis()
        if (now - lastLoggedAt < THROTTLE_MS) return
        lastLoggedAt = now
        DiagnosticLog.record(context, event, "detail" to detail)
    }
}
