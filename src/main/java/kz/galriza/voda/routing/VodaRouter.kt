/*
 * Runs a loopback SOCKS5 server that authenticates local clients and takes CONNECT and UDP
 * ASSOCIATE requests. Each outbound leg opens either as a protected direct socket or as a SOCKS5
 * session through a local exit proxy chosen by the transport selector. A CONNECT is classified by
 * the policy and the mode adapter. When the route is unknown or must be inspected, the router
 * sends success first, reads the client's first bytes, takes the TLS SNI or HTTP Host, and then
 * reclassifies or races the candidate routes, caching each winner. Connected pairs are pumped by
 * two copy tasks on one shared cached thread pool. UDP associations relay SOCKS5-framed datagrams
 * into per-destination flows and watch DNS answers so the policy learns host mappings; `close()`
 * tears down every tracked socket and shuts the executor down.
 */
package kz.galriza.voda.routing

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Local SOCKS5 server that sends each TCP connection and UDP flow either
 * directly or through a local exit proxy.
 */
class VodaRouter(
    private val policy: RoutePolicy,
    private val journal: TrafficJournal,
    private val protectTcp: (Socket) -> Boolean,
    private val protectUdp: (DatagramSocket) -> Boolean,
    private val appFlows: AppFlowLookup = AppFlowLookup.NONE,
    private val listenPort: Int = DEFAULT_PORT,
    private val unknownServiceIdHint: String? = null,
    private val russiaProxyPort: Int = RUSSIA_PROXY_PORT,
    private val finlandProxyPort: Int = FINLAND_PROXY_PORT,
    private val transports: ExitTransportSelector = FixedExitTransportSelector(
        russiaProxyPort = russiaProxyPort,
        finlandProxyPort = finlandProxyPort,
    ),
    private val encryptedDnsFallback: EncryptedDnsFallback = EncryptedDnsFallback(),
    private val routeModeAdapter: RouteModeAdapter = RouteModeAdapter(RoutingMode.AUTOMATIC),
) : AutoCloseable {
    /**
     * Listening socket, null until `start()` binds it; the accept loop stops when it reads null
     * here.
     */
    private var server: ServerSocket? = null
    /**
     * Gates the accept loop, the UDP receive loops and `trackSocket`. It changes only through
     * compareAndSet, so `start()` and `close()` each take effect once per transition.
     */
    private val running = AtomicBoolean(false)
    /**
     * Client handlers, both copy directions of each bridge, progress reporters and every UDP
     * receive loop each hold a thread for their whole lifetime, so the pool is a cached one that
     * grows on demand. Daemon threads do not keep the process alive.
     */
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "voda-router").apply { isDaemon = true }
    }
    /**
     * Built lazily, so no probe exists until the first direct HTTPS decision asks for
     * verification. Its connect callback reuses this router's `connect` with a 2,500 ms timeout,
     * so probe sockets are tracked and use the same exit transports.
     */
    private val geoRestrictionProbe by lazy {
        GeoRestrictionProbe(executor) { verdictRoute, domain, port ->
            connect(verdictRoute, Destination(domain, port), domain, GEO_PROBE_CONNECT_TIMEOUT_MS)
        }
    }
    /**
     * Live UDP associations. `close()` closes them all, and each association removes itself when
     * its control connection ends.
     */
    private val associations = ConcurrentHashMap.newKeySet<UdpAssociation>()
    /**
     * Every TCP socket accepted or opened while running. `close()` force-closes them to unblock
     * threads stuck in reads; `bridge` removes its pair when done, and closed sockets are pruned
     * on each insert.
     */
    private val tcpSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Route race winners keyed by `raceCacheKey`. Expired entries are removed only when
     * `cachedRaceTarget` reads them.
     */
    private val raceWinners = ConcurrentHashMap<String, CachedRaceWinner>()
    /**
     * Shared per-route health used to order race candidates, record successes and failures, and
     * derive learning signals.
     */
    private val adaptiveCore = AdaptiveRouteCore()

    /**
     * Registers the socket first and then checks `running`, which closes the window against a
     * concurrent `close()`. Either `close()` snapshots the set after the add and closes the
     * socket, or this check sees the flag already false and closes it here, throwing so the caller
     * opens nothing more. Pruning closed sockets first keeps the set from growing with sockets
     * that never reach `bridge`.
     */
    private fun trackSocket(socket: Socket): Socket {
        tcpSockets.removeIf(Socket::isClosed)
        tcpSockets.add(socket)
        if (!running.get()) {
            tcpSockets.remove(socket)
            socket.close()
            throw IOException("Router is stopping")
        }
        return socket
    }

    /**
     * A second call while running returns at once. If binding fails, the flag is reset so a later
     * `start()` can retry, and the bind error propagates. The server binds only to the loopback
     * host with a backlog of 64.
     */
    fun start() {
        if (!running.compareAndSet(false, true)) return
        server = runCatching {
            ServerSocket(listenPort, 64, InetAddress.getByName(LOOPBACK_HOST)).apply {
                reuseAddress = true
            }
        }.onFailure { running.set(false) }.getOrThrow()
        journal.diagnostic("router-listening", "host" to LOOPBACK_HOST, "port" to listenPort)
        // The accept loop runs on the shared executor, so `start()` returns as soon as the socket
        // is bound.
        executor.execute { acceptLoop() }
    }

    /**
     * Accepts clients until `running` is false. Closing the server socket in `close()` makes
     * `accept` throw a SocketException, which ends the loop once the flag is down. Other I/O
     * errors are logged and the loop keeps accepting.
     */
    private fun acceptLoop() {
        while (running.get()) {
            try {
                val client = server?.accept() ?: break
                // Tracked before any handling, so `close()` can reach this client even while its
                // handler thread waits.
                trackSocket(client)
                tuneTcp(client)
                journal.diagnostic("router-client-accepted")
                try {
                    // If the executor has been shut down, the accepted client cannot be served and
                    // is closed right away.
                    executor.execute { handleClient(client) }
                } catch (_: RejectedExecutionException) {
                    runCatching { client.close() }
                }
            } catch (_: SocketException) {
                if (!running.get()) break
            } catch (_: RejectedExecutionException) {
                if (!running.get()) break
            } catch (error: IOException) {
                journal.diagnosticError("router-accept-error", error)
                if (!running.get()) break
            }
        }
    }

    /**
     * True only after `start()` has bound the server and before `close()` clears the flag.
     */
    fun isReady(): Boolean = running.get() && server?.isBound == true

    /**
     * Order matters here. The server closes first so nothing new is accepted. Then associations
     * close, which also closes their control sockets. Every tracked TCP socket is closed next,
     * which breaks blocking reads, and finally `shutdownNow` interrupts the workers, with up to
     * two seconds to finish.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) return
        journal.diagnostic("router-stopping", "udp_associations" to associations.size)
        runCatching { server?.close() }
        associations.toList().forEach { association -> runCatching { association.close() } }
        tcpSockets.toList().forEach { socket -> runCatching { socket.close() } }
        tcpSockets.clear()
        executor.shutdownNow()
        runCatching { executor.awaitTermination(2, TimeUnit.SECONDS) }
    }

    /**
     * Reads the SOCKS5 request after the method handshake: version, command, one reserved byte,
     * then the address and port. CONNECT and UDP ASSOCIATE take over the socket for their whole
     * lifetime. Any exception, including a handshake failure, is logged and closes the client.
     */
    private fun handleClient(client: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(client.getInputStream()))
            val output = DataOutputStream(BufferedOutputStream(client.getOutputStream()))
            authenticate(input, output)
            requireSocksVersion(input)
            val command = input.readUnsignedByte()
            // Reserved byte of the request header, read only to advance the stream.
            input.readUnsignedByte()
            val destination = readDestination(input)
            journal.diagnostic("router-request", "command" to command, "host" to destination.host, "port" to destination.port)
            when (command) {
                COMMAND_CONNECT -> handleConnect(client, input, output, destination)
                COMMAND_UDP_ASSOCIATE -> handleUdpAssociate(client, input, output)
                else -> {
                    // Any other command, such as BIND, gets reply 7 and the connection ends.
                    writeReply(output, REPLY_COMMAND_NOT_SUPPORTED)
                    client.close()
                }
            }
        } catch (error: Exception) {
            journal.diagnosticError("router-client-error", error)
            runCatching { client.close() }
        }
    }

    /**
     * When the client offers both methods, username/password is chosen over no-auth; for example,
     * methods [0, 2] select 2. If neither is offered, 0xff is sent and the handshake fails. The
     * sub-negotiation reads a version byte, a length-prefixed username and a length-prefixed
     * password, then answers status 0 on a match with the router credentials and 1 otherwise.
     */
    private fun authenticate(input: DataInputStream, output: DataOutputStream) {
        requireSocksVersion(input)
        val methods = ByteArray(input.readUnsignedByte())
        input.readFully(methods)
        val selected = when {
            methods.any { (it.toInt() and 0xff) == AUTH_USERNAME_PASSWORD } -> AUTH_USERNAME_PASSWORD
            methods.any { (it.toInt() and 0xff) == AUTH_NONE } -> AUTH_NONE
            else -> AUTH_NO_ACCEPTABLE
        }
        // The selection is written before any failure is thrown, so a client offering no usable
        // method still gets the 0xff answer.
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), selected.toByte()))
        output.flush()
        if (selected == AUTH_NO_ACCEPTABLE) throw IOException("No supported SOCKS authentication")
        if (selected == AUTH_USERNAME_PASSWORD) {
            if (input.readUnsignedByte() != AUTH_VERSION) throw IOException("Invalid auth version")
            val username = ByteArray(input.readUnsignedByte()).also(input::readFully).toString(Charsets.UTF_8)
            val password = ByteArray(input.readUnsignedByte()).also(input::readFully).toString(Charsets.UTF_8)
            // Both fields must equal the companion credentials exactly; their bytes are decoded as
            // UTF-8 before comparison.
            val accepted = username == ROUTER_USERNAME && password == ROUTER_PASSWORD
            output.write(
                byteArrayOf(AUTH_VERSION.toByte(), (if (accepted) REPLY_SUCCESS else 1).toByte()),
            )
            output.flush()
            if (!accepted) throw IOException("SOCKS authentication failed")
        }
    }

    /**
     * Picks a route for a CONNECT and connects it. The steps run in this order: app attribution,
     * policy decision, an encrypted-DNS override, an optional geo-restriction probe that can
     * switch direct traffic to FINLAND, and then one of three paths. The paths are payload
     * inspection, an unknown-route race, or a plain connect. The success reply is sent only on the
     * plain path and only after the outbound socket connects.
     */
    private fun handleConnect(
        client: Socket,
        clientInput: DataInputStream,
        clientOutput: DataOutputStream,
        destination: Destination,
    ) {
        // The app is looked up by TCP protocol and remote endpoint; it may be null, and later
        // steps treat null as no app.
        val appIdentity = appFlows.match(
            protocol = IpPacketFlowParser.PROTOCOL_TCP,
            remoteHost = destination.host,
            remotePort = destination.port,
        )
        // Declared `var` because the encrypted-DNS override and the geo probe may replace it.
        var decision = decide(
            host = destination.host,
            app = appIdentity,
        )
        // Derived from the raw destination host, not the classified domain, and reused in every
        // journal record for this request.
        val networkPrefix = privacyNetworkPrefix(destination.host)
        // Kept apart from `decision`, so the geo probe keys on the domain chosen by the first
        // classification even after an override.
        val classifiedDomain = decision.domain
        journal.diagnostic(
            "router-decision",
            "host" to (classifiedDomain ?: destination.host),
            "route" to decision.target,
            "unknown_test" to decision.isUnknownTest,
            "app_package" to appIdentity?.packageName,
            "service" to appIdentity?.serviceId,
            "attribution" to appIdentity?.attributionConfidence,
        )
        // Every `tcpConnectMs` recorded for this request is measured from this moment, so it
        // includes classification and probing time.
        val requestStartedAt = System.nanoTime()
        val encryptedDns = encryptedDnsTarget(
            destinationPort = destination.port,
            domain = decision.domain,
            app = appIdentity,
            destinationHost = destination.host,
        )
        // The override rebuilds the decision from only its target and domain, so any other fields
        // of the earlier decision take the constructor defaults.
        if (encryptedDns != null) {
            decision = RouteDecision(encryptedDns, decision.domain)
            journal.record(
                host = decision.domain,
                route = encryptedDns,
                outcome = "encrypted-dns-passthrough",
                tcpConnectMs = elapsed(requestStartedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = networkPrefix,
            )
            journal.diagnostic(
                "encrypted-dns-passthrough",
                "host" to (decision.domain ?: "hidden"),
                "route" to encryptedDns,
            )
        }
        // The probe runs only for a direct HTTPS decision that asks for verification and has a
        // known domain; IP-only requests are never probed.
        if (
            decision.target == RouteTarget.DIRECT &&
            decision.verifyDirectAvailability &&
            destination.port == HTTPS_PORT &&
            classifiedDomain != null
        ) {
            val verdict = geoRestrictionProbe.evaluate(classifiedDomain)
            if (verdict.checked) {
                journal.diagnostic(
                    "geo-restriction-probe",
                    "domain" to classifiedDomain,
                    "cached" to verdict.cached,
                    "direct" to verdict.directVerdict,
                    "direct_status" to verdict.directStatus,
                    "finland" to verdict.finlandVerdict,
                    "finland_status" to verdict.finlandStatus,
                )
            }
            // A restriction verdict is learned by the policy every time, but the journal outcome
            // is written only when the verdict was freshly measured, not served from the probe's
            // cache.
            if (verdict.preferFinland) {
                policy.learnRestrictionFinland(classifiedDomain)
                if (!verdict.cached) {
                    journal.record(
                        host = classifiedDomain,
                        route = RouteTarget.FINLAND,
                        outcome = "direct-restricted-fi-ok",
                        tcpConnectMs = elapsed(requestStartedAt),
                        port = destination.port,
                        appPackage = appIdentity,
                        networkClass = networkPrefix,
                    )
                }
                decision = RouteDecision(
                    target = RouteTarget.FINLAND,
                    domain = classifiedDomain,
                )
            }
        }
        // Payload inspection is checked before the unknown-test flag, so a decision with both set
        // takes the fixed-classification path.
        if (decision.inspectInitialPayload) {
            handleFixedClassificationConnect(
                client = client,
                clientInput = clientInput,
                clientOutput = clientOutput,
                destination = destination,
                initialDecision = decision,
                startedAt = requestStartedAt,
                appIdentity = appIdentity,
            )
            return
        }
        // The unknown path returns on its own, so `connection` is only ever assigned from the
        // plain connect branch.
        val connection = if (decision.isUnknownTest) {
            handleUnknownConnect(client, clientInput, clientOutput, destination, decision, requestStartedAt, appIdentity)
            return
        } else {
            try {
                connect(decision.target, destination, decision.domain)
            } catch (error: IOException) {
                journal.diagnosticError("router-primary-connect-error", error)
                // On a failed connect, the client gets reply 4 before any success was sent, and
                // the failure is journaled as `connect-failed`.
                writeReply(clientOutput, REPLY_HOST_UNREACHABLE)
                journal.record(
                    host = decision.domain,
                    route = decision.target,
                    outcome = "connect-failed",
                    tcpConnectMs = elapsed(requestStartedAt),
                    port = destination.port,
                    appPackage = appIdentity,
                    networkClass = networkPrefix,
                )
                client.close()
                return
            }
        }
        // `replyAlreadySent` is false because on this path the client has not yet been told the
        // connection succeeded.
        completeConnectedStream(
            client = client,
            clientOutput = clientOutput,
            outbound = connection,
            destination = destination,
            decision = decision,
            startedAt = requestStartedAt,
            appIdentity = appIdentity,
            replyAlreadySent = false,
        )
    }

    /**
     * Tells the client the connection succeeded before any outbound socket exists, so the client
     * sends its first bytes. Those bytes give an SNI or Host that may reclassify the route. If
     * they are absent, carry ECH, or name no host, the initial decision is used. Once success has
     * been sent, a later failure can only be shown by closing the client.
     */
    private fun handleFixedClassificationConnect(
        client: Socket,
        clientInput: DataInputStream,
        clientOutput: DataOutputStream,
        destination: Destination,
        initialDecision: RouteDecision,
        startedAt: Long,
        appIdentity: AppIdentity?,
    ) {
        // Clearing the inspection flag keeps the recorded decision from asking for another
        // inspection.
        var decision = initialDecision.copy(inspectInitialPayload = false)
        try {
            writeReply(clientOutput, REPLY_SUCCESS)
            // Null when the client sent nothing before the 8-second first-read timeout or closed
            // the stream; the connect then goes ahead with the initial decision.
            val first = readInitialPayload(client, clientInput)
            if (first == null) {
                journal.diagnostic("chain-first-packet-empty", "route" to RouteTarget.CHAIN)
            } else {
                val discovery = discoverInitialProtocol(first)
                if (!discovery.encryptedClientHello && discovery.host != null) {
                    // The reclassification passes `allowInitialInspection = false`, so it cannot
                    // ask for inspection again. It keeps the original destination host for the
                    // mode adapter.
                    decision = decide(
                        host = discovery.host,
                        app = appIdentity,
                        destinationHost = destination.host,
                        allowInitialInspection = false,
                    )
                    journal.diagnostic(
                        "chain-first-packet-classified",
                        "domain" to discovery.host,
                        "route" to decision.target,
                    )
                } else if (discovery.encryptedClientHello) {
                    journal.diagnostic("chain-first-packet-ech", "route" to RouteTarget.CHAIN)
                }
            }
            val stream = connect(decision.target, destination, decision.domain)
            // The bytes already taken from the client are forwarded before bridging; otherwise the
            // server would never see the start of the stream.
            if (first != null) writeInitial(stream, first)
            journal.record(
                host = decision.domain,
                route = decision.target,
                outcome = "chain-fixed-classified",
                tcpConnectMs = elapsed(startedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = privacyNetworkPrefix(destination.host),
            )
            completeConnectedStream(
                client = client,
                clientOutput = clientOutput,
                outbound = stream,
                destination = destination,
                decision = decision,
                startedAt = startedAt,
                appIdentity = appIdentity,
                replyAlreadySent = true,
            )
        } catch (error: IOException) {
            journal.diagnosticError("chain-fixed-classification-failed", error)
            journal.record(
                host = decision.domain,
                route = decision.target,
                outcome = "connect-failed",
                tcpConnectMs = elapsed(startedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = privacyNetworkPrefix(destination.host),
            )
            runCatching { client.close() }
        }
    }

    /**
     * Handles a destination the policy cannot classify. It sends success, requires a first
     * payload, then tries these in turn: a classified route from SNI or Host, a cached race
     * winner, a single fallback for payloads that cannot be replayed, and finally a sequential
     * race. Each path writes the captured payload to its outbound socket before bridging.
     */
    private fun handleUnknownConnect(
        client: Socket,
        clientInput: DataInputStream,
        clientOutput: DataOutputStream,
        destination: Destination,
        initialDecision: RouteDecision,
        startedAt: Long,
        appIdentity: AppIdentity?,
    ) {
        var decision = initialDecision
        val networkPrefix = privacyNetworkPrefix(destination.host)
        // Falls back to the constructor hint when no app was attributed; this value picks the race
        // candidates and the browser-only branches.
        val serviceId = appIdentity?.serviceId ?: unknownServiceIdHint
        try {
            writeReply(clientOutput, REPLY_SUCCESS)
            val initialPayload = readInitialPayload(client, clientInput)
                ?: throw IOException("Unknown connection sent no initial payload")
            val discovery = discoverInitialProtocol(initialPayload)
            val discoveredHost = discovery.host
            val encryptedClientHello = discovery.encryptedClientHello
            // Only two hidden-domain cases are journaled: a ClientHello carrying ECH, and HTTPS
            // traffic without a readable SNI.
            when {
                encryptedClientHello -> {
                    journal.diagnostic("tls-ech-domain-hidden", "destination" to destination.host)
                    journal.record(
                        host = decision.domain,
                        route = decision.target,
                        outcome = "domain-hidden-ech",
                        tcpConnectMs = elapsed(startedAt),
                        port = destination.port,
                        appPackage = appIdentity,
                        networkClass = networkPrefix,
                    )
                }
                discoveredHost == null && destination.port == HTTPS_PORT ->
                    journal.record(
                        host = decision.domain,
                        route = decision.target,
                        outcome = "domain-hidden-tls",
                        tcpConnectMs = elapsed(startedAt),
                        port = destination.port,
                        appPackage = appIdentity,
                        networkClass = networkPrefix,
                    )
            }
            val classifiedDecision = when {
                encryptedClientHello -> null
                discoveredHost != null -> {
                    // The IP-to-domain mapping learned from SNI or Host is stored in the policy
                    // before the route is decided from it.
                    policy.rememberDomainForHost(destination.host, discoveredHost)
                    // An encrypted-DNS override, when present, takes priority over the policy
                    // decision for the discovered host.
                    encryptedDnsTarget(
                        destinationPort = destination.port,
                        domain = discoveredHost,
                        app = appIdentity,
                        destinationHost = destination.host,
                    )?.let { target ->
                        RouteDecision(target, discoveredHost)
                    } ?: decide(discoveredHost, appIdentity, destination.host)
                }
                else -> null
            }
            if (classifiedDecision != null && !classifiedDecision.isUnknownTest) {
                decision = classifiedDecision
                // Computed again only to journal the passthrough outcome; the connect below uses
                // `decision` as already chosen.
                val encryptedDns = encryptedDnsTarget(
                    destinationPort = destination.port,
                    domain = discoveredHost,
                    app = appIdentity,
                    destinationHost = destination.host,
                )
                if (encryptedDns != null) {
                    journal.record(
                        host = decision.domain,
                        route = decision.target,
                        outcome = "encrypted-dns-passthrough",
                        tcpConnectMs = elapsed(startedAt),
                        port = destination.port,
                        appPackage = appIdentity,
                        networkClass = networkPrefix,
                    )
                }
                val outbound = connect(decision.target, destination, decision.domain)
                writeInitial(outbound, initialPayload)
                journal.record(
                    host = decision.domain,
                    route = decision.target,
                    outcome = "classified-from-first-packet",
                    tcpConnectMs = elapsed(startedAt),
                    port = destination.port,
                    appPackage = appIdentity,
                    networkClass = networkPrefix,
                )
                completeConnectedStream(
                    client,
                    clientOutput,
                    outbound,
                    destination,
                    decision,
                    startedAt,
                    appIdentity,
                    replyAlreadySent = true,
                )
                return
            }
            classifiedDecision?.let { decision = it }
            val raceKey = raceCacheKey(destination, decision.domain, appIdentity)
            // A cached winner gets one try with the shorter adaptive timeout. When it succeeds,
            // the whole stream runs to completion inside `runCatching`, so `isSuccess` means the
            // connection is already finished. When it fails, its health is marked down and the
            // entry is evicted before a fresh race.
            cachedRaceTarget(raceKey)?.let { cached ->
                val attempt = runCatching {
                    val stream = connect(cached, destination, decision.domain, ADAPTIVE_CONNECT_TIMEOUT_MS)
                    writeInitial(stream, initialPayload)
                    adaptiveCore.recordSuccess(cached)
                    decision = RouteDecision(cached, decision.domain)
                    journal.record(
                        host = decision.domain,
                        route = cached,
                        outcome = "route-race-cache-hit",
                        tcpConnectMs = elapsed(startedAt),
                        port = destination.port,
                        appPackage = appIdentity,
                        networkClass = networkPrefix,
                    )
                    completeConnectedStream(
                        client,
                        clientOutput,
                        stream,
                        destination,
                        decision,
                        startedAt,
                        appIdentity,
                        replyAlreadySent = true,
                    )
                }
                if (attempt.isSuccess) return
                if (attempt.exceptionOrNull() != null) {
                    val health = adaptiveCore.recordFailure(cached)
                    journal.diagnostic(
                        "route-sticky-failed",
                        "route" to cached,
                        "failures" to health.consecutiveFailures,
                        "blocked_until_ms" to health.blockedUntilMs,
                    )
                }
                raceWinners.remove(raceKey)
            }
            // A payload that cannot be replayed goes to exactly one route, DIRECT for the browser
            // service and RUSSIA otherwise, and its result is not cached.
            if (!isSafeToReplay(initialPayload)) {
                val fallback = if (serviceId == "browser") RouteTarget.DIRECT else RouteTarget.RUSSIA
                val stream = connect(fallback, destination, decision.domain)
                writeInitial(stream, initialPayload)
                decision = RouteDecision(fallback, decision.domain)
                journal.record(
                    host = decision.domain,
                    route = fallback,
                    outcome = "route-race-nonreplayable",
                    tcpConnectMs = elapsed(startedAt),
                    port = destination.port,
                    appPackage = appIdentity,
                    networkClass = networkPrefix,
                )
                completeConnectedStream(
                    client,
                    clientOutput,
                    stream,
                    destination,
                    decision,
                    startedAt,
                    appIdentity,
                    replyAlreadySent = true,
                )
                return
            }
            // The winning socket has already sent its first response, which was read out of it;
            // those bytes are written to the client before bridging or they would be lost.
            val winner = selectUnknownRoute(destination, decision.domain, initialPayload, serviceId)
            // The winner is cached for ten minutes (600,000 ms) of wall-clock time under the same
            // key the cache lookup uses.
            raceWinners[raceKey] = CachedRaceWinner(
                target = winner.target,
                expiresAtMs = System.currentTimeMillis() + RACE_WINNER_TTL_MS,
            )
            decision = RouteDecision(winner.target, decision.domain)
            clientOutput.write(winner.firstResponse)
            clientOutput.flush()
            journal.record(
                host = decision.domain,
                route = decision.target,
                outcome = "route-adaptive-selected",
                tcpConnectMs = elapsed(startedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = networkPrefix,
            )
            // The browser service never teaches the policy; only other services turn race evidence
            // into learned FINLAND or DIRECT routes.
            if (serviceId != "browser") {
                val signal = adaptiveCore.learningSignal(
                    RouteSelectionEvidence(winner.target, winner.failures, winner.skipped),
                )
                if (signal != null) {
                    // Only FINLAND and DIRECT signals change the policy, while every non-null
                    // signal is journaled.
                    when (signal.learn) {
                        RouteTarget.FINLAND -> policy.learnFinland(decision.domain)
                        RouteTarget.DIRECT -> policy.learnDirect(decision.domain)
                        else -> Unit
                    }
                    journal.record(
                        host = decision.domain,
                        route = signal.target,
                        outcome = signal.outcome,
                        tcpConnectMs = elapsed(startedAt),
                        port = destination.port,
                        appPackage = appIdentity,
                        networkClass = networkPrefix,
                    )
                }
            } else {
                journal.diagnostic(
                    "browser-private-route-selected",
                    "route" to winner.target,
                    "host" to (decision.domain ?: destination.host),
                )
            }
            completeConnectedStream(
                client,
                clientOutput,
                winner.socket,
                destination,
                decision,
                startedAt,
                appIdentity,
                replyAlreadySent = true,
            )
        } catch (error: IOException) {
            journal.diagnosticError("route-adaptive-failed", error)
            journal.record(
                host = decision.domain,
                route = decision.target,
                outcome = "ru-fi-direct-failed",
                tcpConnectMs = elapsed(startedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = networkPrefix,
            )
            runCatching { client.close() }
        }
    }

    /**
     * Tries candidates one after another in the adaptive order, all under a 7,000 ms total
     * deadline. Each try gets at most 2,500 ms to connect and 2,500 ms for the first response,
     * capped by the time left. For example, if the first candidate times out on connect and the
     * second times out waiting for a response, the third has about 2,000 ms. A success returns
     * from inside `runCatching`, so the code after the loop runs only when every candidate fails.
     */
    private fun selectUnknownRoute(
        destination: Destination,
        domain: String?,
        initialPayload: ByteArray,
        serviceId: String?,
    ): RaceSelection {
        val plan = adaptiveCore.candidateOrder(unknownRouteTargets(serviceId))
        val failures = mutableListOf<RouteAttemptFailure>()
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ADAPTIVE_TOTAL_TIMEOUT_MS)
        for (target in plan.candidates) {
            val remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            // Once the deadline has passed, the remaining candidates are not tried.
            if (remainingMs <= 0) break
            var connection: Socket? = null
            runCatching {
                // Clamped to at least 1 ms, because a socket timeout of 0 means waiting without
                // limit.
                val timeout = minOf(ADAPTIVE_CONNECT_TIMEOUT_MS.toLong(), remainingMs)
                    .coerceAtLeast(1L)
                    .toInt()
                connection = connect(target, destination, domain = domain, timeoutMs = timeout)
                val outbound = connection
                checkNotNull(outbound)
                writeInitial(outbound, initialPayload)
                val responseRemaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (responseRemaining <= 0) throw SocketTimeoutException("Adaptive route deadline")
                outbound.soTimeout = minOf(ADAPTIVE_RESPONSE_TIMEOUT_MS.toLong(), responseRemaining)
                    .coerceAtLeast(1L)
                    .toInt()
                val responseBuffer = ByteArray(FIRST_RESPONSE_MAX)
                // A single read is taken as the first response, holding up to 32 KiB; zero or
                // end-of-stream counts as a failed candidate.
                val responseSize = outbound.getInputStream().read(responseBuffer)
                if (responseSize <= 0) throw EOFException("$target closed before first response")
                // The response timeout is cleared so the bridged stream can sit idle for any
                // length of time.
                outbound.soTimeout = 0
                adaptiveCore.recordSuccess(target)
                journal.diagnostic(
                    "route-adaptive-selected",
                    "route" to target,
                    "host" to (domain ?: destination.host),
                    "failed_before" to failures.size,
                )
                return RaceSelection(
                    socket = outbound,
                    target = target,
                    firstResponse = responseBuffer.copyOf(responseSize),
                    failures = failures.toList(),
                    skipped = plan.skipped,
                )
            }.onFailure { failure ->
                runCatching { connection?.close() }
                failures.add(
                    RouteAttemptFailure(
                        target = target,
                        timedOut = failure is SocketTimeoutException,
                    ),
                )
                val health = adaptiveCore.recordFailure(target)
                journal.diagnostic(
                    "route-adaptive-candidate-failed",
                    "route" to target,
                    "error" to failure.javaClass.simpleName,
                    "failures" to health.consecutiveFailures,
                    "blocked_until_ms" to health.blockedUntilMs,
                )
            }
        }
        // Reached when every candidate failed or the deadline ran out before one answered.
        throw IOException("No route returned an initial response")
    }

    /**
     * Sends the success reply if needed and journals `connected`, then bridges until both
     * directions end and journals the byte counts. Telegram flows also get periodic progress
     * records and a rate diagnostic. The rate is bytes × 8 / ms, which is kilobits per second:
     * 1,000,000 bytes down in 2,000 ms gives 4,000.
     */
    private fun completeConnectedStream(
        client: Socket,
        clientOutput: DataOutputStream,
        outbound: Socket,
        destination: Destination,
        decision: RouteDecision,
        startedAt: Long,
        appIdentity: AppIdentity?,
        replyAlreadySent: Boolean,
    ) {
        val networkPrefix = privacyNetworkPrefix(destination.host)
        try {
            if (!replyAlreadySent) writeReply(clientOutput, REPLY_SUCCESS)
            journal.record(
                host = decision.domain,
                route = decision.target,
                outcome = "connected",
                tcpConnectMs = elapsed(startedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = networkPrefix,
            )
            val reportTransfer = { outcome: String, transfer: StreamTransfer ->
                journal.record(
                    host = decision.domain,
                    route = decision.target,
                    outcome = outcome,
                    tcpConnectMs = elapsed(startedAt),
                    port = destination.port,
                    appPackage = appIdentity,
                    bytesUp = transfer.bytesUp,
                    bytesDown = transfer.bytesDown,
                    durationMs = transfer.durationMs,
                    networkClass = networkPrefix,
                )
                if (appIdentity?.serviceId == "telegram") {
                    // A zero-length duration gives 0 so the division never runs on zero.
                    val rateKbps = if (transfer.durationMs > 0) {
                        transfer.bytesDown * 8 / transfer.durationMs
                    } else {
                        0L
                    }
                    journal.diagnostic(
                        "telegram-$outcome",
                        "route" to decision.target,
                        "bytes_up" to transfer.bytesUp,
                        "bytes_down" to transfer.bytesDown,
                        "duration_ms" to transfer.durationMs,
                        "rate_kbps" to rateKbps,
                    )
                }
            }
            // Only Telegram flows get a progress callback; null tells `bridge` not to start a
            // reporter.
            val progress = if (appIdentity?.serviceId == "telegram") {
                { transfer: StreamTransfer -> reportTransfer("stream-progress", transfer) }
            } else {
                null
            }
            val transfer = bridge(client, outbound, progress)
            reportTransfer("stream-complete", transfer)
        } catch (error: IOException) {
            journal.diagnosticError("router-stream-error", error)
            journal.record(
                host = decision.domain,
                route = decision.target,
                outcome = "stream-failed",
                tcpConnectMs = elapsed(startedAt),
                port = destination.port,
                appPackage = appIdentity,
                networkClass = networkPrefix,
            )
            // `bridge` closes both sockets itself, so this mainly covers a failure before
            // bridging, such as writing the reply.
            runCatching { outbound.close() }
            runCatching { client.close() }
        }
    }

    /**
     * The first read waits up to 8 s; once any bytes arrive, each further read waits only 750 ms.
     * Reading stops at 32 KiB, end of stream, a timeout, or once `initialPayloadTargetSize` says
     * enough has arrived. For example, a TLS record header that declares 512 bytes gives a target
     * of 517, and reading stops at 517 bytes. The socket timeout is restored to 0 whatever
     * happens, and null means nothing was read.
     */
    private fun readInitialPayload(client: Socket, input: DataInputStream): ByteArray? {
        val collected = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        client.soTimeout = FIRST_PAYLOAD_TIMEOUT_MS
        try {
            while (collected.size() < FIRST_PAYLOAD_MAX) {
                val count = try {
                    // The read length is capped so the collected bytes never go past
                    // FIRST_PAYLOAD_MAX.
                    input.read(buffer, 0, minOf(buffer.size, FIRST_PAYLOAD_MAX - collected.size()))
                } catch (_: SocketTimeoutException) {
                    break
                }
                if (count < 0) break
                if (count == 0) continue
                collected.write(buffer, 0, count)
                val payload = collected.toByteArray()
                val expectedSize = initialPayloadTargetSize(payload, FIRST_PAYLOAD_MAX)
                // A null target means the format cannot be sized yet, so reading continues.
                if (expectedSize != null && payload.size >= expectedSize) break
                client.soTimeout = FIRST_PAYLOAD_FOLLOWUP_TIMEOUT_MS
            }
        } finally {
            client.soTimeout = 0
        }
        return collected.toByteArray().takeIf(ByteArray::isNotEmpty)
    }

    /**
     * Copies each direction on its own executor task and blocks the caller until both finish, as
     * counted by a two-count latch. When one side ends its input, the copy half-closes the other
     * socket's output so the peer sees end of stream while the opposite direction keeps flowing.
     * Both sockets are closed and untracked afterwards, and the totals are returned.
     */
    private fun bridge(
        client: Socket,
        outbound: Socket,
        progress: ((StreamTransfer) -> Unit)?,
    ): StreamTransfer {
        tuneTcp(client)
        tuneTcp(outbound)
        val startedAt = System.nanoTime()
        val bytesUp = AtomicLong()
        val bytesDown = AtomicLong()
        val done = CountDownLatch(2)
        try {
            fun copy(
                source: Socket,
                target: Socket,
                counter: AtomicLong,
            ) {
                executor.execute {
                    try {
                        val input = source.getInputStream()
                        val output = target.getOutputStream()
                        val buffer = ByteArray(STREAM_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            output.write(buffer, 0, read)
                            counter.addAndGet(read.toLong())
                        }
                        // Half-closing passes the end of stream on without cutting off the
                        // direction still sending.
                        runCatching { target.shutdownOutput() }
                    } catch (_: IOException) {
                        // Either peer closing ends this direction of the copy.
                    } finally {
                        done.countDown()
                    }
                }
            }
            copy(client, outbound, bytesUp)
            copy(outbound, client, bytesDown)

            // The reporter wakes every 30 s and reports only when a counter has changed. It stops
            // when both copies have finished or when it is interrupted, since an interrupted await
            // counts as done.
            progress?.let { report ->
                executor.execute {
                    var reportedUp = -1L
                    var reportedDown = -1L
                    while (!runCatching { done.await(STREAM_PROGRESS_INTERVAL_MS, TimeUnit.MILLISECONDS) }.getOrDefault(true)) {
                        val currentUp = bytesUp.get()
                        val currentDown = bytesDown.get()
                        if (currentUp != reportedUp || currentDown != reportedDown) {
                            reportedUp = currentUp
                            reportedDown = currentDown
                            report(
                                StreamTransfer(
                                    bytesUp = currentUp,
                                    bytesDown = currentDown,
                                    durationMs = (System.nanoTime() - startedAt) / 1_000_000,
                                ),
                            )
                        }
                    }
                }
            }
            // Wrapped so an interrupt from `shutdownNow` still reaches the cleanup in `finally`.
            runCatching { done.await() }
        } finally {
            runCatching { client.close() }
            runCatching { outbound.close() }
            tcpSockets.remove(client)
            tcpSockets.remove(outbound)
        }
        return StreamTransfer(
            bytesUp = bytesUp.get(),
            bytesDown = bytesDown.get(),
            durationMs = (System.nanoTime() - startedAt) / 1_000_000,
        )
    }

    /**
     * A UDP association lasts as long as its TCP control connection. The control socket is polled
     * with a 1 s timeout so the loop can notice a router shutdown. Bytes read from it are
     * discarded, and end of stream ends the association.
     */
    private fun handleUdpAssociate(
        control: Socket,
        controlInput: DataInputStream,
        controlOutput: DataOutputStream,
    ) {
        val association = UdpAssociation(control)
        associations.add(association)
        try {
            association.start(controlOutput)
            control.soTimeout = 1_000
            while (running.get() && !control.isClosed) {
                try {
                    if (controlInput.read() < 0) break
                } catch (_: SocketTimeoutException) {
                // UDP ASSOCIATE ends when the TCP control connection closes.
                }
            }
        } finally {
            association.close()
            associations.remove(association)
        }
    }

    /**
     * A direct route opens a tracked socket and asks the platform to keep it outside the tunnel; a
     * false answer is only logged. The socket then connects with the given timeout and is closed
     * if any step fails. Every proxy route, CHAIN included, goes through `connectThroughExit` with
     * the destination possibly rewritten from IPv6 to IPv4.
     */
    private fun connect(
        route: RouteTarget,
        destination: Destination,
        domain: String? = null,
        timeoutMs: Int = CONNECT_TIMEOUT_MS,
    ): Socket {
        return when (route) {
            RouteTarget.DIRECT -> Socket().apply {
                trackSocket(this)
                try {
                // Options are set before connecting because, in java.net, a receive buffer larger
                // than 64 KiB only takes effect if set before the connection is made; they are
                // applied again once connected.
                tuneTcp(this)
                if (!protectTcp(this)) journal.diagnostic("router-direct-tcp-already-bypassed")
                connect(InetSocketAddress(destination.host, destination.port), timeoutMs)
                tuneTcp(this)
                } catch (error: Exception) {
                    close()
                    throw error
                }
            }
            RouteTarget.RUSSIA,
            RouteTarget.FINLAND,
            RouteTarget.GERMANY,
            RouteTarget.KAZAKHSTAN,
            RouteTarget.FINLAND2,
            -> connectThroughExit(
                route = route,
                destination = proxyDestination(destination, domain),
                timeoutMs = timeoutMs,
            )
            RouteTarget.CHAIN -> connectThroughExit(
                route = RouteTarget.CHAIN,
                destination = proxyDestination(destination, domain),
                timeoutMs = timeoutMs,
            )
        }
    }

    /**
     * Tries the selector's endpoints for this route in order, reporting each success or failure
     * back to the selector. The first endpoint that completes a SOCKS5 CONNECT wins. CHAIN
     * journals a fail-closed diagnostic and, like every route here, never falls back to direct.
     * The last endpoint's error is rethrown.
     */
    private fun connectThroughExit(
        route: RouteTarget,
        destination: Destination,
        timeoutMs: Int,
    ): Socket {
        var lastError: IOException? = null
        val candidates = transports.candidates(route)
        if (candidates.isEmpty()) {
            if (route == RouteTarget.CHAIN) {
                journal.diagnostic("chain-fail-closed", "reason" to "no-healthy-transport")
            }
            throw IOException("No healthy transport for $route")
        }
        for (endpoint in candidates) {
            try {
                val socket = connectThroughProxy(endpoint.localPort, destination, timeoutMs)
                transports.reportSuccess(endpoint)
                journal.diagnostic(
                    "transport-connect-ok",
                    "route" to route,
                    "transport" to endpoint.transport,
                )
                return socket
            } catch (error: IOException) {
                lastError = error
                transports.reportFailure(endpoint)
                journal.diagnostic(
                    "transport-connect-failed",
                    "route" to route,
                    "transport" to endpoint.transport,
                    "error" to error.javaClass.simpleName,
                )
            }
        }
        if (route == RouteTarget.CHAIN) {
            journal.diagnostic("chain-fail-closed", "reason" to "all-transports-failed")
        }
        throw lastError ?: IOException("No transport for $route")
    }

    /**
     * The control socket must stay open for as long as the relay is used, because the proxy holds
     * the association only while it lives.
     */
    private data class ProxyUdpAssociation(
        val control: Socket,
        val relay: InetSocketAddress,
        val endpoint: TransportEndpoint,
    )

    private fun openProxyUdpAssociation(route: RouteTarget): ProxyUdpAssociation {
        var lastError: IOException? = null
        val candidates = transports.candidates(route)
        if (candidates.isEmpty()) {
            if (route == RouteTarget.CHAIN) {
                journal.diagnostic("chain-fail-closed", "reason" to "no-healthy-udp-transport")
            }
            throw IOException("No healthy UDP transport for $route")
        }
        for (endpoint in candidates) {
            var control: Socket? = null
            try {
                control = openProxySocket(endpoint.localPort)
                val input = DataInputStream(BufferedInputStream(control.getInputStream()))
                val output = DataOutputStream(BufferedOutputStream(control.getOutputStream()))
                negotiateNoAuth(input, output)
                output.writeByte(SOCKS_VERSION)
                output.writeByte(COMMAND_UDP_ASSOCIATE)
                output.writeByte(0)
                writeDestination(output, Destination("0.0.0.0", 0))
                output.flush()
                requireSocksVersion(input)
                if (input.readUnsignedByte() != REPLY_SUCCESS) throw IOException("Proxy rejected UDP")
                // Reserved byte of the proxy's reply.
                input.readUnsignedByte()
                val relayDestination = readDestination(input)
                val relayHost = relayDestination.host.takeUnless {
                    it == "0.0.0.0" || it == "::"
                } ?: LOOPBACK_HOST
                val association = ProxyUdpAssociation(
                    control = control,
                    relay = InetSocketAddress(relayHost, relayDestination.port),
                    endpoint = endpoint,
                )
                journal.diagnostic(
                    "transport-udp-associated",
                    "route" to route,
                    "transport" to endpoint.transport,
                )
                return association
            } catch (error: Exception) {
                control?.close()
                transports.reportFailure(endpoint)
                journal.diagnostic(
                    "transport-udp-failed",
                    "route" to route,
                    "transport" to endpoint.transport,
                    "error" to error.javaClass.simpleName,
                )
                // Non-I/O errors, such as a rejected address encoding, are wrapped so the loop
                // always keeps an IOException.
                lastError = error as? IOException ?: IOException(error)
            }
        }
        if (route == RouteTarget.CHAIN) {
            journal.diagnostic("chain-fail-closed", "reason" to "all-udp-transports-failed")
        }
        throw lastError ?: IOException("No UDP transport for $route")
    }

    /**
     * Rewrites only when `preferIpv4ForProxy` returns a different host, which happens only for an
     * IPv6 literal with a resolvable domain.
     */
    private fun proxyDestination(destination: Destination, domain: String?): Destination {
        val host = preferIpv4ForProxy(destination.host, domain)
        if (host != destination.host) {
            journal.diagnostic("router-ipv6-rewritten", "domain" to domain, "ipv4" to host)
        }
        return Destination(host = host, port = destination.port)
    }

    /**
     * Runs a no-auth SOCKS5 CONNECT against a local proxy. The whole reply, with status, reserved
     * byte and bound address, is read before the status is checked. Handshake reads use the
     * connect timeout set in `openProxySocket`, which is cleared to 0 on success. Any failure
     * closes the socket and surfaces as an IOException.
     */
    private fun connectThroughProxy(
        proxyPort: Int,
        destination: Destination,
        timeoutMs: Int = CONNECT_TIMEOUT_MS,
    ): Socket {
        val socket = openProxySocket(proxyPort, timeoutMs)
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
            negotiateNoAuth(input, output)
            output.writeByte(SOCKS_VERSION)
            output.writeByte(COMMAND_CONNECT)
            output.writeByte(0)
            writeDestination(output, destination)
            output.flush()
            requireSocksVersion(input)
            val reply = input.readUnsignedByte()
            input.readUnsignedByte()
            readDestination(input)
            if (reply != REPLY_SUCCESS) {
                throw IOException("Proxy connect failed: $reply")
            }
            socket.soTimeout = 0
            tuneTcp(socket)
            return socket
        } catch (error: Exception) {
            socket.close()
            throw error as? IOException ?: IOException(error)
        }
    }

    /**
     * Connects to the loopback proxy port and sets the read timeout, so a proxy that stalls
     * mid-handshake cannot block the caller without limit.
     */
    private fun openProxySocket(
        proxyPort: Int,
        timeoutMs: Int = CONNECT_TIMEOUT_MS,
    ): Socket {
        val socket = trackSocket(Socket())
        try {
            tuneTcp(socket)
            socket.connect(InetSocketAddress(LOOPBACK_HOST, proxyPort), timeoutMs)
            socket.soTimeout = timeoutMs
            tuneTcp(socket)
            return socket
        } catch (error: Exception) {
            socket.close()
            throw error
        }
    }

    /**
     * Closes the socket if the write fails, so callers that rethrow do not leave it open.
     */
    private fun writeInitial(socket: Socket, payload: ByteArray) {
        try {
            socket.getOutputStream().write(payload)
            socket.getOutputStream().flush()
        } catch (error: IOException) {
            socket.close()
            throw error
        }
    }

    /**
     * Returns null when the fallback has no override for this port and domain. Otherwise the
     * requested target is replaced by DIRECT whenever the app's own route is DIRECT, and the mode
     * adapter has the final word on the target.
     */
    private fun encryptedDnsTarget(
        destinationPort: Int,
        domain: String?,
        app: AppIdentity?,
        destinationHost: String = domain.orEmpty(),
    ): RouteTarget? {
        val requested = encryptedDnsFallback.routeOverride(
            port = destinationPort,
            domain = domain,
        ) ?: return null
        val stableTarget = if (policy.appRoute(app) == RouteTarget.DIRECT) {
            RouteTarget.DIRECT
        } else {
            requested
        }
        return routeModeAdapter.adapt(
            RouteDecision(
                target = stableTarget,
                domain = domain,
            ),
            destinationHost = destinationHost,
        ).target
    }

    /**
     * The policy decides first. Inspection is requested only if allowed and only if
     * `shouldInspectInitialPayload` agrees, and then the mode adapter may adjust the result
     * against the original destination host.
     */
    private fun decide(
        host: String,
        app: AppIdentity?,
        destinationHost: String = host,
        allowInitialInspection: Boolean = true,
    ): RouteDecision {
        val baseline = policy.decide(host, app)
        val shouldInspect = allowInitialInspection && shouldInspectInitialPayload(
            decision = baseline,
            serviceId = app?.serviceId,
        )
        return routeModeAdapter.adapt(
            decision = baseline,
            destinationHost = destinationHost,
            inspectInitialPayload = shouldInspect,
        )
    }

    /**
     * Removal uses `remove(key, entry)`, so a fresh winner stored at the same moment by another
     * connection is not deleted along with the expired one.
     */
    private fun cachedRaceTarget(key: String): RouteTarget? {
        val entry = raceWinners[key] ?: return null
        if (entry.expiresAtMs <= System.currentTimeMillis()) {
            raceWinners.remove(key, entry)
            return null
        }
        return entry.target
    }

    private fun raceCacheKey(destination: Destination, domain: String?, app: AppIdentity?): String {
        // Identity falls back from service id to package name to the constructor hint to
        // "unknown", so unattributed flows share one entry per host and port.
        val serviceIdentity = app?.serviceId ?: app?.packageName ?: unknownServiceIdHint ?: "unknown"
        return "$serviceIdentity:${domain ?: destination.host}:${destination.port}"
    }

    /**
     * Each option is set on its own and failures are ignored, so a socket that rejects one option
     * still gets the rest.
     */
    private fun tuneTcp(socket: Socket) {
        runCatching { socket.tcpNoDelay = true }
        runCatching { socket.receiveBufferSize = TCP_BUFFER_SIZE }
        runCatching { socket.sendBufferSize = TCP_BUFFER_SIZE }
        runCatching { socket.keepAlive = true }
    }

    private fun tuneUdp(socket: DatagramSocket) {
        runCatching { socket.receiveBufferSize = UDP_BUFFER_SIZE }
        runCatching { socket.sendBufferSize = UDP_BUFFER_SIZE }
    }

    /**
     * Offers exactly one method, no authentication; a local proxy that picks anything else is
     * rejected.
     */
    private fun negotiateNoAuth(input: DataInputStream, output: DataOutputStream) {
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), 1, AUTH_NONE.toByte()))
        output.flush()
        requireSocksVersion(input)
        if (input.readUnsignedByte() != AUTH_NONE) {
            throw IOException("Local proxy requires authentication")
        }
    }

    /**
     * A parsed SOCKS5 UDP datagram; a non-zero fragment number makes the receive loop drop it.
     */
    private data class UdpRequest(
        val fragment: Int,
        val destination: Destination,
        val payload: ByteArray,
    )

    /**
     * A DNS query waiting for its answer, keyed elsewhere by transaction id; `startedAt` is a
     * nanoTime value used for latency.
     */
    private data class PendingDns(
        val query: DnsPacket.Query,
        val startedAt: Long,
        val app: AppIdentity?,
    )

    private data class StreamTransfer(
        val bytesUp: Long,
        val bytesDown: Long,
        val durationMs: Long,
    )

    /**
     * `firstResponse` holds bytes already consumed from `socket` that still have to be delivered
     * to the client.
     */
    private data class RaceSelection(
        val socket: Socket,
        val target: RouteTarget,
        val firstResponse: ByteArray,
        val failures: List<RouteAttemptFailure>,
        val skipped: List<RouteTarget>,
    )

    /**
     * `expiresAtMs` is wall-clock milliseconds, compared with `System.currentTimeMillis()`.
     */
    private data class CachedRaceWinner(
        val target: RouteTarget,
        val expiresAtMs: Long,
    )

    /**
     * `host` is an IP literal without a scope suffix, or a domain name.
     */
    private data class Destination(
        val host: String,
        val port: Int,
    )

    private interface UdpFlow : AutoCloseable {
        override fun close()

        fun send(payload: ByteArray, app: AppIdentity?)
    }

    /**
     * Owns one loopback relay socket on an ephemeral port for one client association. Datagrams
     * are parsed and dispatched to flows keyed by route, host and port, and replies go back to the
     * address the client last sent from. Closing it closes every flow, the relay socket and the
     * control connection.
     */
    private inner class UdpAssociation(
        private val control: Socket,
    ) : AutoCloseable {
        /**
         * Written by the receive thread and read by each flow's response thread in `sendBack`.
         */
        @Volatile private var clientAddress: InetSocketAddress? = null
        private val socket = DatagramSocket(InetSocketAddress(LOOPBACK_HOST, 0))
        private val closed = AtomicBoolean(false)
        private val flows = ConcurrentHashMap<String, UdpFlow>()
        /**
         * Only suppresses repeated diagnostics; datagrams to a forced destination are dropped
         * every time.
         */
        private val forcedTcpDestinations = ConcurrentHashMap.newKeySet<String>()

        /**
         * The reply tells the client which loopback port to send its datagrams to.
         */
        fun start(output: DataOutputStream) {
            writeReply(
                output,
                REPLY_SUCCESS,
                Destination(LOOPBACK_HOST, socket.localPort),
            )
            journal.diagnostic("router-udp-association", "relay_port" to socket.localPort)
            executor.execute { receiveLoop() }
        }

        /**
         * The receive buffer is reused, so each datagram is copied out before parsing. Fragmented
         * datagrams are dropped. A SocketException, as thrown when the socket closes, ends the
         * loop; any other error, such as a malformed header, skips the packet.
         */
        private fun receiveLoop() {
            val buffer = ByteArray(MAX_UDP_PACKET)
            while (running.get() && !closed.get()) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    clientAddress = packet.socketAddress as? InetSocketAddress
                    val message = parseUdpPacket(
                        packet.data.copyOfRange(packet.offset, packet.offset + packet.length),
                    )
                    if (message.fragment != 0) continue
                    dispatch(message)
                } catch (_: SocketException) {
                    break
                } catch (error: Exception) {
                    journal.diagnosticError("router-udp-packet-error", error)
                }
            }
        }

        /**
         * Called only from this association's receive thread, so looking up and then inserting
         * into `flows` is never contended. DNS traffic is routed by the mode adapter's DNS
         * decision, not the policy. Port-443 datagrams of unknown or inspected decisions are
         * dropped so clients fall back to TCP, where the first bytes can be read. A flow that
         * fails to send is removed and closed, so the next datagram creates a fresh one.
         */
        private fun dispatch(request: UdpRequest) {
            val app = appFlows.match(
                protocol = IpPacketFlowParser.PROTOCOL_UDP,
                remoteHost = request.destination.host,
                remotePort = request.destination.port,
            )
            val decision = if (request.destination.port == DNS_PORT) {
                routeModeAdapter.dnsDecision(request.destination.host)
            } else {
                decide(request.destination.host, app)
            }
            if (shouldForceTcpForUnknownQuic(request.destination.port, decision)) {
                val forcedKey = "${request.destination.host}:${request.destination.port}"
                if (forcedTcpDestinations.add(forcedKey)) {
                    journal.diagnostic("router-quic-unknown-domain-force-tcp")
                }
                return
            }
            val key = "${decision.target}:${request.destination.host}:${request.destination.port}"
            val flow = flows[key] ?: try {
                // The flow is stored and journaled only after it is built, so a failed creation
                // leaves no entry and the datagram is dropped.
                createFlow(decision.target, request.destination).also { created ->
                    flows[key] = created
                    journal.record(
                        host = decision.domain,
                        route = decision.target,
                        outcome = "udp-flow",
                        tcpConnectMs = 0,
                        port = request.destination.port,
                        appPackage = app,
                        protocol = "udp",
                        networkClass = privacyNetworkPrefix(request.destination.host),
                    )
                }
            } catch (_: Exception) {
                journal.diagnostic("router-udp-flow-create-error", "route" to decision.target)
                journal.record(
                    host = decision.domain,
                    route = decision.target,
                    outcome = "udp-flow-failed",
                    tcpConnectMs = 0,
                    port = request.destination.port,
                    appPackage = app,
                    protocol = "udp",
                    networkClass = privacyNetworkPrefix(request.destination.host),
                )
                return
            }
            try {
                flow.send(request.payload, app)
            } catch (_: Exception) {
                journal.diagnostic("router-udp-send-error", "route" to decision.target)
                flows.remove(key)?.close()
                journal.record(
                    host = decision.domain,
                    route = decision.target,
                    outcome = "udp-send-failed",
                    tcpConnectMs = 0,
                    port = request.destination.port,
                    appPackage = app,
                    protocol = "udp",
                    networkClass = privacyNetworkPrefix(request.destination.host),
                )
            }
        }

        /**
         * DIRECT gets a protected local socket; every other route goes through a UDP association
         * on that route's proxy.
         */
        private fun createFlow(route: RouteTarget, destination: Destination): UdpFlow {
            return when (route) {
                RouteTarget.DIRECT -> DirectUdpFlow(destination)
                RouteTarget.RUSSIA -> ProxyUdpFlow(RouteTarget.RUSSIA, destination)
                RouteTarget.FINLAND -> ProxyUdpFlow(RouteTarget.FINLAND, destination)
                RouteTarget.GERMANY -> ProxyUdpFlow(RouteTarget.GERMANY, destination)
                RouteTarget.KAZAKHSTAN -> ProxyUdpFlow(RouteTarget.KAZAKHSTAN, destination)
                RouteTarget.FINLAND2 -> ProxyUdpFlow(RouteTarget.FINLAND2, destination)
                RouteTarget.CHAIN -> ProxyUdpFlow(RouteTarget.CHAIN, destination)
            }
        }

        /**
         * Synchronized because the response threads of several flows share the one relay socket.
         * Datagrams are dropped until a client address is known, and each one is wrapped in a
         * SOCKS5 UDP header naming `source`.
         */
        @Synchronized
        private fun sendBack(source: Destination, payload: ByteArray) {
            val target = clientAddress ?: return
            val packet = buildUdpPacket(source, payload)
            socket.send(DatagramPacket(packet, packet.size, target))
        }

        /**
         * Idempotent; the flag also stops the receive loops of this association and all its flows.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            flows.values.forEach { flow -> runCatching { flow.close() } }
            flows.clear()
            socket.close()
            runCatching { control.close() }
        }

        /**
         * Uses a datagram socket connected to the destination and kept outside the tunnel, so only
         * that peer's replies come back. For DNS, each answer teaches the policy its addresses and
         * produces a journal entry. Rcode 0 is ok or nodata depending on addresses, 3 is nxdomain,
         * 2 is servfail, and anything else is error.
         */
        private inner class DirectUdpFlow(
            private val destination: Destination,
        ) : UdpFlow {
            private val outbound = DatagramSocket()
            /**
             * Entries leave the map only when a matching response arrives.
             */
            private val pendingDns = ConcurrentHashMap<Int, PendingDns>()

            init {
                try {
                tuneUdp(outbound)
                if (!protectUdp(outbound)) journal.diagnostic("router-direct-udp-already-bypassed")
                outbound.connect(InetSocketAddress(destination.host, destination.port))
                // The response loop starts only after the socket is connected; if any step fails,
                // the socket is closed and the error reaches `dispatch`.
                executor.execute { receiveResponses() }
                } catch (error: Exception) {
                    outbound.close()
                    throw error
                }
            }

            private fun receiveResponses() {
                val buffer = ByteArray(MAX_UDP_PACKET)
                while (!closed.get() && !outbound.isClosed) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        outbound.receive(packet)
                        val response = packet.data.copyOfRange(
                            packet.offset,
                            packet.offset + packet.length,
                        )
                        if (destination.port == DNS_PORT) {
                            val answer = DnsPacket.answer(response)
                            answer.question?.let { name ->
                                policy.rememberDns(name, answer.addresses, answer.ttlSeconds)
                            }
                            // The response is parsed as a query only to read its transaction id
                            // and type.
                            val responseTransaction = DnsPacket.query(response)
                            val pending = responseTransaction?.let { pendingDns.remove(it.id) }
                            // The name comes from the answer first and from the matched query
                            // otherwise; without either, no DNS record is written.
                            val dnsName = answer.question ?: pending?.query?.name
                            if (dnsName != null) {
                                val query = pending?.query
                                val qtypeName = query?.typeName
                                    ?: responseTransaction?.typeName
                                    ?: "UNKNOWN"
                                val dnsStatus = when (answer.responseCode) {
                                    0 -> if (answer.addresses.isEmpty()) "nodata" else "ok"
                                    3 -> "nxdomain"
                                    2 -> "servfail"
                                    else -> "error"
                                }
                                journal.recordDns(
                                    host = dnsName,
                                    qtypeName = qtypeName,
                                    status = dnsStatus,
                                    latencyMs = pending?.let { elapsed(it.startedAt) } ?: 0L,
                                    addressCount = answer.addresses.size,
                                    firstAddress = answer.addresses.firstOrNull()?.hostAddress ?: "",
                                    appPackage = pending?.app,
                                )
                            }
                        }
                        sendBack(destination, response)
                    } catch (_: SocketException) {
                        break
                    } catch (_: IOException) {
                        // A failed packet is skipped; the loop keeps receiving.
                    }
                }
            }

            /**
             * The pending entry is stored before sending, so latency covers the full round trip.
             */
            override fun send(payload: ByteArray, app: AppIdentity?) {
                if (destination.port == DNS_PORT) {
                    DnsPacket.query(payload)?.let { query ->
                        pendingDns[query.id] = PendingDns(query, System.nanoTime(), app)
                    }
                }
                outbound.send(DatagramPacket(payload, payload.size))
            }

            override fun close() {
                outbound.close()
            }
        }

        /**
         * Property initializers run before `init`, so the proxy association is opened before the
         * relay socket. A failure there propagates out of `createFlow`. Outgoing datagrams get a
         * SOCKS5 UDP header, and replies are unwrapped and passed on with the source address the
         * proxy reported.
         */
        private inner class ProxyUdpFlow(
            private val route: RouteTarget,
            private val destination: Destination,
        ) : UdpFlow {
            private val association = openProxyUdpAssociation(route)
            private val controlSocket = association.control
            private val relay = association.relay
            private val endpoint = association.endpoint
            /**
             * Connected to the relay in `init`, so only that relay's datagrams are received.
             */
            private val outbound = DatagramSocket()
            private val pendingDns = ConcurrentHashMap<Int, PendingDns>()

            init {
                try {
                tuneUdp(outbound)
                outbound.connect(relay)
                executor.execute { receiveProxy() }
                } catch (error: Exception) {
                    outbound.close()
                    runCatching { controlSocket.close() }
                    throw error
                }
            }

            private fun receiveProxy() {
                val buffer = ByteArray(MAX_UDP_PACKET)
                while (!closed.get() && !outbound.isClosed) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        outbound.receive(packet)
                        val relayed = parseUdpPacket(
                            packet.data.copyOfRange(packet.offset, packet.offset + packet.length),
                        )
                        // Every relayed packet counts as a success for the endpoint, since UDP has
                        // no handshake to confirm it.
                        transports.reportSuccess(endpoint)
                        if (destination.port == DNS_PORT) {
                            val answer = DnsPacket.answer(relayed.payload)
                            answer.question?.let { name ->
                                policy.rememberDns(name, answer.addresses, answer.ttlSeconds)
                            }
                            val responseTransaction = DnsPacket.query(relayed.payload)
                            val pending = responseTransaction?.let { pendingDns.remove(it.id) }
                            val dnsName = answer.question ?: pending?.query?.name
                            if (dnsName != null) {
                                val query = pending?.query
                                val qtypeName = query?.typeName
                                    ?: responseTransaction?.typeName
                                    ?: "UNKNOWN"
                                val dnsStatus = when (answer.responseCode) {
                                    0 -> if (answer.addresses.isEmpty()) "nodata" else "ok"
                                    3 -> "nxdomain"
                                    2 -> "servfail"
                                    else -> "error"
                                }
                                journal.recordDns(
                                    host = dnsName,
                                    qtypeName = qtypeName,
                                    status = dnsStatus,
                                    latencyMs = pending?.let { elapsed(it.startedAt) } ?: 0L,
                                    addressCount = answer.addresses.size,
                                    firstAddress = answer.addresses.firstOrNull()?.hostAddress ?: "",
                                    appPackage = pending?.app,
                                )
                            }
                        }
                        sendBack(relayed.destination, relayed.payload)
                    } catch (_: SocketException) {
                        break
                    } catch (_: IOException) {
                        // A failed relay packet is skipped; the loop keeps receiving.
                    }
                }
            }

            /**
             * Fails once the endpoint has left the selector's healthy list. `dispatch` then closes
             * this flow, and the next datagram opens an association on a healthy endpoint.
             */
            override fun send(payload: ByteArray, app: AppIdentity?) {
                if (endpoint !in transports.candidates(route)) {
                    throw IOException("Selected UDP transport is no longer healthy")
                }
                if (destination.port == DNS_PORT) {
                    DnsPacket.query(payload)?.let { query ->
                        pendingDns[query.id] = PendingDns(query, System.nanoTime(), app)
                    }
                }
                val packet = buildUdpPacket(destination, payload)
                outbound.send(DatagramPacket(packet, packet.size))
            }

            override fun close() {
                outbound.close()
                controlSocket.close()
            }
        }
    }

    /**
     * Layout: two zero reserved bytes, fragment, address, port, then data. Fewer than 7 bytes or
     * non-zero reserved bytes throw IllegalArgumentException, which the receive loop logs and
     * skips. Everything after the port is payload.
     */
    private fun parseUdpPacket(packet: ByteArray): UdpRequest {
        require(packet.size >= 7 && packet[0].toInt() == 0 && packet[1].toInt() == 0)
        val fragment = packet[2].toInt() and 0xff
        val inputStream = ByteArrayInputStream(packet)
        inputStream.skip(3)
        val input = DataInputStream(inputStream)
        val destination = readDestination(input)
        return UdpRequest(
            fragment = fragment,
            destination = destination,
            payload = input.readBytes(),
        )
    }

    /**
     * Writes reserved 0x0000 and fragment 0, then the address and port, then the payload;
     * reassembly is never needed because fragments are never produced.
     */
    private fun buildUdpPacket(destination: Destination, payload: ByteArray): ByteArray {
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).apply {
                writeShort(0)
                writeByte(0)
                writeDestination(this, destination)
                write(payload)
                flush()
            }
            buffer.toByteArray()
        }
    }

    /**
     * Address types: 1 is four IPv4 bytes, 3 is a length-prefixed ASCII name, and 4 is sixteen
     * IPv6 bytes. Any other type throws. The IPv6 scope suffix after '%' is stripped, and the port
     * is read as an unsigned big-endian short.
     */
    private fun readDestination(input: DataInputStream): Destination {
        val host = when (val addressType = input.readUnsignedByte()) {
            ADDRESS_IPV4 -> {
                val bytes = ByteArray(4)
                input.readFully(bytes)
                InetAddress.getByAddress(bytes).hostAddress
            }
            ADDRESS_DOMAIN -> {
                val length = input.readUnsignedByte()
                val bytes = ByteArray(length)
                input.readFully(bytes)
                bytes.toString(Charsets.US_ASCII)
            }
            ADDRESS_IPV6 -> {
                val bytes = ByteArray(16)
                input.readFully(bytes)
                InetAddress.getByAddress(bytes).hostAddress
            }
            else -> throw IOException("Unsupported address type: $addressType")
        } ?: throw IOException("Empty destination")
        return Destination(host.substringBefore('%'), input.readUnsignedShort())
    }

    private fun writeDestination(output: DataOutputStream, destination: Destination) {
        // Only IPv4 literals and strings containing ':' are parsed as addresses, so a domain is
        // never resolved here. It is sent as type 3 for the proxy to resolve: "example.com"
        // becomes 3, 11, its bytes, then the port. A name outside 1..255 bytes throws
        // IllegalArgumentException.
        val ip = destination.host.takeIf { parseIpv4(it) != null || it.contains(':') }
            ?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
        when (ip) {
            is Inet4Address -> {
                output.writeByte(ADDRESS_IPV4)
                output.write(ip.address)
            }
            is Inet6Address -> {
                output.writeByte(ADDRESS_IPV6)
                output.write(ip.address)
            }
            else -> {
                val domain = destination.host.toByteArray(Charsets.US_ASCII)
                require(domain.size in 1..255)
                output.writeByte(ADDRESS_DOMAIN)
                output.writeByte(domain.size)
                output.write(domain)
            }
        }
        output.writeShort(destination.port)
    }

    /**
     * With the default bound address, the reply is 10 bytes: version, status, reserved, type 1,
     * four zero bytes and a zero port.
     */
    private fun writeReply(
        output: DataOutputStream,
        reply: Int,
        bound: Destination = Destination("0.0.0.0", 0),
    ) {
        output.writeByte(SOCKS_VERSION)
        output.writeByte(reply)
        output.writeByte(0)
        writeDestination(output, bound)
        output.flush()
    }

    private fun requireSocksVersion(input: DataInputStream) {
        if (input.readUnsignedByte() != SOCKS_VERSION) throw IOException("Invalid SOCKS version")
    }

    /**
     * During a race, the same bytes may be written to several routes in turn, so only a TLS
     * handshake record (first byte 0x16) or a GET, HEAD or OPTIONS request counts as replayable.
     * The method check is case-insensitive over the first 12 bytes.
     */
    private fun isSafeToReplay(payload: ByteArray): Boolean {
        if (payload.firstOrNull()?.toInt()?.and(0xff) == 0x16) return true
        val text = payload.take(12).toByteArray().toString(Charsets.US_ASCII)
            .uppercase(Locale.ROOT)
        return text.startsWith("GET ") ||
            text.startsWith("HEAD ") ||
            text.startsWith("OPTIONS ")
    }

    /**
     * Converts a nanoTime start to whole elapsed milliseconds, rounding down.
     */
    private fun elapsed(startedAt: Long): Long = (System.nanoTime() - startedAt) / 1_000_000

    companion object {
        const val DEFAULT_PORT = 25_350
        const val BROWSER_PORT = 25_351
        private const val LOOPBACK_HOST = "127.0.0.1"
        private const val SOCKS_VERSION = 5
        private const val COMMAND_CONNECT = 1
        private const val COMMAND_UDP_ASSOCIATE = 3
        private const val AUTH_NONE = 0
        private const val AUTH_USERNAME_PASSWORD = 2
        private const val AUTH_NO_ACCEPTABLE = 0xff
        private const val AUTH_VERSION = 1
        /**
         * Credentials a client must send in the username/password sub-negotiation.
         */
        const val ROUTER_USERNAME = "voda"
        const val ROUTER_PASSWORD = "local-router-v1"

        private const val ADDRESS_IPV4 = 1
        private const val ADDRESS_DOMAIN = 3
        private const val ADDRESS_IPV6 = 4
        private const val REPLY_SUCCESS = 0
        private const val REPLY_HOST_UNREACHABLE = 4
        private const val REPLY_COMMAND_NOT_SUPPORTED = 7

        const val RUSSIA_PROXY_PORT = 25_441
        const val FINLAND_PROXY_PORT = 25_442

        /**
         * Connect timeout for ordinary outbound connections; race attempts and geo probes use
         * their own shorter limits below.
         */
        private const val CONNECT_TIMEOUT_MS = 6_000
        private const val ADAPTIVE_CONNECT_TIMEOUT_MS = 2_500
        private const val ADAPTIVE_RESPONSE_TIMEOUT_MS = 2_500
        private const val ADAPTIVE_TOTAL_TIMEOUT_MS = 7_000L
        private const val FIRST_PAYLOAD_TIMEOUT_MS = 8_000
        private const val FIRST_PAYLOAD_FOLLOWUP_TIMEOUT_MS = 750
        /**
         * Also the maximum passed to `initialPayloadTargetSize`, so the sizing logic and the read
         * loop share one cap.
         */
        private const val FIRST_PAYLOAD_MAX = 32 * 1024
        private const val FIRST_RESPONSE_MAX = 32 * 1024
        private const val STREAM_PROGRESS_INTERVAL_MS = 30_000L
        /**
         * Ten minutes: 10 × 60 × 1,000 ms.
         */
        private const val RACE_WINNER_TTL_MS = 10 * 60 * 1_000L
        private const val DNS_PORT = 53
        private const val HTTPS_PORT = 443
        private const val STREAM_BUFFER_SIZE = 128 * 1024
        private const val GEO_PROBE_CONNECT_TIMEOUT_MS = 2_500
        private const val MAX_UDP_PACKET = 65_535
        private const val TCP_BUFFER_SIZE = 1024 * 1024
        private const val UDP_BUFFER_SIZE = 1024 * 1024
    }
}

