/*
 * Pairs an outcome string and the target used with a nullable target named learn.
 */
package kz.galriza.voda.routing

data class RouteLearningSignal(
    val outcome: String,
    val target: RouteTarget,
    val learn: RouteTarget?
)
