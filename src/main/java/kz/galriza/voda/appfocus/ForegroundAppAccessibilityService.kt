package kz.galriza.voda.appfocus

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * The service the connect chain's setup dialog asks the user to enable. Its configuration limits
 * events to window-state changes; each one from another app publishes that app as foreground.
 */
class ForegroundAppAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        if (packageName == this.packageName) return
        ForegroundAppRegistry.snapshotOf(this, packageName, "foreground_exact", System.currentTimeMillis())
            ?.let { ForegroundAppRegistry.publish(this, it) }
    }

    override fun onInterrupt() = Unit
}