/**
 * TLS extension type numbers for encrypted_client_hello and server_name. The SNI host_name entry
 * type is also 0, so the parser compares it with the same constant.
 */
private const val TLS_EXTENSION_ECH = 0xfe0d
private const val TLS_EXTENSION_SERVER_NAME = 0

/**
 * When [host] is an IPv6 address and a [domain] is known, returns the first
 * IPv4 address the domain resolves to. Otherwise, or on failure, returns [host].
 */
fun preferIpv4ForProxy(
    host: String,
    domain: String?,
    resolver: (String) -> Array<InetAddress> = InetAddress::getAllByName
): String {
    // Only an IPv6 literal is parsed, so a name is never looked up; anything else gives null and
    // the host is returned unchanged.
    val addr = host.takeIf { ':' in it }?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
    // Resolution happens only for a parsed IPv6 literal with a non-blank domain. For example,
    // "2001:db8::1" with domain "example.com" becomes the domain's first IPv4 address. A resolver
    // error or no IPv4 result keeps the host.
    if (addr is Inet6Address && !domain.isNullOrBlank()) {
        return runCatching {
            resolver(domain).firstOrNull { it is Inet4Address }?.hostAddress ?: host
        }.getOrDefault(host)
    }
    return host
}

/** Port 443 traffic of unknown test services, or of decisions that inspect the
 * initial payload, is forced to TCP.
 */
