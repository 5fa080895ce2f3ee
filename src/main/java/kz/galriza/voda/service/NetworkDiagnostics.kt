/*
 * Runs a one-off reachability check over a non-VPN network and keeps the latest result for
 * readers. run picks a network with findDirectNetwork and does a DNS lookup through it. It then
 * makes a TCP connect to each target and, for targets with a TLS server name, a TLS handshake, all
 * using that network's sockets, and condenses the probes into a summary line. Each running or
 * finished Report is stored in the volatile latest field, which current reads back, turning
 * reports older than ten minutes into idle. Calling markRunning before run lets readers see the
 * running state while the blocking probes execute.
 */
package kz.galriza.voda.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket

/**
 * Проверяет только прямую сеть через [android.net.Network.getSocketFactory], поэтому результаты
 * не зависят от состояния локального VPN. Порт 443 намеренно не начинает VLESS-рукопожатие.
 */
internal object NetworkDiagnostics {
    /**
     * One probe outcome; status holds a fixed string such as "reachable", "timeout" or
     * "no_network", and elapsedMs comes from the monotonic elapsedRealtime clock.
     */
    data class Probe(
        val id: String,
        val title: String,
        val status: String,
        val elapsedMs: Long? = null,
        val detail: String? = null,
    ) {
        /**
         * On Android's org.json, putting a null value removes the key, so a probe without timing
         * or detail has no elapsedMs or detail key at all.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("status", status)
            .put("elapsedMs", elapsedMs)
            .put("detail", detail)
    }

    /**
     * Snapshot of one diagnostics run; state goes idle, then running, then complete, and bypass
     * names how sockets avoid the VPN.
     */
    data class Report(
        val state: String,
        val network: String? = null,
        val bypass: String = "network_socket_factory",
        val probes: List<Probe> = emptyList(),
        val summary: String? = null,
        val finishedAtMs: Long? = null,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("state", state)
            .put("network", network)
            .put("bypass", bypass)
            .put("summary", summary)
            .put("finishedAtMs", finishedAtMs)
            .put("probes", JSONArray().also { array -> probes.forEach { array.put(it.toJson()) } })

        /**
         * One key=value per line, e.g. a germany timeout prints "probe=germany status=timeout
         * elapsed_ms=2503 detail=SocketTimeoutException".
         */
        fun exportText(): String = buildString {
            appendLine("state=$state")
            appendLine("network=${network ?: "none"}")
            appendLine("bypass=$bypass")
            appendLine("summary=${summary ?: "-"}")
            probes.forEach { probe ->
                append("probe=${probe.id} status=${probe.status}")
                probe.elapsedMs?.let { append(" elapsed_ms=${it}") }
                probe.detail?.let { append(" detail=$it") }
                appendLine()
            }
        }

        companion object {
            fun idle(): Report = Report(state = "idle")

            /**
             * A running report has no finishedAtMs, so current never ages it out; it stays until
             * run or markRunning replaces it.
             */
            fun running(): Report = Report(
                state = "running",
                summary = "Проверяем прямую сеть…",
            )
        }
    }

    /**
     * Volatile because run may write from a worker thread while current reads from another; each
     * write swaps in a whole immutable Report.
     */
    @Volatile
    private var latest = Report.idle()

    /**
     * Expiry is computed on read: a report finished more than 600 000 ms ago is returned as idle,
     * but latest itself is left unchanged.
     */
    fun current(): Report {
        val report = latest
        val finishedAt = report.finishedAtMs
        return if (
            finishedAt != null &&
            System.currentTimeMillis() - finishedAt > MAX_REPORT_AGE_MS
        ) {
            Report.idle()
        } else {
            report
        }
    }

    /**
     * Blocks until every probe ends; each connect and each TLS read may wait up to 2 500 ms, so
     * this belongs off the main thread.
     */
    fun run(context: Context): Report {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // With no non-VPN internet network the run ends at once with a single no_network probe,
        // yet is still stored as complete.
        val network = findDirectNetwork(connectivity)
            ?: return Report(
                state = "complete",
                probes = listOf(Probe("network", "Прямая сеть", "no_network")),
                summary = "Нет доступной сети в обход VPN.",
                finishedAtMs = System.currentTimeMillis(),
            ).also { latest = it }

        val probes = buildList {
            add(
                Probe(
                    id = "network",
                    title = "Прямая сеть",
                    status = "reachable",
                    detail = networkLabel(connectivity, network),
                ),
            )
            add(dnsProbe(network))
            tcpTargets.forEach { target ->
                add(tcpProbe(network, target))
                // Only targets carrying tlsServerName get a handshake probe, and it runs even when
                // the TCP probe for the same target failed.
                if (target.tlsServerName != null) add(tlsProbe(network, target))
            }
        }

        return Report(
            state = "complete",
            network = networkLabel(connectivity, network),
            probes = probes,
            summary = summarize(probes),
            finishedAtMs = System.currentTimeMillis(),
        ).also { latest = it }
    }

    fun markRunning(): Report = Report.running().also { latest = it }

    /**
     * Keeps networks with both INTERNET and NOT_VPN capabilities, prefers the first validated one,
     * falls back to the first candidate, and returns null if none qualify.
     */
    private fun findDirectNetwork(connectivity: ConnectivityManager): Network? {
        val candidates = connectivity.allNetworks.filter { network ->
            val caps = connectivity.getNetworkCapabilities(network) ?: return@filter false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        return candidates.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } ?: candidates.firstOrNull()
    }

    /**
     * A network with cellular and wifi transports yields "cellular+wifi"; one with none of the
     * three listed transports, or with no capabilities, yields "other".
     */
    private fun networkLabel(connectivity: ConnectivityManager, network: Network): String {
        val caps = connectivity.getNetworkCapabilities(network) ?: return "other"
        return buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
        }.joinToString(separator = "+").ifBlank { "other" }
    }

