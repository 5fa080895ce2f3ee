/*
 * Tests VodaTunCore under the shadowed VPN service. start reports a working core and stop ends it.
 * A second start while running throws IllegalStateException and leaves the first start running,
 * and a stopped core can start again.
 */
package kz.galriza.voda.service

import android.net.VpnService
import kz.galriza.voda.testing.ShadowTunVpnService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunVpnService::class, ShadowTunVpnService.ShadowBuilder::class])
class VodaTunCoreTest {
    private val service = Robolectric.buildService(VpnService::class.java).create().get()

    @Test
    fun startReportsAWorkingCoreAndStopEndsIt() {
        val core = VodaTunCore(service)

        assertTrue(core.start().working)
        assertTrue(core.isRunning)
        core.stop()
        assertFalse(core.isRunning)
    }

    @Test
    fun aSecondStartFailsUntilStopAndTheStoppedCoreStartsAgain() {
        val core = VodaTunCore(service)
        core.start()
        // The finally block stops the core even when an assertion fails, so no running core
        // outlives the test.
        try {
            assertThrows(IllegalStateException::class.java) { core.start() }
            // The rejected second start must not have disturbed the core that is already running.
            assertTrue(core.isRunning)
            core.stop()
            // After stop, the same instance starts again and reports a working core.
            assertTrue(core.start().working)
        } finally {
            core.stop()
        }
    }
}
