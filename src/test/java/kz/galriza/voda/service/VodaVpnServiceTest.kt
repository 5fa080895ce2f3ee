/*
 * Drives the whole app through AppDriver. A profile is imported over the page bridge, connect
 * starts the VPN service, and each test then checks the session's listeners, the tun settings, the
 * diagnostics log and traffic sent through the local router. A LoopbackEcho set as upstream
 * answers every exit's traffic, so a routed connection gets back what it sends. Services start
 * asynchronously from intents, so tests wait with runUntil on the bridge state or on log text.
 * tearDown closes the driver before the echo.
 */
package kz.galriza.voda.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kz.galriza.voda.core.ProfileVault
import kz.galriza.voda.testing.AppDriver
import kz.galriza.voda.testing.LoopbackEcho
import kz.galriza.voda.testing.ShadowTunVpnService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunVpnService::class, ShadowTunVpnService.ShadowBuilder::class])
class VodaVpnServiceTest {
    /**
     * The echo is set as upstream when the test class is built, before any test starts a session.
     */
    private val echo = LoopbackEcho().asUpstream()
    private val driver = AppDriver()

    @After
    fun tearDown() {
        driver.close()
        echo.close()
    }

    /**
     * Builds a version-6 profile with RUSSIA and FINLAND AWG configs and a RUSSIA REALITY config.
     * Passing chain adds the third AWG config that chain mode needs.
     */
    private fun profile(chain: Boolean = false): String {
        val awg = "[Interface]\nPrivateKey = made-up\n\n[Peer]\nPublicKey = made-up\n"
        val reality = JSONObject("""{"host":"reality.invalid","port":443,"uuid":"00000000-0000-0000-0000-000000000001",
            "flow":"xtls-rprx-vision","server_name":"reality.invalid","fingerprint":"chrome","public_key":"made-up","short_id":"01"}""")
        return JSONObject().put("version", 6).put("client", "service-test")
            .put("awg", JSONObject().put("russia", awg).put("finland", awg).apply { if (chain) put("chain", awg) })
            .put("reality", JSONObject().put("russia", reality))
            .toString()
    }

    /**
     * The state field of the JSON that the bridge's getState returns.
     */
    private fun state() = driver.state().getString("state")

    /**
     * A null payload connects with whatever profile was imported earlier.
     */
    private fun connect(payload: String? = profile()) {
        if (payload != null) assertEquals("""{"ok":true}""", driver.call("importProfile", payload))
        driver.call("connect")
        driver.runUntil { state() == "connected" }
    }

    /**
     * The log is read fresh on each call, so repeated checks see lines appended since the last
     * read.
     */
    private fun log() = File(driver.activity.filesDir, "voda-diagnostics.log").readText()

    /** A SOCKS5 CONNECT through the router with its credentials: the echoed text, or null when it fails. */
    private fun throughRouter(host: String, port: Int): String? = Socket("127.0.0.1", 25350).use { socket ->
        socket.soTimeout = 10_000
        val input = DataInputStream(socket.getInputStream())
        val name = host.toByteArray()
        // One write sends three messages. First, a greeting that offers only method 2 (username
        // and password). Second, the credentials "voda" and "local-router-v1", each preceded by
        // its length, 4 and 15. Third, a CONNECT with a domain-name address (type 3) and the port
        // in big-endian order.
        socket.getOutputStream().write(byteArrayOf(5, 1, 2, 1, 4) + "voda".toByteArray() + byteArrayOf(15) +
            "local-router-v1".toByteArray() + byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name +
            byteArrayOf((port shr 8).toByte(), port.toByte()))
        // The single int is two 2-byte replies read at once: method 2 chosen, then authentication
        // status 0.
        check(input.readInt() == 0x05020100) { "authentication refused" }
        val reply = runCatching { ByteArray(4).also(input::readFully) }.getOrNull()
        // Reply byte 1 is the status, and any value other than 0 means the router refused the
        // CONNECT.
        if (reply == null || reply[1].toInt() != 0) return null
        // Skips the rest of the reply. For address type 4 (IPv6) that is 16 address bytes plus 2
        // port bytes; otherwise it is 6 bytes, which fits an IPv4 address and its port.
        input.skipBytes(if (reply[3].toInt() == 4) 18 else 6)
        // A router that can't reach the exit after the reply ends the connection instead.
        socket.getOutputStream().write("ping".toByteArray())
        // Returns the 4 echoed bytes as text, or null when the connection ends before they arrive.
        runCatching { String(ByteArray(4).also(input::readFully)) }.getOrNull()
    }

