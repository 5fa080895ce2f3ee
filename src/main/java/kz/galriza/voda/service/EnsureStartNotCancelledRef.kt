package kz.galriza.voda.service

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback that runs ensureStartNotCancelled on the receiver, cast to
 * VodaVpnService.
 */
internal class EnsureStartNotCancelledRef(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    VodaVpnService::class.java,
    "ensureStartNotCancelled",
    "ensureStartNotCancelled()V",
    0,
),
    () -> Unit {
    override fun invoke() = (receiver as VodaVpnService).ensureStartNotCancelled()
}
