package kz.galriza.voda.service


/**
 * Zero-argument callback that runs ensureStartNotCancelled on the receiver, cast to
 * VodaVpnService.
 */
internal class EnsureStartNotCancelledRef(
    private val receiver: Any
) : () -> Unit {
    override fun invoke() = (receiver as VodaVpnService).ensureStartNotCancelled()
}
