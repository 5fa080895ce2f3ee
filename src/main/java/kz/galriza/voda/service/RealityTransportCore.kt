/*
 * Runs an in-process sing-box engine through libbox that listens on one loopback SOCKS port per
 * configured REALITY leg and routes each port to its own VLESS outbound; any other traffic goes to
 * a block outbound. start does a one-time, process-wide libbox setup. It then makes up to three
 * attempts, each building a CommandServer, loading the JSON from buildConfig and probing the
 * listener ports with TCP connects. AndroidPlatform supplies the hooks the engine calls back into:
 * it protects the engine's sockets and binds them to a non-VPN Android network, reports that
 * network as the only interface and refuses to open a TUN. The running flag and commandServer are
 * set only after a successful attempt and are cleared by close.
 */
package kz.galriza.voda.service

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface as JavaNetworkInterface
import java.net.Socket
import java.util.NoSuchElementException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kz.galriza.voda.core.EnrollmentCodec

/**
 * Loopback-only sing-box data plane for REALITY legs.
 */
class RealityTransportCore(
    private val service: VpnService,
    private val russia: EnrollmentCodec.RealityConfig,
    private val finland: EnrollmentCodec.RealityConfig? = null,
    private val chain: EnrollmentCodec.RealityConfig? = null,
    private val germany: EnrollmentCodec.RealityConfig? = null,
) : AutoCloseable {
    /**
     * Holds the server from the last successful attempt. It is null before start succeeds and
     * after close, and only close tears it down.
     */
    private var commandServer: CommandServer? = null

    /**
     * Volatile so that isRunning and isStarted on other threads see what start or close last
     * wrote. It is true only between a successful start and close.
     */
    @Volatile
    private var running = false

    /**
     * checkCancelled is expected to throw to abort. It is also called inside onFailure, so a
     * pending cancellation leaves start at once instead of being retried. Otherwise, after three
     * failures start throws an IOException whose cause is the last attempt's error.
     */
    @Throws(Exception::class)
    fun start(awaitListeners: Boolean = true, checkCancelled: () -> Unit = {}) {
        // A second call while running does nothing, so a live server is never replaced; to load
        // different legs, call close first.
        if (running) return
        checkCancelled()
        setupLibbox()
        var lastFailure: Throwable? = null
        // Three attempts with a 250 ms pause between them and none after the last, so the sleeps
        // add at most 500 ms on top of the listener waits.
        repeat(3) { attempt ->
            checkCancelled()
            // Each attempt gets a fresh server and platform; a failed server is closed in
            // onFailure and never reused.
            val server = CommandServer(Handler(service), AndroidPlatform(service))
            // runCatching also catches exceptions thrown by checkCancelled. On success, the return
            // below leaves start directly, because repeat and runCatching are inline.
            runCatching {
                    checkCancelled()
                    server.start()
                    val configuration = buildConfig(russia, finland, chain, germany)
                    // The configuration is checked before it is loaded; a throw from either call
                    // fails only this attempt.
                    server.checkConfig(configuration)
                    server.startOrReloadService(configuration, OverrideOptions())
                    checkCancelled()
                    // With awaitListeners false, the attempt counts as successful as soon as the
                    // service is loaded, even if the ports are not yet accepting; isRunning still
                    // probes them.
                    if (awaitListeners) {
                        // Only the legs that are present are awaited, in the same order
                        // buildConfig emits their inbounds.
                        waitForListener(RUSSIA_PORT) { checkCancelled() }
                        if (finland != null) waitForListener(FINLAND_PORT) { checkCancelled() }
                        if (chain != null) waitForListener(CHAIN_PORT) { checkCancelled() }
                        if (germany != null) waitForListener(GERMANY_PORT) { checkCancelled() }
                    }
                    // State is published only after every required listener has answered, so
                    // isStarted never reports a half-started attempt.
                    commandServer = server
                    running = true
                    DiagnosticLog.record(
                        service,
                        "reality-core-ready",
                        "version" to runCatching { Libbox.version() }.getOrDefault("unknown"),
                        "attempt" to attempt + 1,
                    )
                    return
                }
                .onFailure { error ->
                    lastFailure = error
                    // The service and then the server are closed, and failures are ignored, so
                    // cleaning up a half-started attempt never hides the error kept in
                    // lastFailure.
                    runCatching { server.closeService() }
                    runCatching { server.close() }
                    checkCancelled()
                }
            if (attempt < 2) Thread.sleep(250)
        }
        throw IOException("Не запустился резервный защищённый транспорт", lastFailure)
    }

    /**
     * Stricter than isStarted: every enabled leg's loopback port must accept a TCP connection, and
     * each probe can wait up to READY_TIMEOUT_MS.
     */
    fun isRunning(): Boolean =
        running &&
            listenerReady(RUSSIA_PORT) &&
            (finland == null || listenerReady(FINLAND_PORT)) &&
            (chain == null || listenerReady(CHAIN_PORT)) &&
            (germany == null || listenerReady(GERMANY_PORT))

    /**
     * Reads only the flag and probes no ports, so it stays true after the engine stops listening,
     * until close is called.
     */
    fun isStarted(): Boolean = running

    override fun close() {
        // Closes the local server directly, ignoring failures; safe to call repeatedly.
        running = false
        // The field is cleared before teardown, so a repeated close finds no server. SETUP is not
        // reset, so a later start reuses the same libbox setup.
        val server = commandServer
        commandServer = null
        server?.runCatching { closeService() }
        server?.runCatching { close() }
        DiagnosticLog.record(service, "reality-core-stopped")
    }

    private fun setupLibbox() {
        // SETUP lives in the companion object, so only the first core in the process configures
        // libbox; later instances reuse its paths, command port and secret.
        if (!SETUP.compareAndSet(false, true)) return
        try {
            // Each directory gets a "reality" subfolder under the files, no-backup and cache
            // areas; mkdirs is harmless when the folder already exists.
            val baseDirectory = File(service.filesDir, "reality").apply { mkdirs() }
            val workingDirectory = File(service.noBackupFilesDir, "reality").apply { mkdirs() }
            val tempDirectory = File(service.cacheDir, "reality").apply { mkdirs() }
            // The command port is chosen once, starting the search from COMMAND_PORT_START, and
            // stays fixed for the process because setup never runs again.
            val commandPort = Libbox.availablePort(COMMAND_PORT_START)
            Libbox.setup(
                SetupOptions()
                    .apply {
                        setBasePath(baseDirectory.absolutePath)
                        setWorkingPath(workingDirectory.absolutePath)
                        setTempPath(tempDirectory.absolutePath)
                        setFixAndroidStack(true)
                        setCommandServerListenPort(commandPort)
                        // A new random secret is made for each process and is not stored anywhere.
                        setCommandServerSecret(UUID.randomUUID().toString())
                        setLogMaxLines(500)
                        setDebug(false)
                    },
            )
        } catch (error: Throwable) {
            // Resetting the flag lets the next start try setup again; without it, every later
            // start would skip setup and run on an unconfigured libbox.
            SETUP.set(false)
            throw error
        }
    }

    /**
     * Worst case is 30 probes, each up to 150 ms of connect plus 100 ms of sleep, so about 7.5 s
     * per port before the IOException. Cancellation is checked before each probe.
     */
    private fun waitForListener(port: Int, checkCancelled: () -> Unit) {
        repeat(READY_ATTEMPTS) {
            checkCancelled()
            if (listenerReady(port)) return
            Thread.sleep(READY_DELAY_MS)
        }
        throw IOException("REALITY listener $port did not start")
    }

    private fun listenerReady(port: Int): Boolean =
        runCatching {
                Socket().use { it.connect(InetSocketAddress(LOOPBACK, port), READY_TIMEOUT_MS) }
                true
            }
            .getOrDefault(false)

    private class AndroidPlatform(
        private val service: VpnService,
    ) : PlatformInterface {
        private val connectivity = service.getSystemService(ConnectivityManager::class.java)
        // Holds one NetworkCallback per listener, so that closeDefaultInterfaceMonitor unregisters
        // exactly the callback it registered. The concurrent map lets start and stop calls come
        // from different threads.
        private val monitors = ConcurrentHashMap<InterfaceUpdateListener, NetworkCallback>()

        // With this true, the engine hands its outbound sockets to autoDetectInterfaceControl
        // below; buildConfig also sets auto_detect_interface.
        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

        // The steps run in order: find the direct network, exempt the socket from this app's VPN
        // with protect, then bind it to that network. A failure at any step throws to the engine.
        override fun autoDetectInterfaceControl(fd: Int) {
            val network = directNetwork() ?: throw IOException("No direct Android network")
            if (!service.protect(fd)) throw IOException("Android rejected socket protection")
            // fromFd duplicates the descriptor, so use closes only the duplicate while the binding
            // applies to the shared socket.
            ParcelFileDescriptor.fromFd(fd).use { network.bindSocket(it.fileDescriptor) }
        }

        override fun clearDNSCache() = Unit

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
            // Null or unknown listeners are ignored. Removing before unregistering makes a second
            // call a no-op, and unregister errors are swallowed.
            listener ?: return
            monitors.remove(listener)?.let { callback ->
                runCatching { connectivity.unregisterNetworkCallback(callback) }
            }
        }

        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String?,
            sourcePort: Int,
            destinationAddress: String?,
            destinationPort: Int,
        ): ConnectionOwner {
            throw IOException("Connection owner lookup is disabled")
        }

        override fun getInterfaces(): NetworkInterfaceIterator {
            // At most one interface is reported: the current direct network, or none when any step
            // of the snapshot fails.
            val direct = snapshotDirectInterface()
            return AndroidNetworkInterfaces(
                if (direct == null) emptyList() else listOf(toLibboxInterface(direct))
            )
        }

        override fun includeAllNetworks(): Boolean = false

        override fun localDNSTransport(): LocalDNSTransport? = null

        // The VpnService owns the only TUN; this engine uses only loopback SOCKS inbounds, so
        // every TUN request fails.
        override fun openTun(options: TunOptions?): Int {
            throw IOException("A second TUN is forbidden")
        }

        override fun readWIFIState(): WIFIState? = null

        override fun sendNotification(notification: Notification?) = Unit

        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
            listener ?: return
            // A repeat registration for the same listener is ignored. Every event below ignores
            // the callback's network and publishes a fresh directNetwork snapshot, so the listener
            // always sees the preferred network.
            if (monitors.containsKey(listener)) return
            val callback =
                object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        publishDefault(listener)
                    }

                    override fun onLost(network: Network) {
                        publishDefault(listener)
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities,
                    ) {
                        publishDefault(listener)
                    }

                    override fun onLinkPropertiesChanged(
                        network: Network,
                        linkProperties: LinkProperties,
                    ) {
                        publishDefault(listener)
                    }
                }
            // The entry is added first and one publish happens up front, so the listener has a
            // value before the first callback. If registration fails, the two-argument remove
            // drops only this callback's entry.
            monitors[listener] = callback
            publishDefault(listener)
            try {
                // This request uses the same internet and not-VPN filter that directNetwork
                // applies.
                connectivity.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    callback,
                )
            } catch (error: Throwable) {
                monitors.remove(listener, callback)
                throw IOException("Unable to monitor direct Android network", error)
            }
        }

        override fun systemCertificates(): StringIterator = EmptyStrings

        override fun underNetworkExtension(): Boolean = false

        override fun useProcFS(): Boolean = false

        // With no direct interface, this publishes an empty name, index -1 and metered false. The
        // fourth argument is always false.
        private fun publishDefault(listener: InterfaceUpdateListener) {
            val direct = snapshotDirectInterface()
            listener.updateDefaultInterface(
                direct?.name.orEmpty(),
                direct?.index ?: -1,
                direct?.metered ?: false,
                false,
            )
        }

        // Returns null at the first missing piece: no network, no link properties, a blank
        // interface name or no Java interface of that name. Null capabilities are allowed and give
        // metered true and type 3.
        private fun snapshotDirectInterface(): DirectInterface? {
            val network = directNetwork() ?: return null
            val linkProperties = connectivity.getLinkProperties(network) ?: return null
            val interfaceName =
                linkProperties.interfaceName?.takeIf { it.isNotBlank() } ?: return null
            val javaInterface =
                runCatching { JavaNetworkInterface.getByName(interfaceName) }.getOrNull()
                    ?: return null
            val capabilities = connectivity.getNetworkCapabilities(network)
            return DirectInterface(
                name = interfaceName,
                index = javaInterface.index,
                mtu = javaInterface.mtu.coerceAtLeast(1),
                metered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true,
                type = interfaceType(capabilities),
                addresses =
                    javaInterface.interfaceAddresses.mapNotNull(::addressPrefix).toList(),
                dnsServers =
                    linkProperties.dnsServers.mapNotNull { it.hostAddress }.distinct().toList(),
            )
        }

        private fun toLibboxInterface(direct: DirectInterface): NetworkInterface =
            NetworkInterface().apply {
                setName(direct.name)
                setIndex(direct.index)
                setMTU(direct.mtu)
                // Flags are always just NETWORK_FLAG_UP, because only a network the system
                // currently reports is ever described.
                setFlags(NETWORK_FLAG_UP)
                setType(direct.type)
                setMetered(direct.metered)
                setAddresses(ValuesIterator(direct.addresses))
                setDNSServer(ValuesIterator(direct.dnsServers))
            }

        // Transports are checked in order WiFi, cellular, Ethernet, so a network with both WiFi
        // and cellular gets 0; anything else, including null, gets 3.
        private fun interfaceType(capabilities: NetworkCapabilities?): Int = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> 0
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> 1
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> 2
            else -> 3
        }

        fun addressPrefix(address: InterfaceAddress): String? {
            val host = address.address?.hostAddress?.substringBefore('%').orEmpty()
            if (host.isBlank()) return null
            val prefix = address.networkPrefixLength.toInt().coerceAtLeast(0)
            return "$host/$prefix"
        }

        // Prefers a validated non-VPN internet network, otherwise the first non-VPN internet one.
        private fun directNetwork(): Network? {
            // When several networks qualify, the order of allNetworks breaks the tie. Capabilities
            // are read again in the second pass, so a network that loses them in between just
            // drops out.
            val candidates =
                connectivity.allNetworks
                    .filter { network ->
                        connectivity.getNetworkCapabilities(network)?.let { capabilities ->
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        } == true
                    }
            return candidates
                .firstOrNull { network ->
                    connectivity.getNetworkCapabilities(network)?.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED
                    ) == true
                }
                ?: candidates.firstOrNull()
        }

        // A point-in-time view of one network; it is never refreshed, and a new snapshot is taken
        // on each call.
        private data class DirectInterface(
            val name: String,
            val index: Int,
            val mtu: Int,
            val metered: Boolean,
            val type: Int,
            val addresses: List<String>,
            val dnsServers: List<String>,
        )
    }

    /**
     * A single-pass iterator over a fixed list; calling next past the end throws
     * NoSuchElementException.
     */
    private class AndroidNetworkInterfaces(
        private val interfaces: List<NetworkInterface>,
    ) : NetworkInterfaceIterator {
        private var index = 0

        override fun hasNext(): Boolean = index < interfaces.size

        override fun next(): NetworkInterface =
            interfaces.getOrNull(index++) ?: throw NoSuchElementException()
    }

    private class ValuesIterator(
        private val values: List<String>,
    ) : StringIterator {
        private var index = 0

        override fun hasNext(): Boolean = index < values.size

        /**
         * len always reports the full list size, however many values have already been read.
         */
        override fun len(): Int = values.size

        override fun next(): String = values.getOrNull(index++) ?: throw NoSuchElementException()
    }

    private object EmptyStrings : StringIterator {
        override fun hasNext(): Boolean = false

        override fun len(): Int = 0

        override fun next(): String = throw NoSuchElementException()
    }

    /**
     * Stop and reload requests from the engine are ignored, and the system proxy is reported as
     * unavailable and disabled.
     */
    private class Handler(
        private val service: VpnService,
    ) : CommandServerHandler {
        override fun serviceStop() = Unit

        override fun serviceReload() = Unit

        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus().apply {
                setAvailable(false)
                setEnabled(false)
            }

        override fun setSystemProxyEnabled(enabled: Boolean) = Unit

        override fun writeDebugMessage(message: String?) {
            // Redaction runs in this order: bare UUIDs first, then key=value pairs, where the key
            // is kept and the value is replaced up to whitespace, a comma or a semicolon; then
            // whitespace is collapsed and the text is cut to 320 characters. For example,
            // "uuid=abc, token=x y" becomes "uuid=<redacted>, token=<redacted> y". An empty result
            // is not logged.
            val sanitized =
                message
                    ?.replace(UUID_PATTERN, "<uuid>")
                    ?.replace(KEY_VALUE_SECRET_PATTERN, "$1=<redacted>")
                    ?.replace(Regex("\\s+"), " ")
                    ?.trim()
                    ?.take(MAX_DEBUG_MESSAGE_LENGTH)
                    .orEmpty()
            if (sanitized.isNotEmpty()) {
                DiagnosticLog.record(service, "reality-core", "message" to sanitized)
            }
        }
    }

    companion object {
        /**
         * Public so callers can point SOCKS clients at each leg. RUSSIA_PORT is always configured;
         * the other ports appear only when their leg is non-null.
         */
        const val RUSSIA_PORT = 25443
        const val FINLAND_PORT = 25444
        const val CHAIN_PORT = 25446
        const val GERMANY_PORT = 25447

        private const val LOOPBACK = "127.0.0.1"
        private const val COMMAND_PORT_START = 29900
        private const val READY_ATTEMPTS = 30
        private const val READY_DELAY_MS = 100L
        private const val READY_TIMEOUT_MS = 150
        private const val NETWORK_FLAG_UP = 1
        private const val MAX_DEBUG_MESSAGE_LENGTH = 320
        /**
         * Process-wide guard for setupLibbox, shared by every instance.
         */
        private val SETUP = AtomicBoolean(false)
        private val UUID_PATTERN =
            Regex(
                "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b"
            )
        private val KEY_VALUE_SECRET_PATTERN =
            Regex("(?i)\\b(uuid|password|private[_-]?key|public[_-]?key|short[_-]?id|token)=[^\\s,;]+")

        /**
         * Builds inbounds, outbounds and rules in the fixed order ru, fi, chain, de, plus a final
         * block outbound. For example, with only russia and germany it gives inbounds ru-in on
         * 25443 and de-in on 25447, outbounds ru-out, de-out and block, and two rules. Traffic
         * that matches no rule falls to "final" and is blocked.
         */
        internal fun buildConfig(
            russia: EnrollmentCodec.RealityConfig,
            finland: EnrollmentCodec.RealityConfig? = null,
            chain: EnrollmentCodec.RealityConfig? = null,
            germany: EnrollmentCodec.RealityConfig? = null,
        ): String {
            val root =
                buildJsonObject {
                    put("log", buildJsonObject {
                        put("level", "warn")
                        put("timestamp", false)
                    })
                    put("inbounds", buildJsonArray {
                        add(socksInbound("ru-in", RUSSIA_PORT))
                        if (finland != null) add(socksInbound("fi-in", FINLAND_PORT))
                        if (chain != null) add(socksInbound("chain-in", CHAIN_PORT))
                        if (germany != null) add(socksInbound("de-in", GERMANY_PORT))
                    })
                    put("outbounds", buildJsonArray {
                        add(realityOutbound("ru-out", russia))
                        if (finland != null) add(realityOutbound("fi-out", finland))
                        if (chain != null) add(realityOutbound("chain-out", chain))
                        if (germany != null) add(realityOutbound("de-out", germany))
                        add(buildJsonObject {
                            put("type", "block")
                            put("tag", "block")
                        })
                    })
                    put("route", buildJsonObject {
                        put("auto_detect_interface", true)
                        put("rules", buildJsonArray {
                            add(routeRule("ru-in", "ru-out"))
                            if (finland != null) add(routeRule("fi-in", "fi-out"))
                            if (chain != null) add(routeRule("chain-in", "chain-out"))
                            if (germany != null) add(routeRule("de-in", "de-out"))
                        })
                        put("final", "block")
                    })
                }
            // Serialized with the default Json instance as compact text, which start passes to
            // checkConfig and startOrReloadService.
            return Json.encodeToString(JsonObject.serializer(), root)
        }

        private fun socksInbound(tag: String, port: Int): JsonObject =
            buildJsonObject {
                put("type", "socks")
                put("tag", tag)
                put("listen", LOOPBACK)
                put("listen_port", port)
            }

        private fun realityOutbound(
            tag: String,
            config: EnrollmentCodec.RealityConfig,
        ): JsonObject =
            buildJsonObject {
                put("type", "vless")
                put("tag", tag)
                put("server", config.host)
                put("server_port", config.port)
                put("uuid", config.uuid)
                put("flow", config.flow)
                // packet_encoding is the same for every leg, while flow and the TLS values come
                // from each config.
                put("packet_encoding", "xudp")
                put("tls", buildJsonObject {
                    put("enabled", true)
                    put("server_name", config.serverName)
                    put("utls", buildJsonObject {
                        put("enabled", true)
                        put("fingerprint", config.fingerprint)
                    })
                    put("reality", buildJsonObject {
                        put("enabled", true)
                        put("public_key", config.publicKey)
                        put("short_id", config.shortId)
                    })
                })
            }

        private fun routeRule(inbound: String, outbound: String): JsonObject =
            buildJsonObject {
                // Each rule names exactly one inbound tag, given as a single-element array.
                put("inbound", JsonArray(listOf(JsonPrimitive(inbound))))
                put("action", "route")
                put("outbound", outbound)
            }
    }
}
