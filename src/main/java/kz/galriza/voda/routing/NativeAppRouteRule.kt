/*
 * Pairs an app package name with a RouteTarget.
 */
package kz.galriza.voda.routing

data class NativeAppRouteRule(val packageName: String, val target: RouteTarget)