fun shouldForceTcpForUnknownQuic(port: Int, decision: RouteDecision): Boolean =
    port == 443 && (decision.isUnknownTest || decision.inspectInitialPayload)

/** Unknown test services and host-less browser traffic need the first stream
 * bytes to identify the destination.
 */
fun shouldInspectInitialPayload(decision: RouteDecision, serviceId: String?): Boolean =
    decision.isUnknownTest || (serviceId == "browser" && decision.domain == null)

/** Returns how many bytes of the first payload are needed to read its routing identity, or null if unknown yet. */
fun initialPayloadTargetSize(data: ByteArray, maximum: Int = 32 * 1024): Int? {
    // For TLS, walks the records from the start. It asks for a 5-byte header, then the whole
    // record, and stops at the record that completes the ClientHello; a record that is not a
    // handshake stops at the current size. For example, 3 bytes give 5, and a header declaring 512
    // bytes gives 517.
    if (data.isEmpty()) return null
    if ((data[0].toInt() and 0xff) == 0x16) {
        var offset = 0
        while (offset < maximum) {
            if (data.size < offset + 5) return (offset + 5).coerceAtMost(maximum)
            if ((data[offset].toInt() and 0xff) != 0x16) return data.size
            val length = readU16(data, offset + 3)
            val end = offset + 5 + length
            // A record reaching past the cap makes the cap itself the target, so the reader stops
            // at the maximum.
            if (end > maximum) return maximum
            if (data.size < end) return end
            if (tlsHandshakeBytes(data.copyOfRange(0, end)) != null) return end
            offset = end
        }
        return maximum
    }
    val prefix = String(data.take(8).toByteArray(), Charsets.US_ASCII).uppercase()
    val httpMethods = listOf("GET ", "HEAD ", "POST ", "PUT ", "OPTIONS ", "CONNECT ", "PATCH ")
    // The match works in both directions so a partial method still counts: "PO" matches "POST ".
    // The answer is then the end of the blank line closing the headers, or the maximum if it has
    // not arrived; fewer than 4 bytes give an empty scan.
    if (httpMethods.any { it.startsWith(prefix) || prefix.startsWith(it) }) {
        for (i in 0..data.size - 4) if (
            data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte() &&
            data[i + 2] == '\r'.code.toByte() && data[i + 3] == '\n'.code.toByte()
        ) return i + 4
        return maximum
    }
    // Wait for at least 8 bytes of non-HTTP plaintext.
    return data.size.takeIf { it >= 8 }
}

