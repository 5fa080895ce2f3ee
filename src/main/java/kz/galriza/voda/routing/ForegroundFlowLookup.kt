/*
 * Attributes a network flow to the app in the foreground and ignores the flow's protocol, host and
 * port. A snapshot is read from ForegroundAppRegistry at construction and replaced by a registered
 * receiver. On each match the snapshot is used if it is at most 4 seconds old; otherwise Usage
 * Stats is asked. close unregisters the receiver.
 */
package kz.galriza.voda.routing

import android.content.BroadcastReceiver
import android.content.Context
import kz.galriza.voda.appfocus.ForegroundAppRegistry
import kz.galriza.voda.appfocus.ForegroundAppSnapshot
import kz.galriza.voda.appfocus.UsageStatsForegroundResolver

class ForegroundFlowLookup(context: Context) : AppFlowLookup, AutoCloseable {
    private val appContext = context.applicationContext
    private val usageResolver = UsageStatsForegroundResolver(appContext)
    /**
     * Volatile because the receiver callback writes it while match may read it from another
     * thread.
     */
    @Volatile private var latest: ForegroundAppSnapshot? = ForegroundAppRegistry.read(appContext, MAX_ACCESSIBILITY_AGE_MS)
    private val receiver = ForegroundAppRegistry.register(appContext) { latest = it }

    override fun match(protocol: Int, remoteHost: String, remotePort: Int): AppIdentity? {
        val now = System.currentTimeMillis()
        // Prefer a recent registry snapshot; otherwise fall back to Usage Stats.
        val fresh = latest?.takeIf { now - it.observedAtMs <= MAX_ACCESSIBILITY_AGE_MS }
            ?: return usageResolver.current()?.let { resolved ->
                AppServiceCatalog.identity(resolved.uid, resolved.packageName, resolved.label)
                    .copy(attributionConfidence = resolved.confidence)
            }
        // In both branches the catalog identity takes its confidence from the resolved source.
        return AppServiceCatalog.identity(fresh.uid, fresh.packageName, fresh.label)
            .copy(attributionConfidence = fresh.confidence)
    }

    override fun close() {
        // unregisterReceiver throws if the receiver is already gone; runCatching swallows that, so
        // calling close twice does no harm.
        runCatching { appContext.unregisterReceiver(receiver) }
    }

    private companion object {
        /**
         * A snapshot observed at 10,000 ms is used by a match at 14,000 ms but not by one at
         * 14,001 ms.
         */
        const val MAX_ACCESSIBILITY_AGE_MS = 4_000L
    }
}
