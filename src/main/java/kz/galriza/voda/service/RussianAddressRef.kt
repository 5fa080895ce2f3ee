package kz.galriza.voda.service

import kz.galriza.voda.routing.RoutePolicy

/**
 * Address predicate bound to a RoutePolicy receiver: invoke runs its isRussianRegisteredAddress.
 */
internal class RussianAddressRef(
    private val receiver: RoutePolicy
) : (String) -> Boolean {
    override fun invoke(address: String): Boolean = receiver.isRussianRegisteredAddress(address)
}
