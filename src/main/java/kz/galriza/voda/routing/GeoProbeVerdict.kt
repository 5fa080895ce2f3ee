/*
 * The four outcomes GeoRestrictionClassifier.classify can assign to a probe response.
 */
package kz.galriza.voda.routing

enum class GeoProbeVerdict {
    NORMAL,
    RESTRICTED,
    FAILED,
    AMBIGUOUS,
}
