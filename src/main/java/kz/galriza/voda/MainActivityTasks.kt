package kz.galriza.voda

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.galriza.voda.service.DiagnosticLog
import kz.galriza.voda.service.VpnStateStore

/**
 * Hides the navigation bar; a swipe from the edge shows it for a moment.
 */
fun hideSystemNavigationBar(activity: Activity) {
    val window = activity.window ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.decorView.windowInsetsController?.apply {
            hide(WindowInsets.Type.navigationBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
}

/**
 * Tells the page about every VPN state change; runs until the collecting scope is cancelled.
 */
suspend fun collectVpnState(activity: MainActivity) {
    VpnStateStore.state.collect { activity.dispatchNativeState() }
}

/**
 * Builds the snapshot off the main thread, then asks the user where to save it.
 */
suspend fun exportDiagnosticsTask(activity: MainActivity) {
    activity.diagnosticsForExport = withContext(Dispatchers.IO) { DiagnosticLog.snapshot(activity) }
    val time = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    activity.createDiagnosticsDocument.launch("voda-diagnostics-$time.txt")
}
