package kz.galriza.voda.routing

/** Выбранный маршрут, отказы попыток и пропущенные цели. */
data class RouteSelectionEvidence(
    val selected: RouteTarget,
    val failures: List<RouteAttemptFailure>,
    val skipped: List<RouteTarget>,
)
