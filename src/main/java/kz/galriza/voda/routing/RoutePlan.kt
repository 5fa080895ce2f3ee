package kz.galriza.voda.routing

/** Кандидаты маршрута и пропущенные цели. */
data class RoutePlan(val candidates: List<RouteTarget>, val skipped: List<RouteTarget>)
