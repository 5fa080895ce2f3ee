/*
 * Names four health states: available, degraded, blocked and probing.
 */
package kz.galriza.voda.routing

enum class TransportHealth { AVAILABLE, DEGRADED, BLOCKED, PROBING }
