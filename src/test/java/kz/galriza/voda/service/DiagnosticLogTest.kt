/*
 * Tests DiagnosticLog's export and upload on real files in the app's files directory. The
 * diagnostics and crash logs are written directly, and snapshot and pendingUpload are then read
 * back one section at a time. The export test checks the size cap and redaction. The upload test
 * checks the cap on each section, that markUploaded stops the same payload from being offered
 * again, and that a newly recorded event makes a fresh upload pending.
 */
package kz.galriza.voda.service

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticLogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Returns one section's body: the text after its "===== title =====" header, up to the next
     * line that starts with "=====", with trailing whitespace trimmed. If the header is absent,
     * substringAfter returns the whole text.
     */
    private fun section(text: String, title: String): String =
        text.substringAfter("===== $title =====\n").substringBefore("\n=====").trimEnd()

    @Test
    fun exportKeepsTheNewestTailOfEachLogAndRedactsSecrets() {
        // About 3000 lines of roughly 70 characters each come to over 200 KB. The 160 KB cap must
        // therefore drop the old head and keep the tail, where the secret-bearing lines sit.
        File(context.filesDir, "voda-diagnostics.log").writeText(
            "first-line-old\n" + "x".repeat(120) + "\n" + (1..3000).joinToString("\n") { "line-$it ${"y".repeat(60)}" } +
                "\nAuthorization: Bearer c2VjcmV0LXRva2Vu\nlast password=hunter2 peer 198.51.100.7 host example.org\n",
        )
        // Values of recorded key-value pairs are redacted too: the token value and the IP address.
        DiagnosticLog.record(context, "vpn-start", "token" to "s3cret", "server" to "203.0.113.9")

        val diagnostics = section(DiagnosticLog.snapshot(context), "diagnostics-current")

        // 160 KiB is the cap on the exported diagnostics section.
        assertTrue(diagnostics.length <= 160 * 1024)
        assertFalse(diagnostics.contains("first-line-old"))
        assertTrue(diagnostics.contains("last password=<redacted> peer <ip> host example.org"))
        assertTrue(diagnostics.contains("event=vpn-start token=<redacted> server=<ip>"))
        assertFalse(diagnostics.contains("hunter2") || diagnostics.contains("s3cret") || diagnostics.contains("c2VjcmV0LXRva2Vu"))
    }

    @Test
    fun uploadHoldsEachCapKeepsCrashHeadAndIsNotOfferedTwice() {
        // The crash log runs past 10,000 characters, so the 1,000-character crash cap must keep
        // its head and drop its tail.
        File(context.filesDir, "voda-crash.log").writeText("crash-head\n" + "c".repeat(10_000) + "\ncrash-tail\n")
        // 2000 event lines come to about 22,000 characters, well over the 3,000-character cap, so
        // only the newest tail can survive.
        File(context.filesDir, "voda-diagnostics.log").writeText((1..2000).joinToString("\n") { "event-$it" } + "\n")

        val first = DiagnosticLog.pendingUpload(context)!!
        assertTrue(first.payload.length <= 16 * 1024)
        val crash = section(first.payload, "last-crash")
        assertTrue(crash.startsWith("crash-head") && !crash.contains("crash-tail") && crash.length <= 1_000)
        val recent = section(first.payload, "diagnostics-current")
        // The newline in "event-1\n" keeps the check from matching event-10, event-100 and the
        // like.
        assertTrue(recent.contains("event-2000\n") && !recent.contains("event-1\n") && recent.length <= 3_000)

        // Once marked as uploaded, the same payload is not offered again until something new is
        // recorded.
        DiagnosticLog.markUploaded(context, first.id)
        assertNull(DiagnosticLog.pendingUpload(context))

        // A core-start-failed event makes a new upload pending, and that upload is rated at
        // warning level.
        DiagnosticLog.record(context, "core-start-failed")
        val next = DiagnosticLog.pendingUpload(context)!!
        assertEquals("warning", DiagnosticLog.uploadLevel(next.payload))
    }
}
