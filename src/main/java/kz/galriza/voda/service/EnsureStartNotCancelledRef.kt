package kz.galriza.voda.service


/**
 * Zero-argument callback that runs ensureStartNotCancelled on its VodaVpnService receiver.
 */
internal class EnsureStartNotCancelledRef(
    private val receiver: VodaVpnService
) : () -> Unit {
    override fun invoke() = receiver.ensureStartNotCancelled()
}
