package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the operator's control-plane server (DESIGN.md §5): an in-process HTTP server on
 * 127.0.0.1 that answers only `Authorization: Bearer <token>` (401 otherwise), keeps the JSON bodies
 * posted to /diagnostics and /events, and serves [rulesJson] at GET /rules.
 */
class ControlPlaneStubServer(private val token: String, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"
    @Volatile var rulesJson: String = """{"revision":0,"domains":[],"apps":[],"ips":[]}"""
    private val receivedDiagnostics = CopyOnWriteArrayList<String>()
    private val receivedEvents = CopyOnWriteArrayList<String>()
    val diagnostics: List<String> get() = receivedDiagnostics
    val events: List<String> get() = receivedEvents

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val (status, reply) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to """{"error":"unauthorized"}"""
            route == "GET /rules" -> 200 to rulesJson
            route == "POST /diagnostics" -> receivedDiagnostics.add(body).let { 200 to "{}" }
            route == "POST /events" -> receivedEvents.add(body).let { 200 to "{}" }
            else -> 404 to """{"error":"not found"}"""
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
