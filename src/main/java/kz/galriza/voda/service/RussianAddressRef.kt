package kz.galriza.voda.service

import kz.galriza.voda.routing.RoutePolicy

/**
 * Address predicate bound to a RoutePolicy receiver. The receiver is cast on every invoke, so any
 * other type throws.
 */
internal class RussianAddressRef(
    private val receiver: Any
) : (String) -> Boolean {
    override fun invoke(p1: String): Boolean = (receiver as RoutePolicy).isRussianRegisteredAddress(p1)
}
