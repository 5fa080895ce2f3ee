package kz.galriza.voda.service

/**
 * Why a SocksConnectProbe check failed, as SocksConnectProbe assigns it.
 */
enum class SocksProbeErrorCategory {
    INVALID_ARGUMENT,
    LOCAL_UNREACHABLE,
    GREETING_REJECTED,
    UPSTREAM_REJECTED,
    MALFORMED_RESPONSE,
    TIMEOUT,
    IO,
    UNEXPECTED,
}
