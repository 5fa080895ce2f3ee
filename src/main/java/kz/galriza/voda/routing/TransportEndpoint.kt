/*
 * Binds a route target and exit transport to a local port number.
 */
package kz.galriza.voda.routing

data class TransportEndpoint(val route: RouteTarget, val transport: ExitTransport, val localPort: Int)
