package com.wgtunnel.backend

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import stub.Socks5StubServer

/**
 * Stand-in for the native AmneziaWG proxy backend: instead of a WireGuard tunnel it opens the
 * config's `[Socks5]` `BindAddress` listener as a [Socks5StubServer] that relays directly (or to
 * `voda.stub.upstream`). Only the two calls AwgTransportService makes.
 */
object ProxyBackend {
    private val proxies = ConcurrentHashMap<Int, Socks5StubServer>()
    private val nextHandle = AtomicInteger()

    /** Returns a handle ≥ 0, or -1 when the config names no listener; throws when it can't bind. */
    fun startProxy(name: String, config: String, dataDir: String, flags: Int, options: String?): Int {
        val bind = config.lineSequence()
            .map { it.trim() }
            .dropWhile { it.lowercase(Locale.ROOT) != "[socks5]" }
            .drop(1)
            .takeWhile { !it.startsWith("[") }
            .map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim().equals("BindAddress", ignoreCase = true) }
            ?.get(1)?.trim()
            ?: return -1
        val port = bind.substringAfterLast(':').toIntOrNull() ?: return -1
        val server = Socks5StubServer(bind.substringBeforeLast(':').removeSurrounding("[", "]"), port)
        return nextHandle.getAndIncrement().also { proxies[it] = server }
    }

    fun turnProxyTunnelOff(handle: Int) {
        proxies.remove(handle)?.close()
    }
}
