package kz.galriza.voda.routing

/**
 * Результат проверки гео-ограничений: вердикты и статусы для прямого и финского вариантов маршрута.
 */
data class GeoRestrictionEvaluation(
    val checked: Boolean,
    val preferFinland: Boolean,
    val cached: Boolean,
    val directVerdict: GeoProbeVerdict,
    val directStatus: Int?,
    val finlandVerdict: GeoProbeVerdict,
    val finlandStatus: Int?,
)
