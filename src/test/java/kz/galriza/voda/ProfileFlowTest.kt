/*
 * Tests profile handling through MainActivity: importing from text, importing from a scanned QR
 * code, a scanner on a device with no camera, a summary load racing an import, the connect guards,
 * an unreadable stored profile, and revocation. The top-level helpers build enrollment JSON,
 * launch the activity and wait until its summary has loaded, call VodaNative bridge methods by
 * name, and spin the main looper until a condition holds. The QR test builds a real NV21 preview
 * frame with ZXing and feeds it to the scanner's camera shadow, then carries the scanner's result
 * back to MainActivity as the activity framework would.
 */
package kz.galriza.voda

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import kz.galriza.voda.core.EnrollmentCodec
import kz.galriza.voda.core.ProfileVault
import kz.galriza.voda.service.VpnStateStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * Example: chain = false drops the chain entry, leaving russia and finland2. version = 7 is used
 * below as an import that must be rejected.
 */
fun enrollmentPayload(version: Int = 6, client: String = "phone", chain: Boolean = true): String =
    """{"version":$version,"client":"$client","awg":{"russia":"[Interface]\nAddress = 10.8.0.2/32",""" +
        (if (chain) """"chain":"[Interface]\nAddress = 10.9.0.2/32",""" else "") +
        """"finland2":"[Interface]\nAddress = 10.10.0.2/32"}}"""

/** MainActivity after setup, with its profile summary loaded. */
internal fun launchMainActivity(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitFor { activity.profileSummary.loaded }
    }

/** Calls a method of the object the page sees as window.VodaNative. */
internal fun MainActivity.native(name: String, vararg args: String): Any? {
    val webView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("VodaNative")
    // Takes the first declared method with that name whatever its parameters, and passes every
    // argument as a string.
    return bridge.javaClass.declaredMethods.first { it.name == name }
        .apply { isAccessible = true }
        .invoke(bridge, *args)
}

internal fun MainActivity.pageState() = JSONObject(native("getState") as String)

