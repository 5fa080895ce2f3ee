/*
 * Pushes diagnostics against a local control-plane stub and checks what arrives there. Each case
 * imports a profile whose control block sets the URL and token, presses the push button through
 * AppDriver, and reads the toast that ends the push. A delivered snapshot leaves a marker file
 * whose text equals the snapshot id, and a second push still reports success but sends nothing. A
 * wrong token, a closed port or a missing control block each end with the failure toast, nothing
 * reaches the stub, and no marker is written.
 */
package kz.galriza.voda

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kz.galriza.voda.testing.AppDriver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.ControlPlaneStubServer

@RunWith(RobolectricTestRunner::class)
class DiagnosticsRelayTest {
    /**
     * The stub is built with the token that the good profile carries; the case with any other
     * token must be refused.
     */
    private val server = ControlPlaneStubServer("secret")
    private val driver = AppDriver()
    private val marker = File(driver.activity.filesDir, "voda-diagnostics-uploaded.sha256")

    @After
    fun tearDown() = server.close()

    private fun importProfile(control: String) {
        // The control text is spliced in right after the awg object, so an empty string gives a
        // profile with no control endpoint.
        val payload = """{"version":6,"client":"relay-test","awg":{"russia":"[Interface]"}$control}"""
        assertEquals("""{"ok":true}""", driver.call("importProfile", payload))
    }

    /** Presses "Отправить диагностику" and returns the toast the push ends with. */
    private fun push(): String {
        // The toast count is read before pressing, so the wait ends on this push's toast and not
        // on one left from an earlier push.
        val shown = ShadowToast.shownToastCount()
        driver.call("pushDiagnostics")
        driver.runUntil { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun pushDeliversTheSnapshotOnceAndThenHasNothingToSend() {
        importProfile(""","control":{"url":"${server.url}","token":"secret"}""")

        assertEquals(SENT, push())
        val delivered = JSONObject(server.diagnostics.single())
        assertEquals(marker.readText().trim(), delivered.getString("id"))
        assertEquals("relay-test", delivered.getString("client"))
        assertTrue(delivered.getString("payload").startsWith("VODA DIAGNOSTICS"))

        // The second push shows the same success toast, but the stub's list still holds one
        // snapshot.
        assertEquals(SENT, push())
        assertEquals(1, server.diagnostics.size)
    }

    @Test
    fun wrongTokenUnreachableServerOrNoEndpointIsNotSentAndLeavesNoMarker() {
        // The port is bound and then closed at once, so connecting to it afterwards is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        listOf(
            ""","control":{"url":"${server.url}","token":"wrong"}""",
            ""","control":{"url":"http://127.0.0.1:$closedPort","token":"secret"}""",
            "",
        ).forEach { control ->
            importProfile(control)
            // The control text serves as the assertion message, so a failure names the case that
            // broke.
            assertEquals(control, FAILED, push())
        }
        assertTrue(server.diagnostics.isEmpty())
        assertFalse(marker.exists())
    }

    private companion object {
        const val SENT = "Диагностика отправлена"
        const val FAILED = "Не удалось отправить диагностику. Проверьте интернет и повторите"
    }
}