/** Extracts protocol identity: the TLS ClientHello if present, otherwise the HTTP Host header. */
fun discoverInitialProtocol(payload: ByteArray): InitialProtocolIdentity =
    parseTlsClientHello(payload) ?: InitialProtocolIdentity(parseHttpHost(payload), false)

/**
 * Returns null unless a full ClientHello handshake message can be rebuilt; a ClientHello without
 * SNI still gives an identity whose host is null. Offset 38 covers the 4-byte handshake header,
 * 2-byte version and 32-byte random. Any out-of-range read throws inside `runCatching`, which
 * yields null.
 */
internal fun parseTlsClientHello(data: ByteArray): InitialProtocolIdentity? = runCatching {
    val hello = tlsHandshakeBytes(data) ?: return null
    require(hello.size >= 4 && hello[0].toInt() and 0xff == 0x01)
    // Skip handshake header, version and random, then session id, cipher suites and compression methods.
    var index = 38
    index += 1 + (hello[index].toInt() and 0xff)
    index += 2 + readU16(hello, index)
    index += 1 + (hello[index].toInt() and 0xff)
    val extensionsLength = readU16(hello, index)
    index += 2
    val extensionsEnd = index + extensionsLength
    require(extensionsEnd <= hello.size)
    var serverName: String? = null
    var hasEch = false
    while (index + 4 <= extensionsEnd) {
        val type = readU16(hello, index)
        val length = readU16(hello, index + 2)
        index += 4
        require(index + length <= extensionsEnd)
        if (type == TLS_EXTENSION_ECH) hasEch = true
        // At least 5 bytes are needed for the 2-byte list length plus one entry's type and 2-byte
        // name length; the first host_name entry wins and is lowercased.
        if (type == TLS_EXTENSION_SERVER_NAME && length >= 5) {
            var listIndex = index + 2
            while (listIndex + 3 <= index + length) {
                val nameType = hello[listIndex].toInt() and 0xff
                val nameLength = readU16(hello, listIndex + 1)
                listIndex += 3
                require(listIndex + nameLength <= index + length)
                if (nameType == TLS_EXTENSION_SERVER_NAME) {
                    serverName = String(hello, listIndex, nameLength, Charsets.US_ASCII)
                        .lowercase()
                    break
                }
                listIndex += nameLength
            }
        }
        index += length
    }
    InitialProtocolIdentity(serverName, hasEch)
}.getOrElse { null }

