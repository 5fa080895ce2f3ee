package kz.galriza.voda.core

internal object LegacyProfileMigrationPolicy {
    /**
     * Legacy data is read only when neither the profile nor the migration marker exists.
     */
    fun shouldReadLegacy(
        profileExists: Boolean,
        migrationMarkerExists: Boolean,
    ): Boolean = !profileExists && !migrationMarkerExists
}
