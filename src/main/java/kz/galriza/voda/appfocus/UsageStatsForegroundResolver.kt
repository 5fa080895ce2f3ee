package kz.galriza.voda.appfocus

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * The fallback when no fresh accessibility snapshot exists: the app of the newest foreground event
 * Usage Stats recorded in the last minute.
 */
class UsageStatsForegroundResolver(context: Context) {
    private val appContext = context.applicationContext

    fun current(): ForegroundAppSnapshot? {
        if (!ForegroundAppRegistry.isUsageAccessEnabled(appContext)) return null
        val now = System.currentTimeMillis()
        val events = appContext.getSystemService(UsageStatsManager::class.java)
            .queryEvents(now - WINDOW_MS, now) ?: return null
        val event = UsageEvents.Event()
        var packageName: String? = null
        var observedAtMs = 0L
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // ACTIVITY_RESUMED has the value MOVE_TO_FOREGROUND had before API 29.
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED && event.timeStamp >= observedAtMs) {
                packageName = event.packageName
                observedAtMs = event.timeStamp
            }
        }
        return packageName?.let {
            ForegroundAppRegistry.snapshotOf(appContext, it, "foreground_fallback", observedAtMs)
        }
    }

    private companion object {
        const val WINDOW_MS = 60_000L
    }
}
