package kz.galriza.voda.core

import android.content.Context
import java.io.File

/**
 * Keeps the enrollment payload in one file in filesDir. The app and the :vpn process both read
 * it, so every access runs under ProfileVaultFileLock, and writes go through a temporary file
 * that is renamed over the profile.
 */
class ProfileVault(context: Context) {
    private val appContext = context.applicationContext
    private val profileFile = File(appContext.filesDir, PROFILE_FILE)
    private val markerFile = File(appContext.filesDir, MIGRATION_MARKER_FILE)
    private val lockFile = File(appContext.filesDir, LOCK_FILE)
    private val fileLock = ProfileVaultFileLock()

    fun save(enrollment: EnrollmentCodec.Enrollment) {
        fileLock.withExclusiveLock(lockFile) { writeAtomically(profileFile, enrollment.payload) }
    }

    /**
     * A legacy profile is migrated into the file and marked, so it is read at most once. A
     * payload that no longer decodes throws.
     */
    fun load(): EnrollmentCodec.Enrollment? = fileLock.withExclusiveLock(lockFile) {
        if (LegacyProfileMigrationPolicy.shouldReadLegacy(profileFile.exists(), markerFile.exists())) {
            legacyStore().getString(LEGACY_KEY, null)?.let {
                writeAtomically(profileFile, EnrollmentCodec.decode(it).payload)
            }
            writeAtomically(markerFile, "")
        }
        if (profileFile.exists()) EnrollmentCodec.decode(profileFile.readText()) else null
    }

    /**
     * The marker is written so that a revoked legacy profile is not migrated back.
     */
    fun clear() {
        fileLock.withExclusiveLock(lockFile) {
            profileFile.delete()
            legacyStore().edit().remove(LEGACY_KEY).commit()
            writeAtomically(markerFile, "")
        }
    }

    private fun legacyStore() = appContext.getSharedPreferences(LEGACY_PREFERENCES, Context.MODE_PRIVATE)

    private fun writeAtomically(target: File, text: String) {
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeText(text)
        if (!temp.renameTo(target)) error("Не удалось сохранить профиль")
    }

    private companion object {
        const val PROFILE_FILE = "voda-profile.json"
        const val MIGRATION_MARKER_FILE = "voda-profile.migrated"
        const val LOCK_FILE = "voda-profile.lock"
        const val LEGACY_PREFERENCES = "voda_profile"
        const val LEGACY_KEY = "enrollment"
    }
}
