package io.nekohasekai.libbox

import java.net.ServerSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stub.Socks5StubServer

/*
 * Stand-in for libbox, the native sing-box core: only the members RealityTransportCore calls,
 * overrides or fills. The command server opens each `inbounds[]` entry's `listen`/`listen_port`
 * as a [Socks5StubServer] that relays directly (or to `voda.stub.upstream`), with no REALITY.
 */

object Libbox {
    fun setup(options: SetupOptions) = Unit

    fun version(): String = "stand-in"

    /** The first port from [start] up that is free on this machine. */
    fun availablePort(start: Int): Int =
        (start..65535).first { port -> runCatching { ServerSocket(port).close() }.isSuccess }
}

/** Options the stand-in core has no use for: every setter only accepts its value. */
class SetupOptions {
    fun setBasePath(value: String) = Unit

    fun setWorkingPath(value: String) = Unit

    fun setTempPath(value: String) = Unit

    fun setFixAndroidStack(value: Boolean) = Unit

    fun setCommandServerListenPort(value: Int) = Unit

    fun setCommandServerSecret(value: String) = Unit

    fun setLogMaxLines(value: Int) = Unit

    fun setDebug(value: Boolean) = Unit
}

class OverrideOptions

/** Never calls back into [handler] or [platform]: there is no core to report or protect sockets. */
class CommandServer(handler: CommandServerHandler, platform: PlatformInterface) {
    @Volatile
    private var listeners = emptyList<Socks5StubServer>()

    /** The command port only serves UI clients, which this app never attaches. */
    fun start() = Unit

    /** Throws unless [config] is a JSON object with at least one inbound. */
    fun checkConfig(config: String) {
        inbounds(config)
    }

    /** Replaces the running listeners with one per inbound; none stays open if one fails. */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        val inbounds = inbounds(config)
        closeService()
        val opened = mutableListOf<Socks5StubServer>()
        try {
            inbounds.forEach { inbound ->
                val listen = inbound.jsonObject
                opened += Socks5StubServer(
                    listen["listen"]?.jsonPrimitive?.content ?: "127.0.0.1",
                    listen.getValue("listen_port").jsonPrimitive.int,
                )
            }
        } catch (error: Throwable) {
            opened.forEach { it.close() }
            throw error
        }
        listeners = opened
    }

    fun closeService() {
        listeners.forEach { it.close() }
        listeners = emptyList()
    }

    fun close() = closeService()

    private fun inbounds(config: String): JsonArray {
        val inbounds = Json.parseToJsonElement(config).jsonObject["inbounds"] as? JsonArray
        require(!inbounds.isNullOrEmpty()) { "config has no inbounds" }
        return inbounds
    }
}

interface CommandServerHandler {
    fun serviceStop()

    fun serviceReload()

    fun getSystemProxyStatus(): SystemProxyStatus

    fun setSystemProxyEnabled(enabled: Boolean)

    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun usePlatformAutoDetectInterfaceControl(): Boolean

    fun autoDetectInterfaceControl(fd: Int)

    fun clearDNSCache()

    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)

    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner

    fun getInterfaces(): NetworkInterfaceIterator

    fun includeAllNetworks(): Boolean

    fun localDNSTransport(): LocalDNSTransport?

    fun openTun(options: TunOptions?): Int

    fun readWIFIState(): WIFIState?

    fun sendNotification(notification: Notification?)

    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)

    fun systemCertificates(): StringIterator

    fun underNetworkExtension(): Boolean

    fun useProcFS(): Boolean
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun hasNext(): Boolean

    fun len(): Int

    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean

    fun next(): NetworkInterface
}

/** Filled by the platform side; the stand-in core reads none of it. */
class NetworkInterface {
    fun setName(value: String) = Unit

    fun setIndex(value: Int) = Unit

    fun setMTU(value: Int) = Unit

    fun setFlags(value: Int) = Unit

    fun setType(value: Int) = Unit

    fun setMetered(value: Boolean) = Unit

    fun setAddresses(value: StringIterator) = Unit

    fun setDNSServer(value: StringIterator) = Unit
}

/** Answered by the handler; the stand-in core reads none of it. */
class SystemProxyStatus {
    fun setAvailable(value: Boolean) = Unit

    fun setEnabled(value: Boolean) = Unit
}

class TunOptions

class WIFIState

class Notification

class ConnectionOwner

interface LocalDNSTransport
