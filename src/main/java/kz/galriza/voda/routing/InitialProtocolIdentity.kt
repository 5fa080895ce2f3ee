/*
 * Pairs an optional host with an encryptedClientHello flag that defaults to false.
 */
package kz.galriza.voda.routing

data class InitialProtocolIdentity(val host: String?, val encryptedClientHello: Boolean = false)
