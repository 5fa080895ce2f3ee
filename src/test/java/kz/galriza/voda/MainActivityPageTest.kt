/*
 * Drives MainActivity's WebView page the way its script would: the object registered as VodaNative
 * is fetched from the shadow WebView and its no-argument methods are called by reflection. The
 * tests cover serving the page from assets, pushing a state change into the page, exporting
 * diagnostics through a document picker, and the network check. awaitMain idles the main looper
 * between polls, so results posted back from background work are delivered, and it fails after 15
 * s.
 */
package kz.galriza.voda

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.net.ServerSocket
import kz.galriza.voda.service.VpnStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityPageTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The WebView is the first child of the activity's content view.
     */
    private val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("VodaNative")

    /**
     * getMethod finds only public methods, and the call passes no arguments.
     */
    private fun call(method: String): Any? = bridge.javaClass.getMethod(method).apply { isAccessible = true }.invoke(bridge)

    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs posted main-thread work before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        // Cleared after each test, so the next test probes its default host again.
        System.clearProperty("voda.diagnostics.host")
    }

    @Test
    fun startsAndServesThePageFromAssets() {
        // appassets.androidplatform.net is the host WebViewAssetLoader serves assets under by
        // default.
        val url = "https://appassets.androidplatform.net/assets/www/index.html"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        // The page is fetched through the client's request interception, the same path the WebView
        // uses, and its body must contain the getState call.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
        assertTrue(response.data.bufferedReader().readText().contains("VodaNative.getState()"))
    }

    @Test
    fun stateChangeIsDispatchedToThePage() {
        VpnStateStore.setStopped(activity, "проверка")
        // Waits until the page has been sent JavaScript carrying the state event; getState must
        // then report the stopped-with-message state as "error".
        awaitMain { shadowOf(webView).lastEvaluatedJavascript?.contains("voda-native-state") == true }
        assertEquals("error", JSONObject(call("getState") as String).getString("state"))
    }

    @Test
    fun exportWritesTheSnapshotIntoTheChosenFile() {
        VpnStateStore.setStopped(activity, "экспорт")
        call("exportDiagnostics")
        val shadow = shadowOf(activity)
        awaitMain { shadow.peekNextStartedActivityForResult() != null }
        val picker = shadow.nextStartedActivityForResult.intent
        // The suggested file name must match voda-diagnostics-, eight digits, a dash, six digits,
        // then .txt.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("voda-diagnostics-\\d{8}-\\d{6}\\.txt")))
        val target = File(activity.cacheDir, "export.txt")
        // Returning a file URI stands in for the user choosing where to save the export.
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        awaitMain { target.length() > 0 }
        val text = target.readText()
        // The export must carry the stored error message and the diagnostics-current section
        // header.
        assertTrue(text.startsWith("VODA DIAGNOSTICS") && text.contains("error=экспорт") && text.contains("===== diagnostics-current ====="))
    }

    @Test
    fun networkCheckProbesTheConfiguredHost() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        // Gives the active network INTERNET and NOT_VPN, so the check has a network with these
        // capabilities to run on.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)

        fun runCheck(): JSONObject {
            call("runNetworkDiagnostics")
            shadowOf(Looper.getMainLooper()).idle()
            // Right after the call, the state must already be running or, if it finished quickly,
            // complete.
            assertTrue(JSONObject(call("getState") as String).getJSONObject("networkDiagnostic").getString("state") in setOf("running", "complete"))
            lateinit var report: JSONObject
            awaitMain {
                report = JSONObject(call("getState") as String).getJSONObject("networkDiagnostic")
                report.getString("state") == "complete"
            }
            return report
        }
        // Maps each probe id to its status string.
        fun statuses(report: JSONObject) = (0 until report.getJSONArray("probes").length())
            .associate { report.getJSONArray("probes").getJSONObject(it).let { p -> p.getString("id") to p.getString("status") } }

        // The listener stays open through the check, so probes sent to the property's host and
        // port are accepted.
        ServerSocket(0).use { listener ->
            System.setProperty("voda.diagnostics.host", "127.0.0.1:${listener.localPort}")
            val open = runCheck()
            assertEquals("reachable", statuses(open)["control"])
            assertEquals("reachable", statuses(open)["germany"])
            assertTrue(open.getString("summary").startsWith("TCP Германии доступен"))
        }
        // Bound and closed at once, so the second check meets a refused connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("voda.diagnostics.host", "127.0.0.1:$closedPort")
        val closed = runCheck()
        assertEquals("refused", statuses(closed)["control"])
        assertEquals("Общий прямой доступ к HTTPS не проходит.", closed.getString("summary"))
    }
}
