/*
 * Outcome of one probe; the defaults describe a failed probe with nothing captured.
 */
package kz.galriza.voda.routing

data class GeoProbeResponse(
    val statusCode: Int? = null,
    val redirectLocation: String = "",
    val title: String = "",
    val visibleTextPrefix: String = "",
    val succeeded: Boolean = false,
)
