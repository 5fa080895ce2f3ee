package kz.galriza.voda.routing

/**
 * Equality and hashing cover every field, including attributionConfidence.
 */
data class AppIdentity(
    val uid: Int,
    val packageName: String,
    val appLabel: String,
    val serviceId: String,
    val serviceName: String,
    val defaultRoute: RouteTarget?,
    val attributionConfidence: String = "high"
)