    @Test
    fun connectStartsExitsRouterAndCoreAndRoutesFinlandListViaItsExit() {
        connect()
        // The router port and the first three exit ports must all accept connections.
        assertTrue(listOf(25350, 25441, 25442, 25443).all(AppDriver::answers))
        // The tun interface gets a single host address and a default route that covers all IPv4
        // traffic.
        assertTrue(ShadowTunVpnService.lastSettings.containsAll(listOf("address=10.0.0.1/32", "route=0.0.0.0/0")))
        assertTrue(log().contains("event=core-ready"))

        // This host is on the FINLAND list, so it goes out through the FINLAND AWG exit and
        // reaches the echo upstream.
        assertEquals("ping", throughRouter("www.youtube.com", 443))
        assertTrue(log().contains("event=transport-connect-ok route=FINLAND transport=AWG2"))
        // A loopback address is routed DIRECT straight to the echo port, and the log shows the
        // address redacted.
        assertEquals("ping", throughRouter("127.0.0.1", echo.port))
        assertTrue(log().contains("event=router-decision host=<ip> route=DIRECT"))
    }

    @Test
    fun disconnectClosesRouterExitsAndCore() {
        connect()
        driver.call("disconnect")
        // Waits for the disconnected state and also for every session port to stop answering.
        driver.runUntil { state() == "disconnected" && AppDriver.SESSION_PORTS.none(AppDriver::answers) }
        assertTrue(log().contains("event=core-stopped"))
        // A disconnect also clears auto-start.
        assertFalse(VpnStateStore.isAutoStart(driver.activity))
    }

    @Test
    fun retryRestartsWhileRunningAndConnectsAgainWhileStopped() {
        connect()
        // Retry while connected restarts the session. The RESTART action is logged, and
        // vpn-running appears a second time.
        driver.call("retry")
        driver.runUntil { log().contains("action=kz.galriza.voda.RESTART") && state() == "connected" }
        assertEquals(2, Regex("event=vpn-running").findAll(log()).count())

        driver.call("disconnect")
        driver.runUntil { state() == "disconnected" }
        // Retry while disconnected starts anew, which logs the second START action.
        driver.call("retry")
        driver.runUntil { state() == "connected" }
        assertEquals(2, Regex("action=kz.galriza.voda.START").findAll(log()).count())
        assertEquals("ping", throughRouter("www.youtube.com", 443))
    }

    @Test
    fun routingModeRefusesChainWithoutItsLegAndUnknownModes() {
        // The imported profile has no chain AWG config. Chain mode is therefore refused with its
        // error message, an unknown mode is refused as well, and the mode stays automatic.
        assertEquals("""{"ok":true}""", driver.call("importProfile", profile()))
        assertEquals(
            """{"ok":false,"error":"Для этого режима отсканируйте обновлённый QR-код"}""",
            driver.call("setRoutingMode", "chain"),
        )
        assertEquals(false, JSONObject(driver.call("setRoutingMode", "mars")!!).getBoolean("ok"))
        assertEquals("automatic", driver.state().getString("routingMode"))
    }

    @Test
    fun chainModeRestartsIntoAvailableChainAndThreeFailuresCoolTheExitDown() {
        // The profile carries the chain leg, but the chain status stays inactive until chain mode
        // is selected.
        connect(profile(chain = true))
        assertEquals("inactive", driver.state().getString("chainStatus"))
        // Setting the mode restarts the session, and afterwards the chain is reported available.
        assertEquals("""{"ok":true,"routingMode":"chain"}""", driver.call("setRoutingMode", "chain"))
        driver.runUntil { state() == "connected" && driver.state().getString("chainStatus") == "available" }
        assertEquals("ping", throughRouter("example.com", 443))

        // The chain exit's upstream goes away: three failures block it, and while it cools down a
        // CHAIN connection fails closed even though the upstream is back.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Points the upstream at a port with no listener, so each chain connection fails.
        System.setProperty(LoopbackEcho.UPSTREAM_PROPERTY, "127.0.0.1:$closedPort")
        repeat(3) { assertNull(throughRouter("example.com", 443)) }
        // The echo is the upstream again, yet the next attempt still returns null because the exit
        // is still blocked.
        echo.asUpstream()
        assertNull(throughRouter("example.com", 443))
        assertTrue(log().contains("event=chain-fail-closed reason=no-healthy-transport"))
    }