/**
 * Joins the bodies of consecutive handshake records until the first message, which must be a
 * ClientHello (type 1), is complete, and returns exactly that message. For example, with records
 * of 300 and 250 bytes and a declared body of 500, the first pass has 300 < 504 and the second
 * returns the first 504 bytes. A non-handshake record, a truncated record or too little data gives
 * null.
 */
private fun tlsHandshakeBytes(data: ByteArray): ByteArray? = runCatching {
    val output = ByteArrayOutputStream()
    var index = 0
    while (index + 5 <= data.size) {
        if ((data[index].toInt() and 0xff) != 0x16) return null
        val length = readU16(data, index + 3)
        val end = index + 5 + length
        if (end > data.size) return null
        output.write(data, index + 5, length)
        val bytes = output.toByteArray()
        if (bytes.size >= 4) {
            if (bytes[0].toInt() and 0xff != 0x01) return null
            // The message length is the 24-bit body length plus the 4-byte handshake header.
            val total = 4 + readU24(bytes, 1)
            if (bytes.size >= total) return bytes.copyOf(total)
        }
        index = end
    }
    null
}.getOrNull()

/**
 * The first 16 KiB are decoded as ISO-8859-1 so every byte maps to one character. The method
 * prefix must be upper case here. The first Host header is matched case-insensitively and cut at a
 * colon or whitespace, so "Host: Example.com:8080" yields "example.com".
 */
