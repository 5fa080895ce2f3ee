package kz.galriza.voda

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.galriza.voda.service.DiagnosticLog
import kz.galriza.voda.service.VpnStateStore

sealed class ConnectionProfileCheck {
    object Ready : ConnectionProfileCheck()
    object Missing : ConnectionProfileCheck()
    data class Failed(val errorType: String) : ConnectionProfileCheck()
}

/**
 * A throw from isConfigured becomes Failed with the exception's class name.
 */
fun checkConnectionProfile(isConfigured: () -> Boolean): ConnectionProfileCheck =
    try {
        if (isConfigured()) ConnectionProfileCheck.Ready else ConnectionProfileCheck.Missing
    } catch (error: Exception) {
        ConnectionProfileCheck.Failed(error.javaClass.simpleName)
    }

/**
 * Loads the vault on IO and publishes the summary on the main thread, unless an import moved
 * profileRevision past revision meanwhile. A load failure counts as no profile.
 */
suspend fun refreshProfileSummaryTask(revision: Long, activity: MainActivity) {
    val summary = try {
        val enrollment = withContext(Dispatchers.IO) { activity.vault.load() }
        MainActivity.ProfileSummary(
            loaded = true,
            configured = enrollment != null,
            chainAvailable = enrollment?.chainAvailable == true,
            finland2Available = enrollment?.finland2Available == true
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        DiagnosticLog.recordError(activity, "profile-load-error", error)
        MainActivity.ProfileSummary(loaded = true, configured = false)
    }
    if (activity.profileRevision.get() == revision) activity.profileSummary = summary
    activity.dispatchNativeState()
}

/**
 * The revision is bumped so that a summary load still in flight cannot bring the profile back.
 */
suspend fun revokeProfileTask(activity: MainActivity) {
    withContext(Dispatchers.IO) { activity.vault.clear() }
    activity.profileSummary = MainActivity.ProfileSummary(loaded = true, configured = false)
    activity.profileRevision.incrementAndGet()
    DiagnosticLog.record(activity, "profile-revoked")
    VpnStateStore.setStopped(activity)
    activity.dispatchNativeState()
}
