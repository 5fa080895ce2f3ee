/*
 * Immutable VPN service state that VpnStateStore publishes and persists.
 */
package kz.galriza.voda.service

data class VpnSnapshot(
    val running: Boolean = false,
    val starting: Boolean = false,
    val error: String? = null,
    val chainStatus: String = CHAIN_INACTIVE,
    val chainReason: String? = null,
)
