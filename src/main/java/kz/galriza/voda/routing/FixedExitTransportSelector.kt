/*
 * Maps RUSSIA and FINLAND each to one AWG2 endpoint on a local proxy port given at construction.
 * It ignores success and failure reports, so the candidates never change.
 */
package kz.galriza.voda.routing

class FixedExitTransportSelector(
    russiaProxyPort: Int,
    finlandProxyPort: Int,
) : ExitTransportSelector {

    private val endpoints = mapOf(
        RouteTarget.RUSSIA to TransportEndpoint(
            route = RouteTarget.RUSSIA,
            transport = ExitTransport.AWG2,
            localPort = russiaProxyPort,
        ),
        RouteTarget.FINLAND to TransportEndpoint(
            route = RouteTarget.FINLAND,
            transport = ExitTransport.AWG2,
            localPort = finlandProxyPort,
        ),
    )

    /**
     * Returns one endpoint for a mapped route and an empty list for any route not in the map.
     */
    override fun candidates(route: RouteTarget): List<TransportEndpoint> =
        listOfNotNull(endpoints[route])

    override fun reportSuccess(endpoint: TransportEndpoint) = Unit

    override fun reportFailure(endpoint: TransportEndpoint) = Unit
}
