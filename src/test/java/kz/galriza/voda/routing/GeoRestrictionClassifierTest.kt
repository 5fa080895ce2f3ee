/*
 * Checks GeoRestrictionClassifier. A block-page title or status 451 gives RESTRICTED, a plain 200
 * page gives NORMAL, and a default, unsucceeded response gives FAILED. Finland is preferred only
 * when the second response is a normal page, not a failure.
 */
package kz.galriza.voda.routing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoRestrictionClassifierTest {
    @Test
    fun verdictsAndFinlandPreference() {
        val blockPage = GeoProbeResponse(200, title = "Доступ к ресурсу ограничен", succeeded = true)
        val normal = GeoProbeResponse(200, title = "Welcome", succeeded = true)
        assertEquals(GeoProbeVerdict.RESTRICTED, GeoRestrictionClassifier.classify(blockPage))
        assertEquals(GeoProbeVerdict.RESTRICTED, GeoRestrictionClassifier.classify(GeoProbeResponse(451, succeeded = true)))
        assertEquals(GeoProbeVerdict.NORMAL, GeoRestrictionClassifier.classify(normal))
        assertEquals(GeoProbeVerdict.FAILED, GeoRestrictionClassifier.classify(GeoProbeResponse()))
        assertTrue(GeoRestrictionClassifier.shouldPreferFinland(blockPage, normal))
        assertFalse(GeoRestrictionClassifier.shouldPreferFinland(blockPage, GeoProbeResponse()))
    }
}
