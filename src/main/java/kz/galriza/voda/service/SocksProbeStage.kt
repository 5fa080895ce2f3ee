/*
 * Steps of a SOCKS probe, each carrying a hyphenated lowercase string form.
 */
package kz.galriza.voda.service

enum class SocksProbeStage(
    val wireValue: String,
) {
    LOCAL_CONNECT("local-connect"),
    SOCKS_GREETING("socks-greeting"),
    CONNECT_REPLY("connect-reply"),
    BIND_REPLY("bind-reply"),
    COMPLETE("complete"),
}