private fun parseHttpHost(payload: ByteArray): String? {
    val text = String(payload.take(16 * 1024).toByteArray(), Charsets.ISO_8859_1)
    val startsLikeHttp = text.startsWith("GET ") || text.startsWith("HEAD ") ||
        text.startsWith("POST ") || text.startsWith("PUT ") ||
        text.startsWith("OPTIONS ") || text.startsWith("CONNECT ") || text.startsWith("PATCH ")
    if (!startsLikeHttp) return null
    return Regex("(?im)^Host:\\s*([^:\\s]+)").find(text)?.groupValues?.get(1)?.lowercase()
}

/**
 * Reads a big-endian unsigned 16-bit value. It throws IllegalArgumentException past the end, which
 * the callers' `runCatching` turns into a null result.
 */
private fun readU16(data: ByteArray, offset: Int): Int {
    require(offset + 1 < data.size)
    return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
}

/**
 * Reads a big-endian unsigned 24-bit value with the same bounds check, used for TLS handshake
 * lengths.
 */
private fun readU24(data: ByteArray, offset: Int): Int {
    require(offset + 2 < data.size)
    return ((data[offset].toInt() and 0xff) shl 16) or
        ((data[offset + 1].toInt() and 0xff) shl 8) or
        (data[offset + 2].toInt() and 0xff)
}
