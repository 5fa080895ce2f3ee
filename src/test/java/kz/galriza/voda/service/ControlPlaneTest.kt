/*
 * Checks ControlPlaneClient against a local stub control server. Rules the stub serves are loaded
 * into a RoutePolicy, and the traffic journal's queued events are posted back to the stub on the
 * next successful sync. Each test sets the stub's rulesJson and then calls syncRules, so the order
 * is always: set the body, sync, then read the policy or the stub's recorded events.
 */
package kz.galriza.voda.service

import kz.galriza.voda.core.EnrollmentCodec
import kz.galriza.voda.routing.AppIdentity
import kz.galriza.voda.routing.RoutePolicy
import kz.galriza.voda.routing.RouteTarget
import kz.galriza.voda.routing.TrafficJournal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.ControlPlaneStubServer

@RunWith(RobolectricTestRunner::class)
class ControlPlaneTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ControlPlaneStubServer("secret")
    /**
     * The client and the stub share the key "secret", and the client name "sync-test" is the value
     * the posted journal body is expected to carry.
     */
    private val client = ControlPlaneClient(context, EnrollmentCodec.ControlEndpoint(server.url, "secret"), "sync-test")
    private val policy = RoutePolicy(context)
    /**
     * An expiry 3,600,000 ms (one hour) ahead keeps every served rule live for the whole test.
     */
    private val inAnHour = System.currentTimeMillis() + 3_600_000

    @After
    fun tearDown() = server.close()

    /**
     * Builds a rules body with an empty domain list and the given app and prefix entries, then
     * syncs. With the defaults it serves an empty rule set at the given revision.
     */
    private fun serve(revision: Int, apps: String = "", ips: String = "") {
        server.rulesJson = """{"revision":$revision,"domains":[],"apps":[$apps],"ips":[$ips]}"""
        client.syncRules(policy)
    }

    @Test
    fun servedAppAndPrefixRulesRouteThroughFinland() {
        serve(
            3,
            apps = """{"package":"org.example.chat","target":"FINLAND","expires_at_ms":$inAnHour}""",
            ips = """{"prefix":"198.51.100.0/24","target":"FINLAND","expires_at_ms":$inAnHour}""",
        )

        assertEquals(RouteTarget.FINLAND, policy.decide("198.51.100.7").target)
        // The identity is built with RUSSIA as its route, so the expected FINLAND has to come from
        // the served package rule.
        val app = AppIdentity(10_123, "org.example.chat", "Chat", "chat", "Chat", RouteTarget.RUSSIA, "foreground_exact")
        assertEquals(RouteTarget.FINLAND, policy.appRoute(app))
    }

    @Test
    fun journalEventsArePostedOnceKeptWhileSyncFailsAndBounded() {
        val journal = TrafficJournal(context, "sync-test", client)
        // One traffic event and then 300 DNS records are queued before any sync has run.
        journal.record("chat.example", RouteTarget.FINLAND, "ok", 40, port = 443)
        (1..300).forEach { journal.recordDns("host$it.example", "A", "NOERROR", 12, 1, "198.51.100.1") }

        // An unparsable rules body makes the sync fail. Nothing may be posted then, and the queued
        // records must stay for the next sync.
        server.rulesJson = "not json"
        client.syncRules(policy)
        assertTrue(server.events.isEmpty())

        // The first good sync posts a single body with the one traffic event and only the newest
        // 256 DNS records. Of host1 to host300, the first 44 are dropped and the last entry is
        // host300.
        serve(1)
        val posted = JSONObject(server.events.single())
        assertEquals("sync-test", posted.getString("client"))
        assertEquals("FINLAND", posted.getJSONArray("events").getJSONObject(0).getString("target"))
        val dns = posted.getJSONArray("dns")
        assertEquals(256, dns.length())
        assertEquals("host300.example", dns.getJSONObject(255).getString("domain"))

        // A second sync posts again, but with an empty DNS list, so records already sent are not
        // sent twice.
        serve(1)
        assertEquals(0, JSONObject(server.events[1]).getJSONArray("dns").length())
    }
}
