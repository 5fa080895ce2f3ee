/*
 * Copies state broadcasts from other processes of the app into the in-process VpnStateStore flow,
 * rebuilding a VpnSnapshot from the intent extras.
 */
package kz.galriza.voda.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process

class StateChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts sent by this process are already reflected in the state.
        if (intent.getIntExtra("source_process", -1) == Process.myPid()) return
        // Missing extras fall back to false, null or CHAIN_INACTIVE, the same values as the
        // VpnSnapshot defaults.
        VpnStateStore.mutable.value = VpnSnapshot(
            intent.getBooleanExtra("running", false),
            intent.getBooleanExtra("starting", false),
            intent.getStringExtra("error"),
            intent.getStringExtra("chain_status") ?: CHAIN_INACTIVE,
            intent.getStringExtra("chain_reason"),
        )
    }
}