    @Test
    fun chainWithoutAnAnsweringListenerIsUnavailableAndFailsClosed() {
        // Holds the chain exit's port, so its listener can't open and nothing there answers SOCKS.
        ServerSocket(AwgTransportService.CHAIN_PORT).use {
            assertEquals("""{"ok":true}""", driver.call("importProfile", profile(chain = true)))
            driver.call("setRoutingMode", "chain")
            connect(payload = null)
            val state = driver.state()
            // With its listener unable to open, the chain reports unavailable with a fail-closed
            // reason and routes nothing.
            assertEquals("unavailable", state.getString("chainStatus"))
            assertEquals("ru-to-fi-unreachable-fail-closed", state.getString("chainReason"))
            assertNull(throughRouter("example.com", 443))
        }
    }

    @Test
    fun stopCancelsAStartBetweenStepsAndAProfileWithoutExitStopsWithItsMessage() {
        assertEquals("""{"ok":true}""", driver.call("importProfile", profile()))
        driver.call("connect")
        // Only the VPN service runs: the start then waits for exit listeners that never come up.
        driver.runUntil(only = { it == VodaVpnService::class.java }) { log().contains("event=profile-loaded") }
        // A disconnect during this stalled start cancels it. vpn-start-cancelled is logged and the
        // router never reaches listening.
        driver.call("disconnect")
        driver.runUntil {
            state() == "disconnected" && log().contains("event=vpn-start-cancelled") &&
                AppDriver.SESSION_PORTS.none(AppDriver::answers)
        }
        assertFalse(log().contains("event=router-listening"))

        val vault = ProfileVault(driver.activity)
        // Replaces the saved payload with one whose only AWG config is a bare FINLAND [Interface]
        // header. The start then ends in the error state with the message checked below.
        vault.save(vault.load()!!.copy(payload = """{"version":6,"awg":{"finland":"[Interface]"}}"""))
        driver.call("connect")
        driver.runUntil { state() == "error" }
        assertEquals("В приглашении нет ни одного выхода AmneziaWG", driver.state().getString("error"))
    }

    @Test
    fun networkChangesPickTheUnderlyingPhysicalNetwork() {
        connect()
        val service = driver.service(VodaVpnService::class.java)!!
        val connectivity = service.getSystemService(ConnectivityManager::class.java)
        // Registers a connected network with the Internet capability. For vpn the NOT_VPN
        // capability is removed, and for validated VALIDATED is added.
        fun network(id: Int, vpn: Boolean, validated: Boolean): Network = ShadowNetwork.newInstance(id).also {
            shadowOf(connectivity).addNetwork(it, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED))
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (vpn) shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(it, caps)
        }
        // Starts from no networks, then adds a VPN network, an unvalidated mobile network and a
        // validated wifi network.
        shadowOf(connectivity).clearAllNetworks()
        network(7, vpn = true, validated = true)
        val mobile = network(8, vpn = false, validated = false)
        val wifi = network(9, vpn = false, validated = true)
        // The service's own NetworkMonitorCallback, of which exactly one is registered.
        val callback = shadowOf(connectivity).networkCallbacks.filterIsInstance<NetworkMonitorCallback>().single()
        val underlying = { Shadow.extract<ShadowTunVpnService>(service).underlyingNetworks }

        // Expected sequence: wifi becomes available and is the underlying network. When wifi is
        // lost, mobile takes over even though it is unvalidated. When mobile is lost, the result
        // is null, because the VPN network is never chosen. When wifi returns, it is the
        // underlying network again.
        callback.onAvailable(wifi)
        assertEquals(listOf(wifi), underlying())
        callback.onLost(wifi)
        assertEquals(listOf(mobile), underlying())
        callback.onLost(mobile)
        assertNull(underlying())
        callback.onAvailable(wifi)
        assertEquals(listOf(wifi), underlying())
        assertTrue(log().contains("event=physical-network"))
    }
}
