package kz.galriza.voda.testing

import android.Manifest
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import kz.galriza.voda.MainActivity
import kz.galriza.voda.service.VpnStateStore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/**
 * Does Android's part, as a user and the system would: starts MainActivity, calls the page's
 * `VodaNative` bridge, skips the setup dialogs, grants notifications and VPN consent, and runs
 * each service whose intent the app sent, one instance per service class. Needs the
 * ShadowTunVpnService shadows in the test's @Config.
 */
class AppDriver : Closeable {
    val activity: MainActivity
    private val bridge: Any
    private val services = linkedMapOf<Class<out Service>, ServiceController<out Service>>()
    private var startId = 0

    init {
        VpnStateStore.setStopped()
        ShadowVpnService.setPrepareResult(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("VodaNative")
    }

    /** Calls a bridge method with string arguments and returns its answer, if any. */
    fun call(method: String, vararg args: String): String? =
        bridge.javaClass.methods.single { it.name == method && it.parameterCount == args.size }
            .apply { isAccessible = true }
            .invoke(bridge, *args) as? String

    fun state(): JSONObject = JSONObject(call("getState")!!)

    /** The running instance of a service the app started, once it has been started. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T? = services[type]?.get() as T?

    /**
     * Skips each setup dialog and runs the services the app starts until [done] holds; fails
     * after [timeoutMs]. [only] limits which started services run; the others wait for a later call.
     */
    fun runUntil(timeoutMs: Long = 20_000, only: (Class<*>) -> Boolean = { true }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        val held = mutableListOf<android.content.Intent>()
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                    ?.let { skipButton(it) }?.performClick()
                while (true) {
                    val intent = shadowOf(activity.application).nextStartedService ?: break
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(intent.component!!.className) as Class<out Service>
                    if (!only(type)) { held += intent; continue }
                    val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
                    controller.withIntent(intent).startCommand(0, ++startId)
                }
                if (done()) return
                check(System.currentTimeMillis() < deadline) { "timed out; state ${state()}" }
                Thread.sleep(20)
            }
        } finally {
            held.forEach { activity.application.startService(it) }
        }
    }

    private fun skipButton(view: View): Button? = when {
        view is Button && view.text == "Пропустить и подключить" -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { skipButton(view.getChildAt(it)) }
        else -> null
    }

    /** Disconnects, ends the services and waits until no listener of the session answers. */
    override fun close() {
        runCatching {
            call("disconnect")
            runUntil { !state().getString("state").let { it == "connected" || it == "connecting" } }
        }
        services.values.reversed().forEach { runCatching { it.destroy() } }
        val deadline = System.currentTimeMillis() + 10_000
        while (SESSION_PORTS.any(::answers) && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    companion object {
        /** The router, the AWG and the REALITY listeners. */
        val SESSION_PORTS = listOf(25350) + (25441..25450)

        fun answers(port: Int): Boolean =
            runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess
    }
}
