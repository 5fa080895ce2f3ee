package kz.galriza.voda.service

import kotlin.jvm.internal.FunctionReferenceImpl
import kz.galriza.voda.routing.RoutePolicy

/**
 * Address predicate bound to a RoutePolicy receiver. The receiver is cast on every invoke, so any
 * other type throws.
 */
internal class RussianAddressRef(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    RoutePolicy::class.java,
    "isRussianRegisteredAddress",
    "isRussianRegisteredAddress(Ljava/lang/String;)Z",
    0,
),
    (String) -> Boolean {
    override fun invoke(p1: String): Boolean = (receiver as RoutePolicy).isRussianRegisteredAddress(p1)
}
