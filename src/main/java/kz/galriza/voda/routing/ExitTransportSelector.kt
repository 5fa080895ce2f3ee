/*
 * Contract for listing a route's candidate endpoints and receiving success or failure reports
 * about them.
 */
package kz.galriza.voda.routing

interface ExitTransportSelector {
    fun candidates(route: RouteTarget): List<TransportEndpoint>
    fun reportSuccess(endpoint: TransportEndpoint)
    fun reportFailure(endpoint: TransportEndpoint)
}
