/*
 * Checks that EnrollmentCodec.decode rejects malformed or unsupported enrollment JSON with an
 * IllegalArgumentException whose message holds a given fragment. It also reads version-gated exits
 * and the fields of a Reality leg.
 */
package kz.galriza.voda.core

import kz.galriza.voda.enrollmentPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EnrollmentCodecTest {
    /**
     * Passes only when decode throws IllegalArgumentException with the fragment in its message.
     * Any other outcome, success included, fails and shows the payload and the error.
     */
    private fun rejects(payload: String, message: String) {
        val error = runCatching { EnrollmentCodec.decode(payload) }.exceptionOrNull()
        assertTrue("$payload: $error", error is IllegalArgumentException && error.message!!.contains(message))
    }

    @Test
    fun exitAndVersionRules() {
        // At version 6, finland and chain alone still count as no exit at all.
        rejects("""{"version":6,"awg":{"finland":"f","chain":"c"}}""", "нет ни одного выхода")
        // Version 1 with kazakhstan set decodes even though russia holds only a space.
        assertEquals("k", EnrollmentCodec.decode("""{"version":1,"awg":{"kazakhstan":"k","russia":" "}}""").kazakhstan)
        rejects("""{"awg":{"russia":"r"}}""", "нет версии")
        // Version 7 is refused as newer; [1] is refused as not fitting, being an array and not an
        // object.
        rejects(enrollmentPayload(version = 7), "новее")
        rejects("[1]", "не подходит")
        // finland2 counts only from v6: before that it is neither an exit nor available.
        rejects("""{"version":5,"awg":{"finland2":"f2"}}""", "нет ни одного выхода")
        assertFalse(EnrollmentCodec.decode(enrollmentPayload(version = 5)).finland2Available)
        val v6 = EnrollmentCodec.decode("""{"version":6,"awg":{"finland2":"f2"}}""")
        assertTrue(v6.finland2Available)
        assertFalse(v6.chainAvailable)
    }

    @Test
    fun realityLegFields() {
        val leg = """{"host":"h","port":443,"uuid":"u","flow":"xtls-rprx-vision","server_name":"s",""" +
            """"fingerprint":"chrome","public_key":"pk","short_id":"ab"}"""
        // Reality legs sit under reality, keyed by exit, and an exit without a leg decodes to
        // null.
        val decoded = EnrollmentCodec.decode("""{"version":6,"awg":{"russia":"r"},"reality":{"chain":$leg}}""")
        assertEquals(
            EnrollmentCodec.RealityConfig("h", 443, "u", "xtls-rprx-vision", "s", "chrome", "pk", "ab"),
            decoded.realityChain
        )
        assertNull(decoded.realityRussia)
        // Port 0 is rejected with a message naming the port; an empty public_key is rejected with
        // one naming public_key.
        rejects("""{"version":6,"awg":{"russia":"r"},"reality":{"russia":${leg.replace("443", "0")}}}""", "порт")
        rejects("""{"version":6,"awg":{"russia":"r"},"reality":{"russia":${leg.replace("\"pk\"", "\"\"")}}}""", "public_key")
    }
}
