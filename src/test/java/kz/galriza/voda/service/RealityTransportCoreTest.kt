/*
 * Tests RealityTransportCore's lifecycle on the fixed loopback RUSSIA_PORT. start opens a listener
 * there and close shuts it. A port that is already taken makes start fail with IOException after
 * its retries. A cancellation raised by the start callback after the listener has opened is
 * rethrown as-is, with the listener closed. The file-level listening helper probes the port with a
 * 200 ms connect.
 */
package kz.galriza.voda.service

import android.net.VpnService
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import kz.galriza.voda.core.EnrollmentCodec
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealityTransportCoreTest {
    private val service = Robolectric.buildService(VpnService::class.java).create().get()
    private val russia = EnrollmentCodec.RealityConfig(
        "127.0.0.1", 443, "0b5e9a3c-4d2f-4e61-9a7b-3c8d2e1f0a94", "xtls-rprx-vision",
        "example.org", "chrome", "public-key", "ab12",
    )

    @Test
    fun startOpensTheRussiaListenerAndCloseShutsIt() {
        val core = RealityTransportCore(service, russia)
        // use calls close when the block ends, so the checks after it see a stopped core.
        core.use {
            it.start()
            assertTrue(it.isRunning())
        }

        assertFalse(core.isRunning())
        assertFalse(listening(RealityTransportCore.RUSSIA_PORT))
    }

    @Test
    fun aListenerThatNeverOpensFailsTheStartAfterItsRetries() {
        // Binding RUSSIA_PORT on loopback first keeps the core's own listener from binding there.
        ServerSocket(RealityTransportCore.RUSSIA_PORT, 50, InetAddress.getByName("127.0.0.1")).use {
            val core = RealityTransportCore(service, russia)

            assertThrows(IOException::class.java) { core.start() }
            // A failed start leaves the core marked as not started.
            assertFalse(core.isStarted())
        }
    }

    @Test
    fun cancellationAfterTheListenerOpenedEscapesAndClosesIt() {
        val cancelled = CancellationException("newer command")
        var checks = 0
        val core = RealityTransportCore(service, russia)

        // The fourth check is the one right after startOrReloadService opened the listener.
        val thrown = assertThrows(CancellationException::class.java) {
            // The callback runs between start steps, and counting its calls lets it throw at a
            // chosen step.
            core.start { if (++checks >= 4) throw cancelled }
        }

        // assertSame proves the exact CancellationException escaped, not a wrapper around it.
        assertSame(cancelled, thrown)
        assertFalse(core.isStarted())
        assertFalse(listening(RealityTransportCore.RUSSIA_PORT))
    }
}

/**
 * True when a TCP connect to the loopback port succeeds within 200 ms; any failure counts as not
 * listening.
 */
private fun listening(port: Int): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess
