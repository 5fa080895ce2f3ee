/*
 * Pairs a domain name with a RouteTarget.
 */
package kz.galriza.voda.routing

data class NativeDomainRouteRule(val domain: String, val target: RouteTarget)
