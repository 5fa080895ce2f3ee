/*
 * Outcome of one SOCKS probe: the furthest stage reached, the elapsed time, and an optional reply
 * byte or error category.
 */
package kz.galriza.voda.service

data class SocksProbeResult(
    val success: Boolean,
    val stage: SocksProbeStage,
    val elapsedMs: Long,
    val replyCode: Int? = null,
    val errorCategory: SocksProbeErrorCategory? = null,
) {
    init {
        require(elapsedMs >= 0)
        require(replyCode == null || replyCode in 0..255)
        // Success must equal reaching COMPLETE with no error category, so any other combination
        // throws during construction.
        require(success == (stage == SocksProbeStage.COMPLETE && errorCategory == null))
    }

    companion object {
        fun localUnavailable(): SocksProbeResult =
            SocksProbeResult(
                success = false,
                stage = SocksProbeStage.LOCAL_CONNECT,
                elapsedMs = 0,
                errorCategory = SocksProbeErrorCategory.LOCAL_UNREACHABLE,
            )
    }
}
