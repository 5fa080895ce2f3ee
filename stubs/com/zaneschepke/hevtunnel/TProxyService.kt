package com.zaneschepke.hevtunnel

import java.io.File

/*
 * Stand-in for the native hev-socks5-tunnel (tun2socks) binding: writes hev's YAML config and
 * keeps the seven-value stats between start and stop, but moves no packets, like the test-side
 * TUN device it is given.
 */

class HevTunnelConfig(
    val mtu: Int,
    val ipv4: String,
    val ipv6: String,
    val socksAddress: String,
    val socksPort: Int,
    val username: String,
    val password: String,
    val logFile: String,
)

object TProxyService {
    @Volatile
    private var working = false

    @Volatile
    private var exited = false

    /** Writes hev's config for [config] into [dir] and returns the file. */
    fun createConfig(config: HevTunnelConfig, dir: File): File =
        File(dir, "hev-socks5-tunnel.yml").apply {
            writeText(
                """
                |tunnel:
                |  mtu: ${config.mtu}
                |  ipv4: ${quote(config.ipv4)}
                |  ipv6: ${quote(config.ipv6)}
                |socks5:
                |  address: ${quote(config.socksAddress)}
                |  port: ${config.socksPort}
                |  username: ${quote(config.username)}
                |  password: ${quote(config.password)}
                |misc:
                |  log-file: ${quote(config.logFile)}
                |""".trimMargin(),
            )
        }

    fun TProxyStartService(configPath: String, fd: Int) {
        exited = false
        working = true
    }

    fun TProxyStopService() {
        working = false
        exited = true
    }

    /** tx packets, tx bytes, rx packets, rx bytes, working, exited, result. */
    fun TProxyGetStats(): LongArray =
        longArrayOf(0, 0, 0, 0, if (working) 1 else 0, if (exited) 1 else 0, 0)

    private fun quote(value: String) = "'" + value.replace("'", "''") + "'"
}