/** Runs the main looper until condition holds; background work gets up to five seconds. */
internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        // The looper is idled before each check, so results posted by background work are seen
        // within the five seconds.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileFlowTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun importByTextKeepsTheLastValidProfile() {
        val activity = launchMainActivity()
        val payload = enrollmentPayload(chain = false)
        assertEquals("""{"ok":true}""", activity.native("importProfile", payload))
        assertEquals(payload, activity.vault.load()?.payload)
        val state = activity.pageState()
        // The chain-less payload must give hasProfile true, chainAvailable false and
        // finland2Available true.
        assertEquals(listOf(true, false, true), listOf("hasProfile", "chainAvailable", "finland2Available").map(state::getBoolean))
        // Three rejected inputs: text that is not JSON, JSON with no client and only a finland
        // entry, and version 7. Each must fail with a message containing Cyrillic letters, and the
        // saved profile must stay unchanged.
        for (broken in listOf("QR", """{"version":6,"awg":{"finland":"f"}}""", enrollmentPayload(version = 7))) {
            val result = JSONObject(activity.native("importProfile", broken) as String)
            assertFalse(result.getBoolean("ok"))
            assertTrue(result.getString("error"), result.getString("error").contains(Regex("[А-Яа-я]")))
        }
        assertEquals(payload, activity.vault.load()?.payload)
    }

    @Test
    fun scannedQrFrameIsImported() {
        // Registers one back-facing camera so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val activity = launchMainActivity()
        activity.native("scanQr")
        // Without the permission, scanQr first asks for CAMERA and only that.
        val permissionRequest = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), permissionRequest.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered by hand; after it the activity starts the scanner for a result.
        activity.onRequestPermissionsResult(
            permissionRequest.requestCode,
            permissionRequest.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        val request = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request.intent).setup().get()
        // The scanner's private camera field is read by reflection, so a frame can be pushed
        // through its preview callback.
        val camera = QrScannerActivity::class.java.getDeclaredField("camera")
            .apply { isAccessible = true }.get(scanner) as Camera
        val payload = enrollmentPayload()
        shadowOf(camera).invokePreviewCallback(nv21Frame(payload))
        waitFor { scanner.isFinishing }
        // The scanner's result code and intent are handed back to MainActivity, which must save
        // the payload and report hasProfile.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(payload, ProfileVault(context).load()?.payload)
        assertTrue(activity.pageState().getBoolean("hasProfile"))
    }

    @Test
    fun scannerWithoutCameraReportsItsError() {
        // No cameras are registered and the permission is granted up front, so scanQr goes
        // straight to the scanner.
        ShadowCamera.clearCameraInfo()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchMainActivity()
        activity.native("scanQr")
        val request = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request.intent).setup().get()
        // Without a camera the scanner finishes during setup, and its result must leave the
        // no-camera error in VpnStateStore.
        assertTrue(scanner.isFinishing)
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("На устройстве не найдена камера", VpnStateStore.state.value.error)
    }

    @Test
    fun summaryLoadRespectsImportsAndGuardsConnect() {
        // The profile is saved before launch, so the first summary load reads it from the vault.
        ProfileVault(context).save(EnrollmentCodec.decode(enrollmentPayload(chain = false)))
        val activity = launchMainActivity()
        assertEquals(MainActivity.ProfileSummary(true, true, false, true), activity.profileSummary)
        // A load that started before an import must not replace the imported summary.
        val staleRevision = activity.profileRevision.get()
        activity.native("importProfile", enrollmentPayload())
        activity.vault.clear()
        // The vault is now empty, but this load carries the old revision, so the summary from the
        // import must survive.
        runBlocking { refreshProfileSummaryTask(staleRevision, activity) }
        assertTrue(activity.profileSummary.chainAvailable)
        // With the current revision the empty vault is read, leaving a summary that only records
        // it has loaded.
        runBlocking { refreshProfileSummaryTask(activity.profileRevision.get(), activity) }
        assertEquals(MainActivity.ProfileSummary(loaded = true), activity.profileSummary)
        // A loaded summary with no profile makes connect fail with the add-QR-code message.
        activity.native("connect")
        assertEquals("Сначала добавьте QR-код", VpnStateStore.state.value.error)
        // A summary that has not loaded makes connect fail with the still-loading message instead.
        activity.profileSummary = MainActivity.ProfileSummary()
        activity.native("connect")
        assertEquals("Профиль загружается. Повторите подключение через несколько секунд", VpnStateStore.state.value.error)
    }

    @Test
    fun unreadableProfileLoadsAsNoProfile() {
        // Stores "{", which cannot be parsed as a profile.
        context.getSharedPreferences("voda_profile", Context.MODE_PRIVATE).edit().putString("enrollment", "{").commit()
        val activity = launchMainActivity()
        assertEquals(MainActivity.ProfileSummary(loaded = true), activity.profileSummary)
        // The failed load must be logged as profile-load-error in the diagnostics log.
        assertTrue(context.filesDir.resolve("voda-diagnostics.log").readText().contains("event=profile-load-error"))
    }

    @Test
    fun revokeStopsTheServiceAndForgetsTheProfile() {
        context.getSharedPreferences("voda_profile", Context.MODE_PRIVATE)
            .edit().putString("enrollment", enrollmentPayload()).commit()
        val activity = launchMainActivity()
        assertTrue(activity.pageState().getBoolean("hasProfile"))
        activity.native("revokeProfile")
        waitFor { !activity.profileSummary.configured }
        // Revocation must have started the service with the STOP action.
        assertEquals("kz.galriza.voda.STOP", shadowOf(activity).nextStartedService.action)
        assertNull(ProfileVault(context).load())
        assertFalse(activity.pageState().getBoolean("hasProfile"))
    }

    /** A 640x480 NV21 preview frame (ShadowCamera's preview size) showing a QR code of text. */
    private fun nv21Frame(text: String): ByteArray {
        val width = 640
        val height = 480
        // A 440 by 440 QR matrix is drawn centred in the 640 by 480 frame, starting at x 100 and y
        // 20.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 440, 440)
        val left = (width - matrix.width) / 2
        val top = (height - matrix.height) / 2
        // NV21 is a full luma plane followed by half as many chroma bytes: 640 × 480 × 3 / 2 =
        // 460800 bytes. Filling everything with 128 leaves the chroma neutral.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // A pixel is dark only inside the matrix bounds and where the matrix bit is set.
            val dark = x - left in 0 until matrix.width && y - top in 0 until matrix.height && matrix[x - left, y - top]
            // Only the luma plane is written: 0 for dark modules and 255 for everything else.
            frame[y * width + x] = if (dark) 0 else 255.toByte()
        }
        return frame
    }
}
