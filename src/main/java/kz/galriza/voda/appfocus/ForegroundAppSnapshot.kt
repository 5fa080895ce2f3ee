package kz.galriza.voda.appfocus

/**
 * confidence is the attribution confidence RoutePolicy accepts: foreground_exact from the
 * accessibility service, foreground_fallback from Usage Stats.
 */
data class ForegroundAppSnapshot(
    val uid: Int,
    val packageName: String,
    val label: String,
    val confidence: String,
    val observedAtMs: Long
)
