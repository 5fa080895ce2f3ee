/*
 * Classifies a probe response as failed, restricted, normal or ambiguous. It also compares a
 * direct probe with a FINLAND probe to decide whether FINLAND should be preferred. A 451 status
 * counts as a restriction, and so does a known Russian or English blocking phrase found in the
 * redirect, title or visible text.
 */
package kz.galriza.voda.routing

object GeoRestrictionClassifier {
    fun classify(response: GeoProbeResponse): GeoProbeVerdict = when {
        !response.succeeded -> GeoProbeVerdict.FAILED
        // This runs before the 200–399 rule, so a 200 page or 302 redirect that carries a block
        // phrase is RESTRICTED.
        response.statusCode == 451 || response.containsRestrictionMarker() -> GeoProbeVerdict.RESTRICTED
        response.statusCode in 200..399 -> GeoProbeVerdict.NORMAL
        else -> GeoProbeVerdict.AMBIGUOUS
    }

    /**
     * Returns true only when direct is RESTRICTED and finland is NORMAL; a failed or ambiguous
     * probe on either side gives false.
     */
    fun shouldPreferFinland(
        direct: GeoProbeResponse,
        finland: GeoProbeResponse,
    ): Boolean = classify(direct) == GeoProbeVerdict.RESTRICTED &&
        classify(finland) == GeoProbeVerdict.NORMAL

    private fun GeoProbeResponse.containsRestrictionMarker(): Boolean {
        // All markers are lowercase, so lowercasing the joined fields makes the match
        // case-insensitive.
        val evidence = "$redirectLocation $title $visibleTextPrefix".lowercase()
        return RESTRICTION_MARKERS.any { marker -> marker in evidence }
    }

    private val RESTRICTION_MARKERS = listOf(
        "доступ к информационному ресурсу ограничен",
        "доступ к ресурсу ограничен",
        "доступ ограничен",
        "сайт заблокирован",
        "ресурс заблокирован",
        "этот сайт ограничен",
        "недоступен в вашей стране",
        "недоступно в вашей стране",
        "недоступен в вашем регионе",
        "недоступно в вашем регионе",
        "this site is blocked",
        "access to this resource is restricted",
        "not available in your country",
        "not available in your region",
        "unavailable in your country",
        "unavailable for legal reasons",
    )
}
