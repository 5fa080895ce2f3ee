/*
 * Hosts a WebView page, loaded from the app's bundled assets, and a JavaScript bridge through
 * which the page reads a JSON state snapshot and triggers native actions. A connect request runs a
 * chain of steps: profile check, accessibility setup dialog, usage-access dialog, notification
 * permission, VPN consent, and finally a START intent to VodaVpnService. Each activity-result
 * callback continues the chain only while isConnectingInitiatedByUser is set; otherwise it marks
 * the VPN state stopped. Profiles come from a QR scan or pasted text, are decoded, saved to the
 * vault and mirrored into profileSummary, with profileRevision bumped. After every change the
 * activity fires a 'voda-native-state' DOM event so the page calls getState again.
 */
package kz.galriza.voda

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.WebViewAssetLoader
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.galriza.voda.appfocus.ForegroundAppRegistry
import kz.galriza.voda.core.EnrollmentCodec
import kz.galriza.voda.core.ProfileVault
import kz.galriza.voda.routing.RoutingMode
import kz.galriza.voda.routing.RoutingModeStore
import kz.galriza.voda.service.DiagnosticLog
import kz.galriza.voda.service.NetworkDiagnostics
import kz.galriza.voda.service.VodaVpnService
import kz.galriza.voda.service.VpnStateStore
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private companion object {
        const val APP_URL = "https://appassets.androidplatform.net/assets/www/index.html"
        /**
         * The page sees NativeBridge as window.VodaNative under this name. onDestroy uses the same
         * name to detach it.
         */
        const val BRIDGE_NAME = "VodaNative"
    }

    /**
     * Assigned first in onCreate, before the WebView and its bridge exist, so bridge calls such as
     * importProfile always find it initialised.
     */
    lateinit var vault: ProfileVault
    private lateinit var webView: WebView
    /**
     * Written out verbatim as the bytes of the text file chosen in createDiagnosticsDocument. If
     * it is still empty at export time, the file is created but has no content.
     */
    var diagnosticsForExport: String = ""
    /**
     * Volatile because bridge methods read it on the WebView's bridge thread while
     * runNetworkDiagnostics replaces it on the main thread. Its "state" field acts as the re-entry
     * guard, and stateJson embeds it as a nested object.
     */
    @Volatile var networkDiagnosticJson: String =
        NetworkDiagnostics.current().toJson().toString()
    /**
     * Set by beginConnection and cleared just before the START action is sent. Every result
     * callback in the permission chain checks it to decide whether to keep going or to report the
     * VPN as stopped.
     */
    private var isConnectingInitiatedByUser = false
    private var hasCheckedOnboarding = false

    /**
     * With all fields false it means the profile is not loaded yet. beginConnection and
     * setRoutingMode both refuse to act until loaded is true.
     */
    data class ProfileSummary(
        val loaded: Boolean = false,
        val configured: Boolean = false,
        val chainAvailable: Boolean = false,
        val finland2Available: Boolean = false
    )

    /**
     * Replaced as a whole immutable value rather than mutated, so a reader on the bridge thread
     * always sees one consistent set of flags. Volatile makes each replacement visible across
     * threads.
     */
    @Volatile var profileSummary = ProfileSummary()
    /**
     * profileImported increments this on every import. refreshProfileSummary captures its value
     * before launching the asynchronous load, so the load can be matched against imports that
     * happened while it ran.
     */
    val profileRevision = AtomicLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemNavigationBar(this)
        /**
         * The vault and VpnStateStore are set up before configureWebView, because the bridge it
         * installs reads both. The summary refresh and the state observer start only after the
         * page is loading.
         */
        vault = ProfileVault(this)
        VpnStateStore.initialize(this)
        configureWebView()
        refreshProfileSummary()
        observeVpnState()
    }

    /**
     * Permissions such as accessibility and usage access may have changed in Settings while the
     * activity was away. stateJson reads them live, so the page is prompted to re-read the state.
     */
    override fun onResume() {
        super.onResume()
        hideSystemNavigationBar(this)
        dispatchNativeState()
    }

    /**
     * System bars can reappear after a dialog or another window takes focus, so hiding is applied
     * again whenever focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemNavigationBar(this)
        }
    }

    /**
     * The guard covers an onCreate that failed before configureWebView assigned the WebView. The
     * interface is removed before destroy so the page can no longer call into the activity.
     */
    override fun onDestroy() {
        if (::webView.isInitialized) {
            webView.removeJavascriptInterface(BRIDGE_NAME)
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * The revision is read on the main thread at launch time, not inside the coroutine, so any
     * import after this point is counted as newer than the load.
     */
    private fun refreshProfileSummary() {
        val revision = profileRevision.get()
        lifecycleScope.launch { refreshProfileSummaryTask(revision, this@MainActivity) }
    }

    /**
     * The revision is bumped before the summary is replaced. The chain flag is derived from
     * whether enrollment.chain is non-null, and the profile is always marked as loaded and
     * configured, because it was just decoded and saved.
     */
    private fun profileImported(enrollment: EnrollmentCodec.Enrollment) {
        profileRevision.incrementAndGet()
        profileSummary = ProfileSummary(
            loaded = true,
            configured = true,
            chainAvailable = enrollment.chain != null,
            finland2Available = enrollment.finland2Available
        )
    }

    /**
     * JavaScript and DOM storage are enabled for the bundled page. File and content access are
     * disabled, because all content arrives through the asset loader.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#f3fbfd"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Lets the page start media without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Returns null for any URL the asset loader does not handle, so the WebView
                // fetches those normally. Matching asset URLs are answered from the APK.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)
            }
            addJavascriptInterface(NativeBridge(), BRIDGE_NAME)
        }
        // Remote debugging of the page is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        setContentView(webView)
        webView.loadUrl(APP_URL)
    }

    /**
     * repeatOnLifecycle collects only while the activity is at least STARTED. It cancels the
     * collection on stop and restarts it on the next start.
     */
    private fun observeVpnState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectVpnState(this@MainActivity)
            }
        }
    }

    /**
     * On API 33 and later the first pass, with isAfterAppDetails false, sends the user to the
     * app-details screen to allow restricted settings. appDetailsSettings then re-opens this
     * dialog with isAfterAppDetails true, and that pass opens accessibility settings. Trace on API
     * 34: the first button reads "1. Открыть «О приложении»" and two step cards are shown; the
     * second pass reads "Включить службу ВОДА" and shows one card.
     */
    private fun showAccessibilitySetupDialog(isAfterAppDetails: Boolean = false) {
        // Every size is given in dp and multiplied by the display density. For example, 22 dp at
        // density 2.75 becomes 60 px after truncation.
        val density = resources.displayMetrics.density
        val paddingPx = (22f * density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingPx, paddingPx, paddingPx, (16f * density).toInt())
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 24f * density
            }
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, (10f * density).toInt())
            addView(TextView(this@MainActivity).apply {
                text = "⚡"
                textSize = 20f
                setPadding(0, 0, (10f * density).toInt(), 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Умная маршрутизация"
                textSize = 19f
                setTextColor(Color.parseColor("#0F172A"))
                setTypeface(null, android.graphics.Typeface.BOLD)
            })
        }
        layout.addView(header)

        val subtitle = TextView(this).apply {
            text = "Служба автоматических маршрутов позволяет приложению определять открытие российских сервисов (Озон, Верный, банки) и направлять их напрямую без задержек."
            textSize = 13.5f
            setTextColor(Color.parseColor("#475569"))
            setLineSpacing(0f, 1.25f)
            setPadding(0, 0, 0, (14f * density).toInt())
        }
        layout.addView(subtitle)

        val stepsContainer = createAccessibilityStepsView(isAfterAppDetails)
        layout.addView(stepsContainer)

        val buttonFooter = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (8f * density).toInt(), 0, 0)
        }

        val primaryBtn = Button(this).apply {
            // The label follows the same three cases as the click handler below: after app
            // details, API 33 or later on the first pass, or older devices.
            text = if (isAfterAppDetails) "Включить службу ВОДА" else if (Build.VERSION.SDK_INT >= 33) "1. Открыть «О приложении»" else "Включить службу"
            setTextColor(Color.WHITE)
            textSize = 14.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#007CB9"))
                cornerRadius = 14f * density
            }
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (48f * density).toInt()
            )
        }
        buttonFooter.addView(primaryBtn)

        val skipBtn = Button(this).apply {
            text = "Пропустить и подключить"
            setTextColor(Color.parseColor("#64748B"))
            textSize = 13.5f
            background = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (40f * density).toInt()
            ).apply { topMargin = (4f * density).toInt() }
        }
        buttonFooter.addView(skipBtn)
        layout.addView(buttonFooter)

        // The dialog is cancelable, so back or an outside tap reaches the cancel listener instead
        // of either button.
        val dialog = AlertDialog.Builder(this)
            .setView(layout)
            .setCancelable(true)
            .create()

        // A transparent window background lets the rounded white GradientDrawable of the layout
        // show its corners.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))

        primaryBtn.setOnClickListener {
            dialog.dismiss()
            // Below API 33, and on the second pass, the dialog goes straight to accessibility
            // settings. Otherwise the app-details screen opens, with a toast telling the user
            // which menu item to pick.
            if (isAfterAppDetails || Build.VERSION.SDK_INT < 33) {
                accessibilitySettings.launch(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } else {
                Toast.makeText(
                    this,
                    "Нажмите ⋮ (три точки) вверху справа -> «Разрешить ограниченные настройки»",
                    Toast.LENGTH_LONG
                ).show()
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = android.net.Uri.parse("package:$packageName")
                appDetailsSettings.launch(intent)
            }
        }

        // Skipping leaves accessibility off and continues with the usage-access step.
        skipBtn.setOnClickListener {
            dialog.dismiss()
            requestUsageAccessOrContinue()
        }

        // Cancelling during a user-started connect continues the chain just as skipping does.
        // Outside a connect it resets the state to stopped and refreshes the page.
        dialog.setOnCancelListener {
            if (isConnectingInitiatedByUser) {
                requestUsageAccessOrContinue()
            } else {
                VpnStateStore.setStopped(this)
                dispatchNativeState()
            }
        }

        dialog.show()
    }

    /**
     * Builds one highlighted card on older devices or after app details. On a first pass on API 33
     * or later it builds two cards, highlighting the restricted-settings step.
     */
    private fun createAccessibilityStepsView(isAfterAppDetails: Boolean): View {
        val density = resources.displayMetrics.density
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // A local helper that closes over density and container and appends one styled card per
        // call. The highlight flag switches the fill, border and title colours.
        fun addStepCard(stepNum: String, title: String, desc: String, isHighlighted: Boolean) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((14f * density).toInt(), (12f * density).toInt(), (14f * density).toInt(), (12f * density).toInt())
                background = GradientDrawable().apply {
                    setColor(Color.parseColor(if (isHighlighted) "#E0F2FE" else "#F8FAFC"))
                    setStroke((1f * density).toInt(), Color.parseColor(if (isHighlighted) "#7DD3FC" else "#E2E8F0"))
                    cornerRadius = 14f * density
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8f * density).toInt() }
            }

            val stepTitle = TextView(this).apply {
                text = "Шаг $stepNum: $title"
                textSize = 13.5f
                setTextColor(Color.parseColor(if (isHighlighted) "#0284C7" else "#1E293B"))
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            card.addView(stepTitle)

            val stepDesc = TextView(this).apply {
                text = desc
                textSize = 12.5f
                setTextColor(Color.parseColor("#475569"))
                setLineSpacing(0f, 1.2f)
                setPadding(0, (3f * density).toInt(), 0, 0)
            }
            card.addView(stepDesc)
            container.addView(card)
        }

        if (Build.VERSION.SDK_INT >= 33 && !isAfterAppDetails) {
            addStepCard("1", "Разрешить доступ в системе", "В открывшемся меню «О приложении» нажмите три точки (⋮) вверху справа и выберите «Разрешить ограниченные настройки».", true)
            addStepCard("2", "Включить службу ВОДА", "Затем перейдите в «Спец. возможности» -> «Скачанные приложения» и включите тумблер «ВОДА — автоматические маршруты».", false)
        } else {
            addStepCard("1", "Включить службу ВОДА", "В меню «Специальные возможности» -> «Скачанные приложения» найдите «ВОДА — автоматические маршруты» и переведите переключатель во включенное положение.", true)
        }

        return container
    }

    /**
     * runCatching turns any exception into a diagnostic log entry instead of a crash. Each early
     * return@runCatching leaves the VPN state stopped with a message the page can show.
     */
    private fun beginConnection() = runCatching {
        // The profile summary is loaded asynchronously; refuse to connect until it is ready.
        if (!profileSummary.loaded) {
            VpnStateStore.setStopped(this, "Профиль загружается. Повторите подключение через несколько секунд")
            dispatchNativeState()
            return@runCatching
        }
        // checkConnectionProfile is given a lambda that reads configured. A Failed result is
        // logged with its errorType, Missing asks for a QR code, and every other result falls
        // through to the connect steps.
        when (val profileStatus = checkConnectionProfile { profileSummary.configured }) {
            is ConnectionProfileCheck.Failed -> {
                DiagnosticLog.record(
                    this,
                    "connection-profile-read-error",
                    "type" to profileStatus.errorType
                )
                VpnStateStore.setStopped(this, "Не удалось проверить профиль. Повторите подключение")
                dispatchNativeState()
                return@runCatching
            }
            ConnectionProfileCheck.Missing -> {
                VpnStateStore.setStopped(this, "Сначала добавьте QR-код")
                dispatchNativeState()
                return@runCatching
            }
            else -> Unit
        }
        // The flag is set before setStarting, so every later result callback treats its outcome as
        // part of this connect attempt.
        isConnectingInitiatedByUser = true
        VpnStateStore.setStarting(this)
        // Without accessibility, the setup dialog runs first. Its buttons and cancel handler
        // rejoin the chain at requestUsageAccessOrContinue.
        if (!ForegroundAppRegistry.isAccessibilityEnabled(this)) {
            showAccessibilitySetupDialog()
        } else {
            requestUsageAccessOrContinue()
        }
    }.onFailure { DiagnosticLog.recordError(this, "begin-connection-error", it) }

    /**
     * The second link of the chain. When usage access is already granted, it moves straight on to
     * the notification step.
     */
    private fun requestUsageAccessOrContinue() {
        if (ForegroundAppRegistry.isUsageAccessEnabled(this)) {
            requestNotificationOrContinue()
        } else {
            showUsageAccessDialog()
        }
    }

    /**
     * Unlike the accessibility dialog, every exit here continues the chain, cancel included. Only
     * the settings button takes a detour, through usageSettings.
     */
    private fun showUsageAccessDialog() {
        val density = resources.displayMetrics.density
        val paddingPx = (22f * density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingPx, paddingPx, paddingPx, (16f * density).toInt())
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 24f * density
            }
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, (10f * density).toInt())
            addView(TextView(this@MainActivity).apply {
                text = "\uD83D\uDEE1\uFE0F"
                textSize = 20f
                setPadding(0, 0, (10f * density).toInt(), 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Доступ к использованию"
                textSize = 19f
                setTextColor(Color.parseColor("#0F172A"))
                setTypeface(null, android.graphics.Typeface.BOLD)
            })
        }
        layout.addView(header)

        val subtitle = TextView(this).apply {
            text = "Разрешите доступ к истории использования, чтобы ВОДА мгновенно определяла запуск приложений и не замедляла российские сервисы туннелями."
            textSize = 13.5f
            setTextColor(Color.parseColor("#475569"))
            setLineSpacing(0f, 1.25f)
            setPadding(0, 0, 0, (14f * density).toInt())
        }
        layout.addView(subtitle)

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((14f * density).toInt(), (12f * density).toInt(), (14f * density).toInt(), (12f * density).toInt())
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#E0F2FE"))
                setStroke((1f * density).toInt(), Color.parseColor("#7DD3FC"))
                cornerRadius = 14f * density
            }
        }
        val cardTitle = TextView(this).apply {
            text = "Как включить:"
            textSize = 13.5f
            setTextColor(Color.parseColor("#0284C7"))
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        card.addView(cardTitle)
        val cardDesc = TextView(this).apply {
            text = "В открывшемся списке приложений найдите «ВОДА» и включите переключатель «Доступ к истории использования»."
            textSize = 13f
            setTextColor(Color.parseColor("#334155"))
            setLineSpacing(0f, 1.2f)
            setPadding(0, (4f * density).toInt(), 0, 0)
        }
        card.addView(cardDesc)
        layout.addView(card)

        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (16f * density).toInt(), 0, 0)
        }

        val primaryBtn = Button(this).apply {
            text = "Открыть настройки"
            setTextColor(Color.WHITE)
            textSize = 14.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#007CB9"))
                cornerRadius = 14f * density
            }
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (48f * density).toInt()
            )
        }
        footer.addView(primaryBtn)

        val skipBtn = Button(this).apply {
            text = "Пропустить и подключить"
            setTextColor(Color.parseColor("#64748B"))
            textSize = 13.5f
            background = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (40f * density).toInt()
            ).apply { topMargin = (4f * density).toInt() }
        }
        footer.addView(skipBtn)
        layout.addView(footer)

        val dialog = AlertDialog.Builder(this)
            .setView(layout)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))

        primaryBtn.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
            // The package URI asks Settings to open this app's own entry where supported.
            intent.data = android.net.Uri.parse("package:$packageName")
            usageSettings.launch(intent)
        }

        skipBtn.setOnClickListener {
            dialog.dismiss()
            requestNotificationOrContinue()
        }

        dialog.setOnCancelListener {
            requestNotificationOrContinue()
        }

        dialog.show()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or once it is
     * granted, the chain goes straight to VPN consent.
     */
    private fun requestNotificationOrContinue() = runCatching {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else requestVpnPermission()
    }.onFailure { DiagnosticLog.recordError(this, "request-notification-error", it) }

    /**
     * VpnService.prepare returns null when the user has already consented. Otherwise it returns
     * the system consent intent, whose result arrives in vpnPermission.
     */
    private fun requestVpnPermission() = runCatching {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            // The flag is cleared before sending START, so a later stray callback cannot trigger a
            // second start.
            if (isConnectingInitiatedByUser) {
                isConnectingInitiatedByUser = false
                sendServiceAction(VodaVpnService.ACTION_START)
            } else {
                VpnStateStore.setStopped(this)
                dispatchNativeState()
            }
        } else vpnPermission.launch(intent)
    }.onFailure { DiagnosticLog.recordError(this, "request-vpn-permission-error", it) }

    /**
     * The permission state is logged before branching, so a denied camera shows up in diagnostics
     * even if the user never answers the prompt.
     */
    private fun scanQr() {
        DiagnosticLog.record(
            this,
            "qr-scan-request",
            "camera_granted" to (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        )
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchQrScanner() else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    /**
     * If the scanner activity cannot start, the failure is logged and surfaced to the page as a
     * stopped state with a camera message.
     */
    private fun launchQrScanner() = runCatching {
        qrScanner.launch(Intent(this, QrScannerActivity::class.java))
    }.onFailure {
        DiagnosticLog.recordError(this, "qr-scanner-launch-error", it)
        VpnStateStore.setStopped(this, "Не удалось открыть камеру")
        dispatchNativeState()
    }

    /**
     * Every action except STOP goes through startForegroundService. On API 26 and later that
     * requires the service to enter the foreground shortly after it starts.
     */
    private fun sendServiceAction(action: String) = runCatching {
        val intent = Intent(this, VodaVpnService::class.java).setAction(action)
        if (action == VodaVpnService.ACTION_STOP) startService(intent) else ContextCompat.startForegroundService(this, intent)
    }.onFailure { DiagnosticLog.recordError(this, "service-send-action-error", it) }

    /**
     * On consent the service starts only if this was a user-started connect. A refusal reports the
     * required-permission message. Both paths refresh the page.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            if (isConnectingInitiatedByUser) {
                isConnectingInitiatedByUser = false
                sendServiceAction(VodaVpnService.ACTION_START)
            } else {
                VpnStateStore.setStopped(this)
            }
        } else {
            VpnStateStore.setStopped(this, "Нужно разрешение Android на подключение")
        }
        dispatchNativeState()
    }

    /**
     * Returning from app details re-checks accessibility rather than trusting the visit. If it is
     * still off, the dialog is shown again in its second-pass form.
     */
    private val appDetailsSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!ForegroundAppRegistry.isAccessibilityEnabled(this)) {
            showAccessibilitySetupDialog(isAfterAppDetails = true)
        } else if (isConnectingInitiatedByUser) {
            requestUsageAccessOrContinue()
        } else {
            VpnStateStore.setStopped(this)
            dispatchNativeState()
        }
    }

    /**
     * Continues the chain whether or not the service was actually enabled in Settings. The page
     * later reports the live flag through stateJson.
     */
    private val accessibilitySettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (isConnectingInitiatedByUser) {
            requestUsageAccessOrContinue()
        } else {
            VpnStateStore.setStopped(this)
            dispatchNativeState()
        }
    }

    /**
     * A missing grant is only logged. Connecting proceeds without usage access.
     */
    private val usageSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!ForegroundAppRegistry.isUsageAccessEnabled(this)) {
            DiagnosticLog.record(this, "usage-access-not-granted")
        }
        if (isConnectingInitiatedByUser) {
            requestNotificationOrContinue()
        } else {
            VpnStateStore.setStopped(this)
            dispatchNativeState()
        }
    }

    /**
     * The grant result is ignored. Connecting continues to VPN consent even when notifications are
     * denied.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (isConnectingInitiatedByUser) requestVpnPermission()
        else {
            VpnStateStore.setStopped(this)
            dispatchNativeState()
        }
    }

    /**
     * A denied camera is reported as a stopped state with a message. A grant launches the scanner,
     * whose own result handler finishes the flow.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        DiagnosticLog.record(this, "qr-camera-permission", "granted" to granted)
        if (granted) launchQrScanner()
        else {
            VpnStateStore.setStopped(this, "Разрешите камеру для сканирования QR")
        }
        dispatchNativeState()
    }

    /**
     * The scanner returns its payload in "voda_qr_content" and any failure text in
     * "voda_qr_error". A successful result with content imports the profile. Otherwise a non-blank
     * error becomes the stopped message, and a plain cancel only refreshes the page.
     */
    private val qrScanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val content = result.data?.getStringExtra("voda_qr_content")
        val qrError = result.data?.getStringExtra("voda_qr_error")
        DiagnosticLog.record(
            this,
            "qr-scanner-result",
            "result_code" to result.resultCode,
            "has_content" to (content != null),
            "error" to qrError
        )
        if (result.resultCode == RESULT_OK && content != null) {
            // Decode, save and summary update run as one unit, so a decode failure leaves both the
            // vault and profileSummary untouched.
            runCatching {
                val enrollment = EnrollmentCodec.decode(content)
                vault.save(enrollment)
                profileImported(enrollment)
            }.onSuccess {
                DiagnosticLog.record(this, "profile-imported-from-qr")
                // A running tunnel is restarted so it picks up the newly imported profile. A
                // stopped one is left alone.
                if (VpnStateStore.state.value.running) sendServiceAction(VodaVpnService.ACTION_RESTART)
            }.onFailure {
                DiagnosticLog.recordError(this, "qr-profile-decode-error", it)
                VpnStateStore.setStopped(this, it.message ?: "Этот QR-код не подходит для ВОДА")
            }
        } else if (!qrError.isNullOrBlank()) {
            VpnStateStore.setStopped(this, qrError)
        }
        dispatchNativeState()
    }

    /**
     * Public so the diagnostics export can be triggered from outside this class. The callback
     * receives a null uri when the user closes the file picker, and then nothing is written.
     */
    val createDiagnosticsDocument =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
            uri ?: return@registerForActivityResult
            runCatching {
                // openOutputStream returning null is turned into an exception, so that case is
                // logged like any other write failure.
                contentResolver.openOutputStream(uri)?.use {
                    it.write(diagnosticsForExport.toByteArray())
                } ?: error("Не удалось открыть файл")
            }.onFailure { DiagnosticLog.recordError(this, "diagnostics-export-error", it) }
        }

    /**
     * A JSON string that cannot be parsed yields a null state, and the run then proceeds as if
     * idle.
     */
    private fun runNetworkDiagnostics() {
        // Skip if a diagnostic run is already in progress.
        val state = runCatching { JSONObject(networkDiagnosticJson).optString("state") }.getOrNull()
        if (state == "running") return
        // The running marker is stored and pushed to the page before the work starts, so a second
        // request arriving during the run hits the guard above.
        networkDiagnosticJson = NetworkDiagnostics.markRunning().toJson().toString()
        dispatchNativeState()
        lifecycleScope.launch {
            // The report is built on the IO dispatcher. The coroutine resumes on the main thread
            // to store the JSON and notify the page.
            val report = withContext(Dispatchers.IO) { NetworkDiagnostics.run(this@MainActivity) }
            networkDiagnosticJson = report.toJson().toString()
            DiagnosticLog.record(
                this@MainActivity,
                "direct-network-diagnostic-complete",
                "summary" to report.summary,
                "probes" to report.probes.joinToString(",") { "${it.id}:${it.status}" }
            )
            dispatchNativeState()
        }
    }

    /**
     * Runs the relay on IO, then logs the outcome and shows a toast on the main thread. The toast
     * text depends only on result.sent.
     */
    private fun pushDiagnosticsNow() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { relayDiagnostics(this@MainActivity) }
            DiagnosticLog.record(this@MainActivity, "diagnostics-manual-push", "sent" to result.sent, "detail" to result.detail)
            Toast.makeText(
                this@MainActivity,
                if (result.sent) "Диагностика отправлена" else "Не удалось отправить диагностику. Проверьте интернет и повторите",
                Toast.LENGTH_LONG
            ).show()
            dispatchNativeState()
        }
    }

    /**
     * Callable from any thread: post moves evaluateJavascript onto the WebView's thread. The page
     * reacts to the event by calling getState. It does nothing before the WebView is created.
     */
    fun dispatchNativeState() {
        if (!::webView.isInitialized) return
        webView.post { webView.evaluateJavascript("window.dispatchEvent(new Event('voda-native-state'))", null) }
    }

    private fun stateJson(): String {
        val state = VpnStateStore.state.value
        val summary = profileSummary
        // Only the reported mode is adjusted; the stored mode is not changed. Example: stored
        // CHAIN with loaded true and chainAvailable false reports AUTOMATIC. While loaded is still
        // false, CHAIN is reported as stored.
        val effectiveRoutingMode = RoutingModeStore.get(this)
            .let { saved ->
                if (saved == RoutingMode.CHAIN && summary.loaded && !summary.chainAvailable) RoutingMode.AUTOMATIC
                else saved
            }
        return JSONObject()
            .put("state", when {
                state.running -> "connected"
                state.starting -> "connecting"
                state.error != null -> "error"
                else -> "disconnected"
            })
            .put("hasProfile", summary.configured)
            .put("routingMode", effectiveRoutingMode.wireValue)
            .put("chainAvailable", summary.chainAvailable)
            .put("finland2Available", summary.finland2Available)
            .put("chainStatus", state.chainStatus)
            .put("chainReason", state.chainReason)
            .put("error", state.error)
            .put("accessibility", ForegroundAppRegistry.isAccessibilityEnabled(this))
            .put("usageAccess", ForegroundAppRegistry.isUsageAccessEnabled(this))
            .put("networkDiagnostic", JSONObject(networkDiagnosticJson))
            .toString()
    }

    /**
     * Its methods are called on the WebView's bridge thread, not the main thread. Anything that
     * touches UI, launchers or services is wrapped in runOnUiThread. getState, setRoutingMode and
     * importProfile run in place and return JSON strings synchronously.
     */
    private inner class NativeBridge {
        @JavascriptInterface fun getState(): String = stateJson()
        @JavascriptInterface fun connect() = runOnUiThread { beginConnection() }
        @JavascriptInterface fun disconnect() = runOnUiThread { sendServiceAction(VodaVpnService.ACTION_STOP) }

        /**
         * A running tunnel is restarted in place. Otherwise the full connect chain starts again
         * from the profile check.
         */
        @JavascriptInterface fun retry() = runOnUiThread {
            if (VpnStateStore.state.value.running) sendServiceAction(VodaVpnService.ACTION_RESTART) else beginConnection()
        }

        /**
         * The checks run in order: a known mode, a loaded profile, then availability for CHAIN and
         * FINLAND2. Any failure returns {"ok":false,"error":...} with the thrown message. Example:
         * "chain" with chainAvailable false returns the rescan-QR message and leaves the stored
         * mode unchanged.
         */
        @JavascriptInterface fun setRoutingMode(mode: String): String {
            val result = runCatching {
                val requested = RoutingMode.parse(mode) ?: throw IllegalArgumentException("Неизвестный режим маршрутизации")
                val currentSummary = profileSummary
                if (!currentSummary.loaded) error("Профиль загружается. Повторите через несколько секунд")
                if (requested == RoutingMode.CHAIN && !currentSummary.chainAvailable) {
                    error("Для этого режима отсканируйте обновлённый QR-код")
                }
                if (requested == RoutingMode.FINLAND2 && !currentSummary.finland2Available) {
                    error("Импортируйте обновлённую конфигурацию v6 для независимой Финляндии")
                }
                val previous = RoutingModeStore.get(this@MainActivity)
                if (!RoutingModeStore.set(this@MainActivity, requested)) error("Не удалось сохранить режим")
                DiagnosticLog.record(this@MainActivity, "routing-mode-changed", "from" to previous.wireValue, "to" to requested.wireValue)
                // A restart is requested only when the mode really changed while the tunnel was
                // running or starting. Re-selecting the current mode saves and logs but causes no
                // restart.
                if (previous != requested && (VpnStateStore.state.value.running || VpnStateStore.state.value.starting)) {
                    runOnUiThread { sendServiceAction(VodaVpnService.ACTION_RESTART) }
                }
                JSONObject()
                    .put("ok", true)
                    .put("routingMode", requested.wireValue)
                    .toString()
            }.getOrElse {
                JSONObject()
                    .put("ok", false)
                    .put("error", it.message ?: "Не удалось сменить режим")
                    .toString()
            }
            dispatchNativeState()
            return result
        }

        /**
         * Mirrors the QR import path for pasted text. Decode or save errors come back as
         * {"ok":false,"error":...}, and success restarts a running tunnel so it uses the new
         * profile.
         */
        @JavascriptInterface fun importProfile(payload: String): String {
            val result = runCatching {
                val enrollment = EnrollmentCodec.decode(payload)
                vault.save(enrollment)
                profileImported(enrollment)
                DiagnosticLog.record(this@MainActivity, "profile-imported-from-text")
                if (VpnStateStore.state.value.running) runOnUiThread { sendServiceAction(VodaVpnService.ACTION_RESTART) }
                JSONObject().put("ok", true).toString()
            }.getOrElse {
                JSONObject().put("ok", false).put("error", it.message ?: "Некорректное приглашение").toString()
            }
            dispatchNativeState()
            return result
        }

        @JavascriptInterface fun scanQr() = runOnUiThread { this@MainActivity.scanQr() }

        /**
         * STOP is sent before the revoke task is launched in the activity's lifecycle scope.
         */
        @JavascriptInterface fun revokeProfile() = runOnUiThread {
            sendServiceAction(VodaVpnService.ACTION_STOP)
            lifecycleScope.launch { revokeProfileTask(this@MainActivity) }
        }

        /**
         * Does nothing while the tunnel is not running.
         */
        @JavascriptInterface fun resyncRules() = runOnUiThread {
            if (VpnStateStore.state.value.running) sendServiceAction(VodaVpnService.ACTION_SYNC_RULES)
        }

        @JavascriptInterface fun exportDiagnostics() = runOnUiThread {
            lifecycleScope.launch { exportDiagnosticsTask(this@MainActivity) }
        }

        @JavascriptInterface fun pushDiagnostics() = runOnUiThread { pushDiagnosticsNow() }

        /**
         * runOnUiThread posts from the bridge thread, so the returned JSON may still be the
         * snapshot from before this run. The page learns of the running and finished states
         * through later voda-native-state events.
         */
        @JavascriptInterface fun runNetworkDiagnostics(): String {
            runOnUiThread { this@MainActivity.runNetworkDiagnostics() }
            return networkDiagnosticJson
        }
    }
}
