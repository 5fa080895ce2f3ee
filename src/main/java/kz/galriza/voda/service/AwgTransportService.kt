/*
 * Runs up to six local proxy tunnels through ProxyBackend inside a Service, each built from a
 * config string carried in a start intent and given its own loopback SOCKS5 port. onStartCommand
 * and onDestroy hand all tunnel work to one shared single-thread worker, so the handle fields are
 * only read and written on that thread. Each command takes a value from a ConnectionCommandEpoch,
 * and queued start work checks isCurrent and the destroyed flag before every step, so a later
 * start, stop or destroy abandons the rest of an earlier start. A start first turns off any
 * tunnels it finds, then launches the configured ones in a fixed order.
 */
package kz.galriza.voda.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.wgtunnel.backend.ProxyBackend
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AwgTransportService : Service() {
    /**
     * Handles come from ProxyBackend.startProxy; INVALID_HANDLE (-1) means no tunnel, and
     * stopTransports only turns off values of zero or more.
     */
    private var russiaHandle = INVALID_HANDLE
    private var finlandHandle = INVALID_HANDLE
    private var chainHandle = INVALID_HANDLE
    private var germanyHandle = INVALID_HANDLE
    private var kazakhstanHandle = INVALID_HANDLE
    private var finland2Handle = INVALID_HANDLE
    /**
     * Advanced by every onStartCommand and by onDestroy; start work keeps the value it was given
     * and uses isCurrent to detect that it has been superseded.
     */
    private val commands = ConnectionCommandEpoch()

    /**
     * Written by onDestroy and read inside worker tasks, so it is volatile for cross-thread
     * visibility.
     */
    @Volatile
    private var destroyed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Taken before the action is inspected, so a stop, an unknown action or a null intent also
        // makes pending start work stale.
        val command = commands.incrementAndGet()
        when (intent?.action) {
            ACTION_START -> {
                val russia = intent.getStringExtra(EXTRA_RUSSIA_CONFIG)
                val finland = intent.getStringExtra(EXTRA_FINLAND_CONFIG)
                val chain = intent.getStringExtra(EXTRA_CHAIN_CONFIG)
                val germany = intent.getStringExtra(EXTRA_GERMANY_CONFIG)
                val kazakhstan = intent.getStringExtra(EXTRA_KAZAKHSTAN_CONFIG)
                val finland2 = intent.getStringExtra(EXTRA_FINLAND2_CONFIG)
                // Finland and chain configs alone do not count: at least one of russia, germany,
                // kazakhstan or finland2 must be non-blank, otherwise nothing is queued and this
                // start id is stopped.
                if (russia.isNullOrBlank() && germany.isNullOrBlank() &&
                    kazakhstan.isNullOrBlank() && finland2.isNullOrBlank()
                ) {
                    Log.e(TAG, "AWG start rejected: profile is incomplete")
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                worker.execute {
                    // Skips the whole start if a newer command arrived while this task waited in
                    // the queue.
                    if (destroyed || !commands.isCurrent(command)) {
                        return@execute
                    }
                    // Turns off handles from any earlier start before their fields are overwritten
                    // by the new launches.
                    stopTransports()
                    // The check repeats before each launch because startOptional can be slow; once
                    // superseded, the remaining launches are skipped, and the tunnels already
                    // started stay in their fields for the next stopTransports.
                    if (!destroyed && commands.isCurrent(command) && !russia.isNullOrBlank()) {
                        russiaHandle = startOptional("voda-ru-awg", russia, RUSSIA_PORT)
                    }
                    if (!destroyed && commands.isCurrent(command) && !finland.isNullOrBlank()) {
                        finlandHandle = startOptional("voda-fi-awg", finland, FINLAND_PORT)
                    }
                    if (!destroyed && commands.isCurrent(command) && !chain.isNullOrBlank()) {
                        chainHandle = startOptional("voda-chain-awg", chain, CHAIN_PORT)
                    }
                    if (!destroyed && commands.isCurrent(command) && !germany.isNullOrBlank()) {
                        germanyHandle = startOptional("voda-de-awg", germany, GERMANY_PORT)
                    }
                    if (!destroyed && commands.isCurrent(command) && !kazakhstan.isNullOrBlank()) {
                        kazakhstanHandle = startOptional("voda-kz-awg", kazakhstan, KAZAKHSTAN_PORT)
                    }
                    if (!destroyed && commands.isCurrent(command) && !finland2.isNullOrBlank()) {
                        finland2Handle = startOptional("voda-fi2-awg", finland2, FINLAND2_PORT)
                    }
                }
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                worker.execute {
                    stopTransports()
                    // Runs after the teardown; stopSelf(startId) only stops the service if no
                    // newer start request has arrived since.
                    stopSelf(startId)
                }
                return START_NOT_STICKY
            }
        }
        // Reached for a null intent or an unrecognised action.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The flag and the epoch bump come before the teardown is queued, so a start task still
        // running or waiting sees them and launches nothing more.
        destroyed = true
        commands.incrementAndGet()
        // The worker is static, so this teardown can still run after the service instance is gone.
        worker.execute { stopTransports() }
        super.onDestroy()
    }

    /**
     * Returns the backend handle, or INVALID_HANDLE after logging any throwable, including a
     * negative handle turned into IOException, so one failing tunnel does not stop the others from
     * starting.
     */
    private fun startOptional(name: String, rawConfig: String, port: Int): Int {
        return try {
            val config = withSocksListener(rawConfig, port)
            val handle = ProxyBackend.startProxy(name, config, dataDir.absolutePath, 0, null)
            if (handle < 0) throw IOException("AWG native backend returned handle $handle")
            Log.i(TAG, "$name listener requested on $port")
            handle
        } catch (error: Throwable) {
            Log.e(TAG, "$name failed to start", error)
            INVALID_HANDLE
        }
    }

    private fun stopTransports() {
        // Turns tunnels off in the reverse of start order; runCatching keeps one failure from
        // skipping the rest, and all fields are reset afterwards either way.
        if (finland2Handle >= 0) runCatching { ProxyBackend.turnProxyTunnelOff(finland2Handle) }
        if (kazakhstanHandle >= 0) runCatching { ProxyBackend.turnProxyTunnelOff(kazakhstanHandle) }
        if (germanyHandle >= 0) runCatching { ProxyBackend.turnProxyTunnelOff(germanyHandle) }
        if (chainHandle >= 0) runCatching { ProxyBackend.turnProxyTunnelOff(chainHandle) }
        if (finlandHandle >= 0) runCatching { ProxyBackend.turnProxyTunnelOff(finlandHandle) }
        if (russiaHandle >= 0) runCatching { ProxyBackend.turnProxyTunnelOff(russiaHandle) }
        russiaHandle = INVALID_HANDLE
        finlandHandle = INVALID_HANDLE
        chainHandle = INVALID_HANDLE
        germanyHandle = INVALID_HANDLE
        kazakhstanHandle = INVALID_HANDLE
        finland2Handle = INVALID_HANDLE
    }

    companion object {
        /**
         * Each port becomes the BindAddress of that tunnel's appended [Socks5] section on
         * 127.0.0.1.
         */
        const val RUSSIA_PORT = 25441
        const val FINLAND_PORT = 25442
        const val CHAIN_PORT = 25445
        const val GERMANY_PORT = 25448
        const val KAZAKHSTAN_PORT = 25449
        const val FINLAND2_PORT = 25450

        private const val TAG = "VodaAwgTransport"
        private const val ACTION_START = "kz.galriza.voda.AWG_START"
        private const val ACTION_STOP = "kz.galriza.voda.AWG_STOP"
        private const val EXTRA_RUSSIA_CONFIG = "russia_config"
        private const val EXTRA_FINLAND_CONFIG = "finland_config"
        private const val EXTRA_CHAIN_CONFIG = "chain_config"
        private const val EXTRA_GERMANY_CONFIG = "germany_config"
        private const val EXTRA_KAZAKHSTAN_CONFIG = "kazakhstan_config"
        private const val EXTRA_FINLAND2_CONFIG = "finland2_config"
        private const val INVALID_HANDLE = -1
        /**
         * One daemon thread shared by every service instance serializes all start and stop work.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "voda-awg").apply { isDaemon = true }
        }

        /**
         * Null or blank configs are left out of the intent, so onStartCommand reads them as null
         * and skips that tunnel.
         */
        fun start(
            context: Context,
            russiaConfig: String? = null,
            finlandConfig: String? = null,
            chainConfig: String? = null,
            germanyConfig: String? = null,
            kazakhstanConfig: String? = null,
            finland2Config: String? = null,
        ) {
            val intent = Intent(context, AwgTransportService::class.java)
                .setAction(ACTION_START)
            if (!russiaConfig.isNullOrBlank()) intent.putExtra(EXTRA_RUSSIA_CONFIG, russiaConfig)
            if (!finlandConfig.isNullOrBlank()) intent.putExtra(EXTRA_FINLAND_CONFIG, finlandConfig)
            if (!chainConfig.isNullOrBlank()) intent.putExtra(EXTRA_CHAIN_CONFIG, chainConfig)
            if (!germanyConfig.isNullOrBlank()) intent.putExtra(EXTRA_GERMANY_CONFIG, germanyConfig)
            if (!kazakhstanConfig.isNullOrBlank()) intent.putExtra(EXTRA_KAZAKHSTAN_CONFIG, kazakhstanConfig)
            if (!finland2Config.isNullOrBlank()) intent.putExtra(EXTRA_FINLAND2_CONFIG, finland2Config)
            context.startService(intent)
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, AwgTransportService::class.java).setAction(ACTION_STOP)
            )
        }

        // Keeps the config up to its first [Socks5]/[Http] section and appends a local SOCKS5 listener.
        internal fun withSocksListener(rawConfig: String, port: Int): String {
            val body = rawConfig.lineSequence()
                .takeWhile { line ->
                    val section = line.trim().lowercase(Locale.ROOT)
                    section != "[socks5]" && section != "[http]"
                }
                .joinToString("\n")
                .trim()
            return buildString {
                append(body)
                append("\n\n[Socks5]\n")
                append("BindAddress = 127.0.0.1:$port\n")
            }
        }
    }
}