    private fun dnsProbe(network: Network): Probe {
        val started = SystemClock.elapsedRealtime()
        // Network.getAllByName resolves through this network's DNS rather than the VPN's; with the
        // override property set it resolves that host instead of the default name.
        return runCatching { network.getAllByName(diagnosticsHost()?.first ?: DNS_TARGET_HOST) }
            .fold(
                onSuccess = {
                    Probe("dns", "DNS", "reachable", SystemClock.elapsedRealtime() - started)
                },
                onFailure = { error ->
                    Probe(
                        id = "dns",
                        title = "DNS",
                        status = error.statusFor(),
                        elapsedMs = SystemClock.elapsedRealtime() - started,
                        detail = error.detailFor(),
                    )
                },
            )
    }

    private fun tcpProbe(network: Network, target: Target): Probe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            // use closes the socket whether connect succeeds or throws; success only means the TCP
            // handshake completed within the timeout.
            network.socketFactory.createSocket().use { socket ->
                socket.connect(InetSocketAddress(target.host, target.port), CONNECT_TIMEOUT_MS)
            }
        }.fold(
            onSuccess = {
                Probe(target.id, target.title, "reachable", SystemClock.elapsedRealtime() - started)
            },
            onFailure = { error ->
                Probe(
                    id = target.id,
                    title = target.title,
                    status = error.statusFor(),
                    elapsedMs = SystemClock.elapsedRealtime() - started,
                    detail = error.detailFor(),
                )
            },
        )
    }

    /** Чистый TLS-хендшейк без VLESS и без передачи авторизационных данных. */
    private fun tlsProbe(network: Network, target: Target): Probe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            // The raw socket is connected through the direct network first, so the TLS layer below
            // never opens its own route.
            val tcpSocket = network.socketFactory.createSocket()
            val tlsSocket = try {
                tcpSocket.connect(InetSocketAddress(target.host, target.port), CONNECT_TIMEOUT_MS)
                val factory = SSLContext.getDefault().socketFactory
                // The last argument true is autoClose, so closing the TLS socket in use below also
                // closes the raw socket.
                factory.createSocket(
                    tcpSocket,
                    checkNotNull(target.tlsServerName),
                    target.port,
                    true,
                ) as SSLSocket
            } catch (error: Throwable) {
                // The raw socket is only closed here; once wrapped, the TLS socket owns it.
                runCatching { tcpSocket.close() }
                throw error
            }
            tlsSocket.use { socket ->
                socket.soTimeout = CONNECT_TIMEOUT_MS
                socket.sslParameters = SSLParameters().apply {
                    serverNames = listOf(SNIHostName(checkNotNull(target.tlsServerName)))
                }
                // Uses the default SSLContext, so a certificate chain the platform rejects fails
                // here as an SSLException, reported as "tls_failed".
                socket.startHandshake()
            }
        }.fold(
            onSuccess = {
                Probe(
                    "germany_tls",
                    "Германия: обычный TLS",
                    "reachable",
                    SystemClock.elapsedRealtime() - started,
                )
            },
            onFailure = { error ->
                Probe(
                    id = "germany_tls",
                    title = "Германия: обычный TLS",
                    status = error.statusFor(),
                    elapsedMs = SystemClock.elapsedRealtime() - started,
                    detail = error.detailFor(),
                )
            },
        )
    }

    /**
     * Order matters: all four specific exceptions are IOException subclasses, so a timeout maps to
     * "timeout" only because it is checked before the IOException branch.
     */
    private fun Throwable.statusFor(): String = when {
        this is SocketTimeoutException -> "timeout"
        this is ConnectException -> "refused"
        this is UnknownHostException -> "dns_failed"
        this is SSLException -> "tls_failed"
        this is IOException -> "io_error"
        else -> "error"
    }

    /**
     * Detail is only the exception's simple class name; the message is never reported.
     */
    private fun Throwable.detailFor(): String = javaClass.simpleName

    /**
     * Branches are tested top-down; a missing control probe counts as not reachable, so the
     * control message wins over any germany result.
     */
    private fun summarize(probes: List<Probe>): String {
        val control = probes.firstOrNull { it.id == "control" }
        val germany = probes.firstOrNull { it.id == "germany" }
        return when {
            probes.any { it.status == "no_network" } -> "Прямая сеть недоступна."
            control?.status != "reachable" -> "Общий прямой доступ к HTTPS не проходит."
            germany?.status == "reachable" -> {
                val germanyTls = probes.firstOrNull { it.id == "germany_tls" }
                if (germanyTls?.status == "reachable") {
                    "Германия доступна по TCP и обычному TLS. Проверка не запускает VLESS/Reality."
                } else {
                    "TCP Германии доступен, но обычный TLS до неё не завершился. Проверка не запускает VLESS/Reality."
                }
            }
            // A timeout while control is reachable is read as possible filtering; refused,
            // dns_failed or a missing germany probe fall through to the last branch.
            germany?.status == "timeout" -> "Германия не отвечает на TCP 443 при доступном контроле: возможна фильтрация IP или маршрута."
            else -> "Германия отклонила или не завершила TCP 443."
        }
    }

    /**
     * A getter, so the override property is read on each access; "localhost:8443" points every
     * target at localhost:8443, while "localhost" alone keeps each target's port 443.
     */
    private val tcpTargets get() = listOf(
        Target("control", "Контрольный HTTPS", "1.1.1.1", 443),
        Target("russia", "Россия", "203.0.113.10", 443),
        Target("finland", "Финляндия", "203.0.113.11", 443),
        Target("germany", "Германия", "203.0.113.12", 443, tlsServerName = "www.samsung.com"),
    ).map { target ->
        diagnosticsHost()?.let { (host, port) -> target.copy(host = host, port = port ?: target.port) } ?: target
    }

    /**
     * The setting `voda.diagnostics.host` ("host" or "host:port") points every probe and the DNS
     * name at one host, so that runs and tests probe servers on this machine.
     */
    private fun diagnosticsHost(): Pair<String, Int?>? =
        System.getProperty("voda.diagnostics.host")?.takeIf { it.isNotBlank() }?.let { value ->
            value.substringBeforeLast(':') to value.substringAfterLast(':', "").toIntOrNull()
        }

    /**
     * The id doubles as the probe id, which summarize matches against "control" and "germany".
     */
    private data class Target(
        val id: String,
        val title: String,
        val host: String,
        val port: Int,
        val tlsServerName: String? = null,
    )

    /**
     * DNS probe name used when no override host is set.
     */
    private const val DNS_TARGET_HOST = "dns.google"
    /**
     * Serves both as the TCP connect timeout and the TLS read timeout.
     */
    private const val CONNECT_TIMEOUT_MS = 2_500
    /**
     * Ten minutes: 10 × 60 × 1 000 = 600 000 ms.
     */
    private const val MAX_REPORT_AGE_MS = 10 * 60 * 1_000L
}
