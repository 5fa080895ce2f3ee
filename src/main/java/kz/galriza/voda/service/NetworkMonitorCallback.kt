/*
 * Feeds Android connectivity events into VodaVpnService.refreshPhysicalNetwork, first updating the
 * caller-supplied concurrent set of lost networks so each refresh sees the latest losses.
 */
package kz.galriza.voda.service

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.ConcurrentHashMap

// Tracks lost networks and re-evaluates the physical network on every change.
class NetworkMonitorCallback(
    private val lost: ConcurrentHashMap.KeySetView<Network, Boolean>,
    private val connectivity: ConnectivityManager,
    private val service: VodaVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Removed before the refresh so a network that comes back stops being counted as lost.
        lost.remove(network)
        VodaVpnService.refreshPhysicalNetwork(connectivity, service, lost)
    }

    override fun onLost(network: Network) {
        // Added before the refresh so the refresh already sees this network as lost.
        lost.add(network)
        VodaVpnService.refreshPhysicalNetwork(connectivity, service, lost)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        VodaVpnService.refreshPhysicalNetwork(connectivity, service, lost)
    }

    override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
        VodaVpnService.refreshPhysicalNetwork(connectivity, service, lost)
    }
}
