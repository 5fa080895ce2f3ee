/*
 * Holds the current VpnSnapshot in a StateFlow and, when a Context is given, also saves it to
 * private shared preferences and sends it as a package-only broadcast, which StateChangeReceiver
 * applies in the app's other processes. Each process must call initialize to register that
 * receiver. The starting, running and stopped setters build whole snapshots, so fields they don't
 * take reset to defaults. The auto-start flag lives in the same preferences but never touches the
 * flow or the broadcast.
 */
package kz.galriza.voda.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

const val CHAIN_AVAILABLE = "available"
const val CHAIN_INACTIVE = "inactive"
const val CHAIN_UNAVAILABLE = "unavailable"
const val CHAIN_UNAVAILABLE_REASON = "ru-to-fi-unreachable-fail-closed"

object VpnStateStore {
    private const val ACTION_STATE = "kz.galriza.voda.STATE_CHANGED"
    private const val PREFERENCES = "voda_service_state"
    private const val RUNNING = "running"
    private const val STARTING = "starting"
    private const val ERROR = "error"
    private const val AUTO_START = "auto_start"
    private const val SOURCE_PROCESS = "source_process"
    private const val CHAIN_STATUS = "chain_status"
    private const val CHAIN_REASON = "chain_reason"

    /**
     * Written by publish and by StateChangeReceiver; the receiver writes it directly so that
     * applying a broadcast does not send another one.
     */
    internal val mutable = MutableStateFlow(VpnSnapshot())
    val state: StateFlow<VpnSnapshot> = mutable.asStateFlow()
    @Volatile
    private var initialized = false

    /**
     * Double-checked on the volatile flag so concurrent callers register only one receiver; the
     * application context keeps the registration from being tied to a short-lived component.
     */
    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            ContextCompat.registerReceiver(
                context.applicationContext,
                StateChangeReceiver(),
                IntentFilter(ACTION_STATE),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            initialized = true
        }
    }

    /**
     * The error and chain fields reset to their defaults, so any earlier error is cleared.
     */
    fun setStarting(context: Context? = null) {
        publish(context, VpnSnapshot(running = false, starting = true))
    }

    /**
     * Error is always reset to null; chainStatus defaults to CHAIN_INACTIVE unless the caller
     * passes one.
     */
    fun setRunning(
        context: Context? = null,
        chainStatus: String = CHAIN_INACTIVE,
        chainReason: String? = null,
    ) {
        publish(
            context,
            VpnSnapshot(
                running = true,
                starting = false,
                chainStatus = chainStatus,
                chainReason = chainReason,
            ),
        )
    }

    fun setStopped(
        context: Context? = null,
        error: String? = null,
        chainStatus: String = CHAIN_INACTIVE,
        chainReason: String? = null,
    ) {
        publish(context, stoppedSnapshot(error, chainStatus, chainReason))
    }

    /**
     * Publishes only on a real change. For example, setting the status that is already current,
     * with the same reason, writes and broadcasts nothing.
     */
    fun setChainStatus(context: Context, status: String, reason: String? = null) {
        val current = mutable.value
        val updated = current.copy(chainStatus = status, chainReason = reason)
        if (updated != current) publish(context, updated)
    }

    /**
     * A no-op when no error is set, so nothing is saved or broadcast.
     */
    fun clearError(context: Context? = null) {
        val current = mutable.value
        if (current.error != null) publish(context, current.copy(error = null))
    }

    fun setAutoStart(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(AUTO_START, enabled)
            .apply()
    }

    fun isAutoStart(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(AUTO_START, false)

    internal fun stoppedSnapshot(
        error: String? = null,
        chainStatus: String = CHAIN_INACTIVE,
        chainReason: String? = null,
    ): VpnSnapshot = VpnSnapshot(false, false, error, chainStatus, chainReason)

    /**
     * The flow updates first. With a null context the change stays in this process and is not
     * saved or broadcast. The pid extra lets this process's own receiver skip the echo.
     */
    private fun publish(context: Context?, snapshot: VpnSnapshot) {
        mutable.value = snapshot
        if (context == null) return
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(RUNNING, snapshot.running)
            .putBoolean(STARTING, snapshot.starting)
            .putString(ERROR, snapshot.error)
            .putString(CHAIN_STATUS, snapshot.chainStatus)
            .putString(CHAIN_REASON, snapshot.chainReason)
            .apply()
        context.sendBroadcast(
            Intent(ACTION_STATE)
                .setPackage(context.packageName)
                .putExtra(SOURCE_PROCESS, Process.myPid())
                .putExtra(RUNNING, snapshot.running)
                .putExtra(STARTING, snapshot.starting)
                .putExtra(ERROR, snapshot.error)
                .putExtra(CHAIN_STATUS, snapshot.chainStatus)
                .putExtra(CHAIN_REASON, snapshot.chainReason),
        )
    }
}
