/*
 * Runs the app through AppDriver against a ControlPlaneStubServer and checks rule syncing. Served
 * domain rules steer the router, while older revisions and expired rules have no effect. DNS
 * queries the router handled are posted by the next sync. Each wait reads voda-diagnostics.log:
 * syncs counts successful control-sync entries, and routeThroughRouter takes the last
 * router-decision for a host. connect must run first, since it imports a profile pointing at the
 * server and waits for the first sync. tearDown closes driver, server and echo in that order.
 */
package kz.galriza.voda.service

import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import kz.galriza.voda.testing.AppDriver
import kz.galriza.voda.testing.LoopbackEcho
import kz.galriza.voda.testing.ShadowTunVpnService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.ControlPlaneStubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunVpnService::class, ShadowTunVpnService.ShadowBuilder::class])
class ControlPlaneServiceTest {
    private val echo = LoopbackEcho().asUpstream()
    /**
     * The token the server expects; connect writes the same value into the profile.
     */
    private val server = ControlPlaneStubServer("secret")
    private val driver = AppDriver()
    /**
     * Fixed when the test instance is built, one hour ahead.
     */
    private val inAnHour = System.currentTimeMillis() + 3_600_000

    @After
    fun tearDown() {
        driver.close()
        server.close()
        echo.close()
    }

    /**
     * Reads the whole log afresh on each call, so every poll sees the latest entries.
     */
    private fun log() = File(driver.activity.filesDir, "voda-diagnostics.log").readText()

    /**
     * Counts every successful sync in the log, so callers compare against a count taken
     * beforehand.
     */
    private fun syncs() = Regex("event=control-sync outcome=ok").findAll(log()).count()

    /** Imports a profile whose control URL is the stand-in and connects; the start syncs once. */
    private fun connect(chain: Boolean = false) {
        val awg = "[Interface]\nPrivateKey = made-up\n"
        val profile = JSONObject().put("version", 6).put("client", "sync-test")
            .put("awg", JSONObject().put("russia", awg).put("finland", awg).apply { if (chain) put("chain", awg) })
            .put("control", JSONObject().put("url", server.url).put("token", "secret"))
        assertEquals("""{"ok":true}""", driver.call("importProfile", profile.toString()))
        if (chain) driver.call("setRoutingMode", "chain")
        driver.call("connect")
        // Waits for both connected and exactly one sync, so any later resync starts counting from
        // one.
        driver.runUntil { driver.state().getString("state") == "connected" && syncs() == 1 }
    }

    /** Serves FINLAND rules for the domains, presses "Обновить правила" and waits for the sync. */
    private fun resync(revision: Int, vararg domains: Pair<String, Long>) {
        // Set before resyncRules, so the sync it triggers serves this revision and these rules.
        server.rulesJson = JSONObject().put("revision", revision)
            .put("domains", JSONArray(domains.map { (domain, expiresAtMs) -> JSONObject().put("domain", domain).put("target", "FINLAND").put("expires_at_ms", expiresAtMs) }))
            .toString()
        val before = syncs()
        driver.call("resyncRules")
        // Waits for the count to rise, not to reach a given value.
        driver.runUntil { syncs() > before }
    }

    /** A SOCKS5 CONNECT to host:443 through the router; the route the router chose for it. */
    private fun routeThroughRouter(host: String): String {
        Socket("127.0.0.1", 25350).use { socket ->
            socket.soTimeout = 10_000
            // One write carries the greeting offering no authentication, the CONNECT to host:443
            // as a domain, and ping. Reading six bytes waits for the router's answer before the
            // log is read.
            socket.getOutputStream().write(
                byteArrayOf(5, 1, 0, 5, 1, 0, 3, host.length.toByte()) + host.toByteArray() + byteArrayOf(1, 0xbb.toByte()) + "ping".toByteArray(),
            )
            DataInputStream(socket.getInputStream()).readFully(ByteArray(6))
        }
        // Takes the last decision logged for that host, so an earlier route of the same host in
        // this test does not count. The host is escaped because it contains dots.
        return Regex("event=router-decision host=${Regex.escape(host)} route=(\\w+)").findAll(log()).last().groupValues[1]
    }

    @Test
    fun resyncRulesRoutesAServedFinlandDomainThroughFinland() {
        connect()
        resync(2, "blocked.example" to inAnHour)

        // cdn.blocked.example matches the served blocked.example rule as a subdomain.
        assertEquals("FINLAND", routeThroughRouter("cdn.blocked.example"))
    }

    @Test
    fun olderRevisionIsIgnoredAndExpiredRuleIsNotApplied() {
        connect()
        resync(5, "kept.example" to inAnHour)
        resync(4, "older.example" to inAnHour)
        assertEquals("FINLAND", routeThroughRouter("kept.example"))
        // Revision 4 arrives after 5 and is ignored, so older.example keeps the RUSSIA route while
        // kept.example stays on FINLAND.
        assertEquals("RUSSIA", routeThroughRouter("older.example"))

        resync(6, "expired.example" to System.currentTimeMillis() - 1)
        // A rule already expired when served is not applied, even under a newer revision.
        assertEquals("RUSSIA", routeThroughRouter("expired.example"))
    }

    @Test
    fun dnsQueryThroughUdpAssociateIsPostedByTheNextSync() {
        // CHAIN mode sends DNS through the chain exit, whose stand-in relays it to the echo server.
        connect(chain = true)
        Socket("127.0.0.1", 25350).use { control ->
            control.soTimeout = 10_000
            control.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            val reply = ByteArray(12).also(DataInputStream(control.getInputStream())::readFully)
            val relayPort = ((reply[10].toInt() and 0xff) shl 8) or (reply[11].toInt() and 0xff)
            val name = "dns-event.example".split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
            // A DNS query with one question for dns-event.example, type 1 and class 1.
            val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + name + byteArrayOf(0, 0, 1, 0, 1)
            // SOCKS5 UDP header with an IPv4 destination on port 53, ahead of the query.
            val packet = byteArrayOf(0, 0, 0, 1, 192.toByte(), 0, 2, 53, 0, 53) + query
            DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { udp ->
                udp.soTimeout = 10_000
                udp.send(DatagramPacket(packet, packet.size, InetSocketAddress("127.0.0.1", relayPort)))
                // Waiting for the reply ensures the router has handled the query before the sync
                // runs.
                udp.receive(DatagramPacket(ByteArray(512), 512))
            }
        }

        // A revision with no rules; only the sync matters, because its event post carries the DNS
        // record.
        resync(1)
        // The last post's dns array holds this query first, with its domain and qtype A.
        val dns = JSONObject(server.events.last()).getJSONArray("dns").getJSONObject(0)
        assertEquals("dns-event.example", dns.getString("domain"))
        assertEquals("A", dns.getString("qtype"))
    }
}
