/*
 * Runs the VPN session as a foreground VpnService. A START or RESTART first closes any running
 * session, then loads the stored profile, starts the AWG and, if configured, the Reality exit
 * listeners, waits for them to answer on loopback, and then builds the router, the TUN core and a
 * network callback that pins the VPN to a physical network. All session work is queued on one
 * worker thread in the order onStartCommand and onDestroy submit it, so the session fields are
 * touched by one thread only. The UI learns the outcome through VpnStateStore: starting when a
 * start is requested, then running, or stopped with a message.
 */
package kz.galriza.voda.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kz.galriza.voda.core.ProfileVault
import kz.galriza.voda.routing.ExitTransport
import kz.galriza.voda.routing.ForegroundFlowLookup
import kz.galriza.voda.routing.RouteModeAdapter
import kz.galriza.voda.routing.RoutePolicy
import kz.galriza.voda.routing.RouteTarget
import kz.galriza.voda.routing.RoutingMode
import kz.galriza.voda.routing.RoutingModeStore
import kz.galriza.voda.routing.TrafficJournal
import kz.galriza.voda.routing.TransportEndpoint
import kz.galriza.voda.routing.TransportManager
import kz.galriza.voda.routing.VodaRouter

/**
 * The VPN session: exit listeners, the local router, the TUN core and the network callback, all
 * started and closed on one worker thread. Every START, RESTART and STOP bumps the command epoch,
 * so a start that a later command overtook gives up between its steps.
 */
class VodaVpnService : VpnService() {
    /**
     * Counter that every command bumps on the calling thread. A start keeps the number it was
     * given and is treated as overtaken once isCurrent no longer accepts that number.
     */
    private val commands = ConnectionCommandEpoch()
    @Volatile private var startCommand = 0L
    /**
     * One daemon thread, so starts, stops, rule syncs and teardown run strictly one after another
     * in submission order and never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "voda-vpn").apply { isDaemon = true } }

    // Written and read on the worker only.
    private var awgStarted = false
    /**
     * Stays null when the profile has no realityRussia entry.
     */
    private var reality: RealityTransportCore? = null
    private var flows: ForegroundFlowLookup? = null
    private var router: VodaRouter? = null
    private var core: VodaTunCore? = null
    private var networkCallback: NetworkMonitorCallback? = null
    /**
     * policy and control are kept so that ACTION_SYNC_RULES can resync rules. Both are null while
     * no session is up, and then that action does nothing.
     */
    private var policy: RoutePolicy? = null
    private var control: ControlPlaneClient? = null

    /**
     * Returns START_STICKY for the four known actions. The system may therefore recreate the
     * service later with a null intent, which is resolved from the auto-start flag below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is the system restarting the sticky service: it connects again only
        // while the user left the VPN on.
        val action = intent?.action ?: if (VpnStateStore.isAutoStart(this)) ACTION_START else null
        DiagnosticLog.record(this, "service-command", "action" to action)
        when (action) {
            ACTION_START, ACTION_RESTART -> {
                // The service goes foreground here on the main thread, so the notification is
                // already up while the queued start is still waiting for the worker.
                startForeground(NOTIFICATION_ID, notification())
                VpnStateStore.setStarting(this)
                // The number is taken now, not on the worker, so a STOP that arrives while this
                // start is still queued already makes it stale.
                val command = commands.incrementAndGet()
                worker.execute { startSession(command, startId) }
            }
            ACTION_STOP -> {
                // Bumping the counter makes a start in progress throw at its next check. This stop
                // runs after that start on the worker and clears whatever it left.
                commands.incrementAndGet()
                worker.execute {
                    stopSession()
                    DiagnosticLog.record(this, "vpn-stopped")
                    VpnStateStore.setStopped(this)
                    // Clearing auto-start keeps a later sticky restart with a null intent from
                    // reconnecting.
                    VpnStateStore.setAutoStart(this, false)
                    finish(startId)
                }
            }
            ACTION_SYNC_RULES -> {
                startForeground(NOTIFICATION_ID, notification())
                worker.execute { policy?.let { control?.syncRules(it) } }
            }
            else -> {
                // Unknown action, or a null intent with auto-start off: the service stops this
                // start and asks not to be recreated.
                stopSelf(startId)
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Makes any queued or running start give up at its next check before this teardown runs.
        commands.incrementAndGet()
        worker.execute {
            stopSession()
            // Android ended the service (the VPN was revoked, say): no session is left running.
            VpnStateStore.state.value.let { if (it.running || it.starting) VpnStateStore.setStopped(this) }
        }
        // shutdown still runs the tasks already queued, this teardown included, but accepts no new
        // ones.
        worker.shutdown()
        super.onDestroy()
    }

    fun protectSocket(socket: Socket): Boolean = protect(socket)

    fun protectDatagram(socket: DatagramSocket): Boolean = protect(socket)

    /**
     * Throws once any later command has bumped the counter past startCommand. startSession calls
     * it between steps, so an overtaken start stops at the next step boundary.
     */
    fun ensureStartNotCancelled() {
        if (!commands.isCurrent(startCommand)) throw CancellationException("VPN start cancelled by a later command")
    }

