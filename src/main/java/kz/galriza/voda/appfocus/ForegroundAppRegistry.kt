package kz.galriza.voda.appfocus

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONObject

/**
 * Shares the latest foreground app between the app process, where the accessibility service runs,
 * and the :vpn process: as a small file for readers that start later, and as an in-app broadcast
 * for registered listeners.
 */
object ForegroundAppRegistry {
    private const val ACTION_FOREGROUND_APP = "kz.galriza.voda.FOREGROUND_APP"
    private const val EXTRA_SNAPSHOT = "snapshot"
    private const val SNAPSHOT_FILE = "voda-foreground-app.json"

    fun isAccessibilityEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val ours = ComponentName(context, ForegroundAppAccessibilityService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    fun isUsageAccessEnabled(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * The file is replaced by a rename, so a reader in the other process never sees half of it.
     */
    fun publish(context: Context, snapshot: ForegroundAppSnapshot) {
        val json = JSONObject()
            .put("uid", snapshot.uid)
            .put("package", snapshot.packageName)
            .put("label", snapshot.label)
            .put("confidence", snapshot.confidence)
            .put("observed_at_ms", snapshot.observedAtMs)
            .toString()
        runCatching {
            val temp = File(context.filesDir, "$SNAPSHOT_FILE.tmp")
            temp.writeText(json)
            temp.renameTo(File(context.filesDir, SNAPSHOT_FILE))
        }
        context.sendBroadcast(
            Intent(ACTION_FOREGROUND_APP).setPackage(context.packageName).putExtra(EXTRA_SNAPSHOT, json)
        )
    }

    /**
     * Null when nothing was stored, the file is unreadable, or the snapshot is older than maxAgeMs.
     */
    fun read(context: Context, maxAgeMs: Long): ForegroundAppSnapshot? =
        runCatching { parse(File(context.filesDir, SNAPSHOT_FILE).readText()) }.getOrNull()
            ?.takeIf { System.currentTimeMillis() - it.observedAtMs <= maxAgeMs }

    /**
     * The receiver is not exported, so only broadcasts from this app reach it. The caller
     * unregisters the returned receiver.
     */
    fun register(context: Context, listener: (ForegroundAppSnapshot) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val json = intent.getStringExtra(EXTRA_SNAPSHOT) ?: return
                runCatching { parse(json) }.getOrNull()?.let(listener)
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_FOREGROUND_APP),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        return receiver
    }

    /**
     * Null when the package is not installed (for example uninstalled since the event).
     */
    internal fun snapshotOf(context: Context, packageName: String, confidence: String, observedAtMs: Long): ForegroundAppSnapshot? {
        val info = runCatching { context.packageManager.getApplicationInfo(packageName, 0) }.getOrNull() ?: return null
        return ForegroundAppSnapshot(
            uid = info.uid,
            packageName = packageName,
            label = info.loadLabel(context.packageManager).toString(),
            confidence = confidence,
            observedAtMs = observedAtMs
        )
    }

    private fun parse(json: String): ForegroundAppSnapshot = JSONObject(json).let {
        ForegroundAppSnapshot(
            uid = it.getInt("uid"),
            packageName = it.getString("package"),
            label = it.getString("label"),
            confidence = it.getString("confidence"),
            observedAtMs = it.getLong("observed_at_ms")
        )
    }
}
