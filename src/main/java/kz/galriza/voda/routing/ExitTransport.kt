/*
 * Lists the three transport kinds an exit endpoint can use.
 */
package kz.galriza.voda.routing

enum class ExitTransport { AWG2, AWG3, REALITY }