    private fun startSession(command: Long, startId: Int) {
        // Recorded before the first check, so every check in this start compares against this
        // start's own number.
        startCommand = command
        try {
            ensureStartNotCancelled()
            // A running session (RESTART, or START while running) is closed first.
            stopSession()
            ensureStartNotCancelled()
            val profile = ProfileVault(this).load()
            // No profile: the state becomes stopped with a message asking for a QR code, and the
            // service finishes, with nothing yet started.
            if (profile == null) {
                VpnStateStore.setStopped(this, "Сначала добавьте QR-код")
                DiagnosticLog.record(this, "vpn-start-no-profile")
                finish(startId)
                return
            }
            DiagnosticLog.record(this, "profile-loaded", "version" to profile.version)
            AwgTransportService.start(
                this,
                profile.russia,
                profile.finland,
                profile.chain,
                profile.germany,
                profile.kazakhstan,
                profile.finland2,
            )
            // Set right after the call, so stopSession stops AwgTransportService only for a start
            // that actually reached it.
            awgStarted = true
            ensureStartNotCancelled()
            // The Reality core receives a cancellation check, so a later command can also abort it
            // in the middle of its own start.
            profile.realityRussia?.let { russia ->
                reality = RealityTransportCore(this, russia, profile.realityFinland, profile.realityChain, profile.realityGermany)
                    .also { it.start(checkCancelled = EnsureStartNotCancelledRef(this)) }
            }
            // One endpoint per exit present in the profile: up to six AWG routes and four Reality
            // routes, and listOfNotNull drops the missing ones. Example: a profile with only
            // russia and finland2 yields two AWG endpoints.
            val endpoints = listOfNotNull(
                profile.russia?.let { TransportEndpoint(RouteTarget.RUSSIA, ExitTransport.AWG2, AwgTransportService.RUSSIA_PORT) },
                profile.finland?.let { TransportEndpoint(RouteTarget.FINLAND, ExitTransport.AWG2, AwgTransportService.FINLAND_PORT) },
                profile.chain?.let { TransportEndpoint(RouteTarget.CHAIN, ExitTransport.AWG2, AwgTransportService.CHAIN_PORT) },
                profile.germany?.let { TransportEndpoint(RouteTarget.GERMANY, ExitTransport.AWG2, AwgTransportService.GERMANY_PORT) },
                profile.kazakhstan?.let { TransportEndpoint(RouteTarget.KAZAKHSTAN, ExitTransport.AWG2, AwgTransportService.KAZAKHSTAN_PORT) },
                profile.finland2?.let { TransportEndpoint(RouteTarget.FINLAND2, ExitTransport.AWG2, AwgTransportService.FINLAND2_PORT) },
                profile.realityRussia?.let { TransportEndpoint(RouteTarget.RUSSIA, ExitTransport.REALITY, RealityTransportCore.RUSSIA_PORT) },
                profile.realityFinland?.let { TransportEndpoint(RouteTarget.FINLAND, ExitTransport.REALITY, RealityTransportCore.FINLAND_PORT) },
                profile.realityChain?.let { TransportEndpoint(RouteTarget.CHAIN, ExitTransport.REALITY, RealityTransportCore.CHAIN_PORT) },
                profile.realityGermany?.let { TransportEndpoint(RouteTarget.GERMANY, ExitTransport.REALITY, RealityTransportCore.GERMANY_PORT) },
            )
            // Every endpoint starts out disabled; setReady below enables only those whose listener
            // answered.
            val manager = TransportManager(endpoints)
            // The AWG listeners come up in AwgTransportService; each exit is enabled once its
            // listener answers, and one that never does stays disabled.
            val deadline = System.currentTimeMillis() + LISTENER_WAIT_MS
            // The deadline is shared by all endpoints, so the whole wait is about five seconds in
            // total, not per endpoint. If the first listener takes 4.9 s, the rest get only the
            // remaining 0.1 s of polling plus a final connect attempt.
            endpoints.forEach { endpoint ->
                while (!listenerAnswers(endpoint.localPort) && System.currentTimeMillis() < deadline) {
                    // Checked on every 50 ms poll, so a STOP never has to wait out the full
                    // listener window.
                    ensureStartNotCancelled()
                    Thread.sleep(LISTENER_POLL_MS)
                }
                // Tried again after the loop, because the loop also ends when the deadline passes;
                // only an answer here enables the exit.
                if (listenerAnswers(endpoint.localPort)) manager.setReady(endpoint.route, endpoint.transport, true)
            }
            ensureStartNotCancelled()
            // Also kept in the field so ACTION_SYNC_RULES can reuse it.
            val policy = RoutePolicy(this).also { this.policy = it }
            val control = ControlPlaneClient(this, profile.control, profile.clientName).also { this.control = it }
            // Read once per start: both RouteModeAdapter and the chain check below use this value
            // for the whole session.
            val mode = RoutingModeStore.get(this)
            // The router gets this service through ProtectSocketRef and ProtectDatagramRef, and
            // the transport manager with only the exits that answered enabled.
            router = VodaRouter(
                policy,
                TrafficJournal(this, profile.clientName, control),
                ProtectSocketRef(this),
                ProtectDatagramRef(this),
                ForegroundFlowLookup(this).also { flows = it },
                transports = manager,
                routeModeAdapter = RouteModeAdapter(mode, RussianAddressRef(policy)),
            ).also { it.start() }
            ensureStartNotCancelled()
            // Stays CHAIN_INACTIVE with no reason unless the mode is CHAIN.
            var chainStatus = CHAIN_INACTIVE
            var chainReason: String? = null
            if (mode == RoutingMode.CHAIN) {
                // Fail closed: without a chain endpoint that answers, CHAIN traffic gets no exit.
                val outcome = ChainReadiness(CHAIN_WINDOW_MS, CHAIN_ATTEMPT_TIMEOUT_MS, CHAIN_BACKOFF_MS)
                    .await(manager, endpoints) { endpoint, timeoutMs, _ ->
                        ensureStartNotCancelled()
                        // Each attempt first checks for cancellation, then runs a SOCKS check on
                        // the endpoint's loopback port. ChainReadiness is given a 4 s window, 2 s
                        // per attempt and 250 ms backoff.
                        SocksConnectProbe.check(endpoint.localPort, timeoutMs)
                    }
                DiagnosticLog.record(this, "vpn-chain-readiness", "ready" to outcome.ready, "attempts" to outcome.attempts, "elapsed_ms" to outcome.elapsedMs)
                // A chain that never became ready does not abort the start: the session still
                // comes up, and the state reports chain unavailable with a reason.
                chainStatus = if (outcome.ready) CHAIN_AVAILABLE else CHAIN_UNAVAILABLE
                chainReason = if (outcome.ready) null else CHAIN_UNAVAILABLE_REASON
            }
            ensureStartNotCancelled()
            // The TUN core is started only after the router exists and the chain check has
            // finished.
            core = VodaTunCore(this).also { it.start() }
            ensureStartNotCancelled()
            val connectivity = getSystemService(ConnectivityManager::class.java)
            // Concurrent set, because the network callback writes to it from the callback thread
            // while refreshPhysicalNetwork reads it.
            val lost = ConcurrentHashMap.newKeySet<Network>()
            networkCallback = NetworkMonitorCallback(lost, connectivity, this).also {
                // The NOT_VPN capability keeps this VPN, and any other VPN, out of the networks
                // the callback follows.
                connectivity.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    it,
                )
            }
            // Pins an underlying network right away rather than waiting for the first callback.
            refreshPhysicalNetwork(connectivity, this, lost)
            ensureStartNotCancelled()
            DiagnosticLog.record(this, "vpn-running", "mode" to mode.wireValue, "chain" to chainStatus)
            // Auto-start is set only after a complete start, so a sticky restart with a null
            // intent reconnects only a session that had reached running.
            VpnStateStore.setRunning(this, chainStatus, chainReason)
            VpnStateStore.setAutoStart(this, true)
            control.syncRules(policy)
        } catch (cancelled: CancellationException) {
            // The later command owns the state and closes whatever this start opened.
            DiagnosticLog.record(this, "vpn-start-cancelled")
            // Only this start's leftovers are closed. The state and finish() are left to the
            // command that overtook it.
            stopSession()
        } catch (error: Throwable) {
            DiagnosticLog.recordError(this, "vpn-start-failed", error)
            stopSession()
            // Errors without a message get a generic connection-failure text.
            VpnStateStore.setStopped(this, error.message ?: "Не удалось подключиться")
            finish(startId)
        }
    }

    /** stopSelf(startId) leaves the service up when a newer command has arrived since. */
    private fun finish(startId: Int) {
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    /** Closes the session in reverse start order; safe to repeat. */
    private fun stopSession() {
        // runCatching, since unregisterNetworkCallback throws for a callback that is not
        // registered.
        networkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        }
        // Each field is nulled right after its close, so a second call finds nothing left to
        // close.
        networkCallback = null
        core?.stop()
        core = null
        router?.close()
        router = null
        flows?.close()
        flows = null
        policy = null
        control = null
        reality?.close()
        reality = null
        // AWG is stopped only if this session started it, which the awgStarted flag records.
        if (awgStarted) AwgTransportService.stop(this)
        awgStarted = false
    }

    private fun listenerAnswers(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(LOOPBACK, port), LISTENER_CONNECT_TIMEOUT_MS) }
    }.isSuccess

    /**
     * Runs on every START, RESTART and SYNC_RULES; creating a channel whose id already exists does
     * not add a second one.
     */
    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ВОДА", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("ВОДА")
            .setContentText("Защищённое подключение")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "kz.galriza.voda.START"
        const val ACTION_STOP = "kz.galriza.voda.STOP"
        const val ACTION_RESTART = "kz.galriza.voda.RESTART"
        const val ACTION_SYNC_RULES = "kz.galriza.voda.SYNC_RULES"
        private const val CHANNEL_ID = "voda_vpn"
        private const val NOTIFICATION_ID = 1
        private const val LOOPBACK = "127.0.0.1"
        private const val LISTENER_WAIT_MS = 5_000L
        private const val LISTENER_POLL_MS = 50L
        private const val LISTENER_CONNECT_TIMEOUT_MS = 150
        private const val CHAIN_WINDOW_MS = 4_000L
        private const val CHAIN_ATTEMPT_TIMEOUT_MS = 2_000L
        private const val CHAIN_BACKOFF_MS = 250L

        /**
         * Pins the VPN to the validated INTERNET, NOT_VPN network that is not in [lost], else the
         * first such network; with none, the system default is used.
         */
        fun refreshPhysicalNetwork(connectivity: ConnectivityManager, service: VodaVpnService, lost: Set<Network>) {
            // A network is a candidate only if the callback has not reported it lost, it has known
            // capabilities, and it offers both INTERNET and NOT_VPN.
            val candidates = connectivity.allNetworks.filter { network ->
                network !in lost && connectivity.getNetworkCapabilities(network)?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                } == true
            }
            // Example: with Wi‑Fi unvalidated and mobile validated, mobile is chosen even if Wi‑Fi
            // comes first in the list. With no candidates the result is null.
            val physical = candidates.firstOrNull {
                connectivity.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            } ?: candidates.firstOrNull()
            service.setUnderlyingNetworks(physical?.let { arrayOf(it) })
            DiagnosticLog.record(service, "physical-network", "network" to physical, "lost" to lost.size)
        }
    }
}
