/*
 * Every destination a route decision can select, DIRECT included.
 */
package kz.galriza.voda.routing

enum class RouteTarget {
    DIRECT,
    RUSSIA,
    FINLAND,
    GERMANY,
    KAZAKHSTAN,
    FINLAND2,
    CHAIN,
}
