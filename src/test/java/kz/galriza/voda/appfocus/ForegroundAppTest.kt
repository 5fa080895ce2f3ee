/*
 * Checks how the foreground app is found and used for routing. Accessibility window events are
 * published through ForegroundAppRegistry, and usage-stats events serve as a fallback gated by the
 * usage-stats app-op. MainActivity's page state and connect dialog follow the same secure setting
 * and app-op. Each test first sets up the Robolectric shadows of the package manager, secure
 * settings and AppOpsManager. It then builds ForegroundFlowLookup, RoutePolicy or MainActivity.
 * The lookup and pageState read the setting and app-op anew at each call, as the tests that change
 * them midway show.
 */
package kz.galriza.voda.appfocus

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import kz.galriza.voda.MainActivity
import kz.galriza.voda.launchMainActivity
import kz.galriza.voda.native
import kz.galriza.voda.pageState
import kz.galriza.voda.routing.ForegroundFlowLookup
import kz.galriza.voda.routing.RoutePolicy
import kz.galriza.voda.routing.RouteTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ForegroundAppTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Component name in the form used by the enabled-accessibility-services setting. The tests
     * store it alone, or after another entry separated by a colon.
     */
    private val ourService = "kz.galriza.voda/.appfocus.ForegroundAppAccessibilityService"

    /**
     * Registers a package whose ApplicationInfo carries the uid and label; the match assertions
     * expect that uid back for the package.
     */
    private fun install(packageName: String, uid: Int, label: String) {
        shadowOf(context.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid; nonLocalizedLabel = label }
        })
    }

    private fun enabledServices(value: String) =
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)

    private fun usageAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode)

    /**
     * Builds the window-state-changed event the service receives, carrying nothing but the package
     * name.
     */
    private fun windowOf(packageName: String) =
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { this.packageName = packageName }

    @Test
    fun accessibilityEventRoutesTelegramFlowsToFinland() {
        install("org.telegram.messenger", 10_234, "Telegram")
        enabledServices(ourService)
        val lookup = ForegroundFlowLookup(context)
        val service = Robolectric.setupService(ForegroundAppAccessibilityService::class.java)
        // An event naming this app itself publishes nothing: read with a 60 000 ms window still
        // returns null.
        service.onAccessibilityEvent(windowOf(context.packageName))
        assertNull(ForegroundAppRegistry.read(context, 60_000))
        service.onAccessibilityEvent(windowOf("org.telegram.messenger"))
        // Drains the main looper, so anything queued while the event was handled has run before
        // the lookup is asked.
        shadowOf(Looper.getMainLooper()).idle()
        // The lookup is asked with protocol 6, a host and a port. With Telegram in the registry
        // the result is uid 10 234, service id telegram and confidence foreground_exact.
        val app = lookup.match(6, "example.org", 443)!!
        assertEquals(listOf(10_234, "telegram", "foreground_exact"), listOf(app.uid, app.serviceId, app.attributionConfidence))
        val policy = RoutePolicy(context)
        // RoutePolicy sends that app to FINLAND, both from appRoute alone and when deciding for
        // example.org with the app given.
        assertEquals(RouteTarget.FINLAND, policy.appRoute(app))
        assertEquals(RouteTarget.FINLAND, policy.decide("example.org", app).target)
        lookup.close()
    }

    @Test
    fun usageStatsAreTheFallbackWithoutFreshSnapshot() {
        val now = System.currentTimeMillis()
        install("com.whatsapp", 10_345, "WhatsApp")
        // A Telegram snapshot 10 s old is published, yet the match below returns WhatsApp. So this
        // lookup does not treat a 10 s old snapshot as fresh.
        ForegroundAppRegistry.publish(
            context,
            ForegroundAppSnapshot(10_234, "org.telegram.messenger", "Telegram", "foreground_exact", now - 10_000)
        )
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // VK resumes at −5 s and pauses at −1 s; WhatsApp resumes at −2 s. WhatsApp is thus the
        // only app resumed and not paused afterwards, and unlike VK it is installed, with uid 10
        // 345.
        usage.addEvent("com.vkontakte.android", now - 5_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.whatsapp", now - 2_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.vkontakte.android", now - 1_000, UsageEvents.Event.ACTIVITY_PAUSED)
        // MODE_DEFAULT does not count as granted, so the fallback stays off and match returns
        // null.
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val lookup = ForegroundFlowLookup(context)
        assertNull(lookup.match(6, "example.org", 443))
        // Same lookup object with only the app-op changed, and now the usage-stats fallback
        // answers.
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val app = lookup.match(6, "example.org", 443)!!
        assertEquals(listOf(10_345, "whatsapp", "foreground_fallback"), listOf(app.uid, app.serviceId, app.attributionConfidence))
        lookup.close()
    }

    @Test
    fun pageStateFollowsSettingsAndAppOps() {
        // The setting names another service only, so accessibility reads false; MODE_IGNORED makes
        // usageAccess false.
        enabledServices("com.example/.ReaderService")
        usageAccess(AppOpsManager.MODE_IGNORED)
        val activity = launchMainActivity()
        assertEquals(listOf(false, false), activity.permissionFlags())
        // Our service is found as the second colon-separated entry, and MODE_ALLOWED turns
        // usageAccess true.
        enabledServices("com.example/.ReaderService:$ourService")
        usageAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(listOf(true, true), activity.permissionFlags())
    }

    @Test
    fun connectWithAccessibilityEnabledSkipsItsDialog() {
        enabledServices(ourService)
        usageAccess(AppOpsManager.MODE_IGNORED)
        val activity = launchMainActivity()
        // Gives the activity a loaded, configured profile summary before connect is invoked
        // through native.
        activity.profileSummary = MainActivity.ProfileSummary(loaded = true, configured = true)
        activity.native("connect")
        // Collects the text of every TextView in the latest dialog. With accessibility enabled,
        // the usage-access text must be shown and the smart-routing text must not.
        val texts = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.texts()
        assertTrue(texts.toString(), "Доступ к использованию" in texts && "Умная маршрутизация" !in texts)
    }

    private fun MainActivity.permissionFlags() = pageState().let { listOf(it.getBoolean("accessibility"), it.getBoolean("usageAccess")) }

    /**
     * Walks the view tree depth-first, taking the text of each TextView and descending into
     * ViewGroups; any other view adds nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
