package kz.galriza.voda.routing

enum class IpRegionConfidence {
    /** The IP is present in the bundled Russian IPv4 range list. */
    RUSSIA_REGISTERED,

    /** A public IPv4 address is absent from the bundled Russian range list.
     * This does not prove physical jurisdiction and must not be reported as a Russian IP. */
    OUTSIDE_RUSSIA,

    /** The input is not an IPv4 address, or is a private or special-use IPv4 address. */
    NOT_AN_IPV4_ADDRESS
}
