/*
 * Saves the routing mode in a private preferences file under one key as its wire value, and reads
 * it back through RoutingMode.parse.
 */
package kz.galriza.voda.routing

import android.content.Context

private const val PREFERENCES = "voda_routing_mode"

private const val KEY_MODE = "mode"

object RoutingModeStore {
    /**
     * Returns AUTOMATIC when no value is stored or when parse yields null.
     */
    fun get(context: Context): RoutingMode =
        RoutingMode.parse(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_MODE, null)
        )
            ?: RoutingMode.AUTOMATIC

    /**
     * Uses commit, so the write happens synchronously and the returned Boolean reports whether it
     * succeeded.
     */
    fun set(context: Context, mode: RoutingMode): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.wireValue)
            .commit()
}
