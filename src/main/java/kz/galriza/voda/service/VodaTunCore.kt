/*
 * Brings up an Android VPN interface and runs a native TUN-to-SOCKS5 worker over it, sending IPv4
 * traffic to the local router on loopback. start establishes the interface, writes the worker
 * config, hands over the interface descriptor and polls the worker's stats until it reports
 * working. If any of these steps fails, start undoes the rest. isRunning and stats read the same
 * native counters and cache the latest snapshot in lastStats. stop halts the worker before closing
 * the descriptor and resets the started flag, so a stopped core can be started again.
 */
package kz.galriza.voda.service

import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.zaneschepke.hevtunnel.HevTunnelConfig
import com.zaneschepke.hevtunnel.TProxyService
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kz.galriza.voda.routing.VodaRouter

/** Owns the VPN interface and the hev TUN/SOCKS5 worker for one service session. */
class VodaTunCore(
    private val service: VpnService,
) : AutoCloseable {
    private var tun: ParcelFileDescriptor? = null
    private val started = AtomicBoolean(false)
    /**
     * Snapshot that stats() returns once the core is stopped, so callers still see the final
     * counters.
     */
    private var lastStats = CoreStats.EMPTY

    fun start(): CoreStats {
        // Only a stopped core can start, and a second start throws IllegalStateException before
        // the interface is touched.
        check(started.compareAndSet(false, true)) { "VODA core is already started" }
        try {
            DiagnosticLog.record(service, "core-start-stage", "stage" to "tun-establish")
            // establish() gives null when the VPN is not prepared or permission was revoked; here
            // that becomes an IOException.
            val descriptor =
                establishTun() ?: throw IOException("Android не создал сетевой интерфейс")
            tun = descriptor

            val configFile =
                TProxyService.createConfig(
                    HevTunnelConfig(
                        MTU,
                        IPV4_ADDRESS,
                        HEV_INTERNAL_IPV6,
                        LOOPBACK,
                        VodaRouter.DEFAULT_PORT,
                        VodaRouter.ROUTER_USERNAME,
                        VodaRouter.ROUTER_PASSWORD,
                        File(service.cacheDir, "voda-hev.log").absolutePath,
                    ),
                    service.cacheDir,
                )
            DiagnosticLog.record(service, "core-start-stage", "stage" to "native-start")
            // The worker reads packets from the raw fd, but closing the descriptor stays the job
            // of stop.
            TProxyService.TProxyStartService(configFile.absolutePath, descriptor.fd)
            val stats = waitUntilReady()
            DiagnosticLog.record(
                service,
                "core-ready",
                "tx_packets" to stats.txPackets,
                "rx_packets" to stats.rxPackets,
            )
            return stats
        } catch (error: Throwable) {
            // Cleanup errors are swallowed so that the original failure is the one rethrown.
            runCatching { stop() }
            throw error
        }
    }

    val isRunning: Boolean
        get() {
            if (!started.get()) return false
            val fd = tun?.fileDescriptor ?: return false
            if (!fd.valid()) return false
            val stats = readStats()
            lastStats = stats
            return stats.working && !stats.workerExited
        }

    fun stats(): CoreStats {
        if (!started.get()) return lastStats
        return readStats().also { lastStats = it }
    }

    fun stop() {
        // When the core is already stopped, this only drops any leftover descriptor and does not
        // call the native stop again.
        if (!started.compareAndSet(true, false)) {
            runCatching { tun?.close() }
            tun = null
            return
        }
        DiagnosticLog.record(service, "core-stop-begin")
        runCatching {
            TProxyService.TProxyStopService()
            // Runs ten polls and sleeps 20 ms after each poll where the worker still works and has
            // not exited, so it waits at most about 200 ms.
            repeat(10) {
                val stats = readStats()
                if (stats.workerExited || !stats.working) return@repeat
                Thread.sleep(20)
            }
        }.onFailure { DiagnosticLog.recordError(service, "core-native-stop-error", it) }
        // The descriptor is closed only after the worker was told to stop, even if that call
        // failed.
        runCatching { tun?.close() }
        tun = null
        DiagnosticLog.record(service, "core-stopped")
    }

    override fun close() = stop()

    private fun establishTun(): ParcelFileDescriptor? =
        service.Builder()
            .setSession("ВОДА")
            .setMtu(MTU)
            .setBlocking(true)
            .setUnderlyingNetworks(null)
            .addAddress(IPV4_ADDRESS, 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(DNS_ADDRESS)
            // The app's own traffic stays outside the tunnel.
            .addDisallowedApplication(service.packageName)
            .run {
                // Russian apps that go to the network directly, outside the tunnel.
                listOf(
                    "ru.vcr.verniy_all",
                    // Russian banks.
                    "ru.sberbankmobile",
                    "com.idamob.tinkoff.android",
                    "ru.vtb24.mobilebanking.android",
                    "ru.alfabank.mobile.android",
                    // NSPK / MIR / POS ecosystem.
                    "ru.nspk.mirpay",
                    "com.ftc.mpos",
                    // State and marketplace services.
                    "ru.gosuslugi.net",
                    "ru.ozon.app.android",
                    "com.wildberries.ru",
                    // Retail apps.
                    "ru.perekrestok.app",
                    "com.retail.magnit",
                ).forEach { packageName -> runCatching { addDisallowedApplication(packageName) } }
                // run must return the builder to keep the chain going. Each exclusion above sits
                // in runCatching because adding an uninstalled package throws.
                this
            }
            .also {
                // No IPv6 address or route is added; exits are IPv4-only.
                DiagnosticLog.record(service, "core-ipv6-blocked", "reason" to "ipv4-only-exits")
            }
            .apply {
                // setMetered exists from Android 10 on; without this call the VPN counts as
                // metered there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setMetered(false)
                }
            }
            .establish()

    private fun waitUntilReady(): CoreStats {
        // Polls up to 40 times at 50 ms intervals, so startup gets about two seconds before it
        // fails.
        repeat(READY_ATTEMPTS) {
            val stats = readStats()
            if (stats.working && !stats.workerExited) return stats
            // If the worker exits during startup, this fails at once and quotes the worker's
            // result code.
            if (stats.workerExited) {
                throw IOException("Сетевое ядро остановилось при запуске, код ${stats.result}")
            }
            Thread.sleep(READY_DELAY_MS)
        }
        throw IOException("Сетевое ядро не подтвердило запуск")
    }

    private fun readStats(): CoreStats {
        // A failing or null native call is treated like an empty array.
        val values = runCatching { TProxyService.TProxyGetStats() }.getOrNull() ?: LongArray(0)
        // Fewer than seven values yields EMPTY, which reads as neither working nor exited, so
        // waitUntilReady keeps polling and isRunning reports false.
        if (values.size < 7) return CoreStats.EMPTY
        return CoreStats(
            txPackets = values[0],
            txBytes = values[1],
            rxPackets = values[2],
            rxBytes = values[3],
            working = values[4] != 0L,
            workerExited = values[5] != 0L,
            result = values[6],
        )
    }

    /**
     * One native stats read, mapped by array index: 0 to 3 are traffic counters, 4 is working, 5
     * is worker exited and 6 is the result code.
     */
    data class CoreStats(
        val txPackets: Long,
        val txBytes: Long,
        val rxPackets: Long,
        val rxBytes: Long,
        val working: Boolean,
        val workerExited: Boolean,
        val result: Long,
    ) {
        companion object {
            val EMPTY = CoreStats(0, 0, 0, 0, false, false, 0)
        }
    }

    private companion object {
        /**
         * 1280 is the smallest MTU that IPv6 allows, and both the interface and the worker use it.
         */
        const val MTU = 1280
        const val IPV4_ADDRESS = "10.0.0.1"
        // RFC 3849 documentation prefix; no IPv6 route is installed.
        const val HEV_INTERNAL_IPV6 = "2001:db8::1"
        const val LOOPBACK = "127.0.0.1"
        const val DNS_ADDRESS = "1.1.1.1"
        const val READY_ATTEMPTS = 40
        const val READY_DELAY_MS = 50L
    }
}
