/*
 * Checks that separate ProfileVault instances see one stored profile. It also checks that a
 * profile kept in the voda_profile shared preferences is migrated only on the first load, and that
 * clear removes it there and keeps any later write of it out.
 */
package kz.galriza.voda.core

import android.content.Context
import kz.galriza.voda.enrollmentPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileVaultTest {
    private val context = RuntimeEnvironment.getApplication()
    private val legacy = context.getSharedPreferences("voda_profile", Context.MODE_PRIVATE)
    /**
     * Two different payloads from enrollmentPayload, told apart only by their client field.
     */
    private val first = enrollmentPayload(client = "first")
    private val second = enrollmentPayload(client = "second")

    @Test
    fun savedProfileIsSharedByEveryVault() {
        ProfileVault(context).save(EnrollmentCodec.decode(first))
        assertEquals(first, ProfileVault(context).load()?.payload)
        ProfileVault(context).save(EnrollmentCodec.decode(second))
        assertEquals(second, ProfileVault(context).load()?.payload)
    }

    @Test
    fun legacyProfileIsMigratedOnce() {
        // commit writes synchronously, so the key is in place before the vault's first load.
        legacy.edit().putString("enrollment", first).commit()
        assertEquals(first, ProfileVault(context).load()?.payload)
        legacy.edit().putString("enrollment", second).commit()
        // After migration the vault ignores a new legacy value and still returns the first
        // payload.
        assertEquals(first, ProfileVault(context).load()?.payload)
    }

    @Test
    fun revokedLegacyProfileStaysGone() {
        legacy.edit().putString("enrollment", first).commit()
        ProfileVault(context).clear()
        // clear also removes the key from the legacy preferences, not only from the vault.
        assertNull(legacy.getString("enrollment", null))
        // Another process's cached preferences may write the key back; the marker keeps it out.
        legacy.edit().putString("enrollment", second).commit()
        assertNull(ProfileVault(context).load())
    }
}
