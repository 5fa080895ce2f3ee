package kz.galriza.voda.testing

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * Test-side TUN device: Robolectric has none (Builder.addAddress/addRoute fail, establish() gives
 * null, protect(DatagramSocket) throws). Use both shadows:
 * `@Config(shadows = [ShadowTunVpnService::class, ShadowTunVpnService.ShadowBuilder::class])`.
 * establish() returns the read end of a pipe and keeps the builder's settings in [lastSettings];
 * protect answers true; setUnderlyingNetworks is kept in [underlyingNetworks].
 */
@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Volatile var underlyingNetworks: List<Network>? = null

    @Implementation protected fun protect(socket: Int): Boolean = true

    @Implementation protected fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    protected fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        underlyingNetworks = networks?.toList()
        return true
    }

    @Implements(VpnService.Builder::class)
    class ShadowBuilder {
        @RealObject private lateinit var builder: VpnService.Builder
        private val settings = mutableListOf<String>()

        private fun add(setting: String): VpnService.Builder = builder.also { settings += setting }

        @Implementation protected fun setSession(session: String) = add("session=$session")

        @Implementation protected fun setMtu(mtu: Int) = add("mtu=$mtu")

        @Implementation protected fun addAddress(address: String, prefix: Int) = add("address=$address/$prefix")

        @Implementation protected fun addRoute(address: String, prefix: Int) = add("route=$address/$prefix")

        @Implementation protected fun addDnsServer(address: String) = add("dns=$address")

        @Implementation protected fun addDisallowedApplication(name: String) = add("disallowed=$name")

        @Implementation
        protected fun establish(): ParcelFileDescriptor {
            lastSettings = settings.toList()
            val (read, write) = ParcelFileDescriptor.createPipe()
            write.close()
            return read
        }
    }

    companion object {
        /** The settings of the last established interface, e.g. "address=10.0.0.1/32". */
        @Volatile var lastSettings: List<String> = emptyList()
    }
}
