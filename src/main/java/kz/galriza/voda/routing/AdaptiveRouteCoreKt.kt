@file:JvmName("AdaptiveRouteCoreKt")

package kz.galriza.voda.routing

/**
 * The "browser" service tries FINLAND first; any other id, including null, starts with DIRECT.
 */
fun unknownRouteTargets(serviceId: String? = null): List<RouteTarget> =
    if (serviceId == "browser") listOf(RouteTarget.FINLAND, RouteTarget.DIRECT, RouteTarget.RUSSIA)
    else listOf(RouteTarget.DIRECT, RouteTarget.RUSSIA, RouteTarget.FINLAND)
