/*
 * Checks RoutePolicy decisions made from built-in domain lists, Telegram address ranges, learned
 * domains and remote IP and app rules. It also checks the three verdicts of IpRegionClassifier,
 * all against the Robolectric application context.
 */
package kz.galriza.voda.routing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoutePolicyTest {
    private val context = RuntimeEnvironment.getApplication()
    private val policy = RoutePolicy(context)

    @Test
    fun listsAndTelegramRangesDecideFirst() {
        assertEquals(RouteTarget.FINLAND, policy.decide("www.youtube.com").target)
        // Mixed case and a trailing dot still match the DIRECT list entry.
        assertEquals(RouteTarget.DIRECT, policy.decide("Music.Yandex.RU.").target)
        // A literal address inside a Telegram range goes to FINLAND.
        assertEquals(RouteTarget.FINLAND, policy.decide("149.154.167.50").target)
        assertTrue(policy.nativeDomainRules().none { it.domain.isEmpty() })
    }

    @Test
    fun learnedAndRemoteRulesAreReadBack() {
        val expiry = System.currentTimeMillis() + 3_600_000
        policy.learnFinland("example.org")
        assertEquals(RouteTarget.FINLAND, policy.decide("example.org").target)

        policy.replaceRemoteIpRules(1, listOf(
            RemoteIpRouteRule("198.51.0.0/16", RouteTarget.DIRECT, expiry),
            RemoteIpRouteRule("198.51.100.0/24", RouteTarget.FINLAND, expiry),
        ))
        assertEquals(RouteTarget.FINLAND, policy.decide("198.51.100.7").target)
        assertEquals(RouteTarget.DIRECT, policy.decide("198.51.7.1").target)

        // The entry that is not a valid package name is left out of nativeAppRules; the valid one
        // keeps its target.
        policy.replaceRemoteAppRules(1, listOf(
            RemoteAppRouteRule("not a package!", RouteTarget.FINLAND, expiry),
            RemoteAppRouteRule("com.example.app", RouteTarget.FINLAND, expiry),
        ))
        assertEquals(listOf(NativeAppRouteRule("com.example.app", RouteTarget.FINLAND)), policy.nativeAppRules())
    }

    @Test
    fun ipRegionSeparatesSpecialListedAndOtherAddresses() {
        val classifier = IpRegionClassifier(context)
        assertEquals(IpRegionConfidence.NOT_AN_IPV4_ADDRESS, classifier.classify("100.64.1.1"))
        assertEquals(IpRegionConfidence.RUSSIA_REGISTERED, classifier.classify("77.88.8.8"))
        assertEquals(IpRegionConfidence.OUTSIDE_RUSSIA, classifier.classify("8.8.8.8"))
    }
}
