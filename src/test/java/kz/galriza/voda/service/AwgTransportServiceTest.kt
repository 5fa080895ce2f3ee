/*
 * Checks AwgTransportService under Robolectric. start and stop only send intents, which the tests
 * deliver by hand to a ServiceController. The service's loopback listeners are then probed with
 * real sockets. The top-level listening and eventually helpers poll for up to about 5 s, because a
 * port may open or close only after startCommand has returned.
 */
package kz.galriza.voda.service

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kz.galriza.voda.testing.LoopbackEcho
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AwgTransportServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Delivers the intent that the last AwgTransportService.start or stop call sent. */
    private fun startSent(): ServiceController<AwgTransportService> =
        Robolectric.buildService(AwgTransportService::class.java, shadowOf(context).nextStartedService)
            .create()
            .startCommand(0, 1)

    private fun stopAndAwait(service: ServiceController<AwgTransportService>, port: Int) {
        AwgTransportService.stop(context)
        // The stop intent goes to the same controller with start id 2, so the running instance
        // handles it. The port is then polled until it refuses connections.
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        assertTrue("port $port still open", eventually { !listening(port) })
    }

    @Test
    fun startOpensRussiaListenerThatRelaysAndStopClosesIt() = LoopbackEcho().asUpstream().use {
        AwgTransportService.start(context, russiaConfig = AWG_CONFIG)
        val service = startSent()
        try {
            // Each SocksConnectProbe attempt on the Russia port waits up to 1 000 ms; eventually
            // retries it until it succeeds or time runs out.
            assertTrue(eventually { SocksConnectProbe.check(AwgTransportService.RUSSIA_PORT, 1_000).success })
        } finally {
            stopAndAwait(service, AwgTransportService.RUSSIA_PORT)
        }
    }

    @Test
    fun finlandAndChainAloneAreRejectedBeforeAnyWork() {
        // Finland and chain configs with no Russia config make the service stop itself during the
        // start command.
        AwgTransportService.start(context, finlandConfig = AWG_CONFIG, chainConfig = AWG_CONFIG)

        assertTrue(shadowOf(startSent().get()).isStoppedBySelf)
    }

    @Test
    fun aListenerThatCannotBindLeavesTheOthersStarting() {
        ServerSocket(AwgTransportService.RUSSIA_PORT, 50, InetAddress.getByName("127.0.0.1")).use {
            AwgTransportService.start(context, russiaConfig = AWG_CONFIG, germanyConfig = AWG_CONFIG)
            val service = startSent()
            try {
                assertTrue(eventually { listening(AwgTransportService.GERMANY_PORT) })
            } finally {
                stopAndAwait(service, AwgTransportService.GERMANY_PORT)
            }
        }
    }

    @Test
    fun socksListenerReplacesTheConfigsOwnProxySectionAndWhatFollows() {
        val config = "[Interface]\nPrivateKey = k\n\n  [SOCKS5] \nBindAddress = 0.0.0.0:1080\n[Peer]\nEndpoint = e:1\n"

        assertEquals(
            "[Interface]\nPrivateKey = k\n\n[Socks5]\nBindAddress = 127.0.0.1:25441\n",
            AwgTransportService.withSocksListener(config, 25441),
        )
    }

    private companion object {
        const val AWG_CONFIG = "[Interface]\nPrivateKey = k\nAddress = 10.8.0.2/32\n\n[Peer]\nEndpoint = 127.0.0.1:51820\n"
    }
}

/**
 * Connects with a 200 ms timeout; any failure counts as not listening.
 */
private fun listening(port: Int): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess

/** Polls [condition] for up to about 5 s. */
private fun eventually(condition: () -> Boolean): Boolean {
    // Checks once more after the deadline, so a condition that turns true during the last sleep
    // still passes.
    val deadline = System.nanoTime() + 5_000_000_000L
    while (System.nanoTime() < deadline) {
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}
