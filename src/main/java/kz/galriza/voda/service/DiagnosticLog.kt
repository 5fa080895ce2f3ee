/*
 * Keeps a set of size-capped, redacted text logs in app storage and builds diagnostic reports from
 * them. record turns each event into one redacted line and appends it, under a shared lock, to the
 * main log. Lifecycle-prefixed events also go to a separate lifecycle log, and each log rotates to
 * a single previous file when it reaches its cap. snapshot joins state headers and every log file
 * into a full export. pendingUpload builds a smaller, per-section-bounded report keyed by its
 * SHA-256, and it returns null once markUploaded has stored that same id.
 */
package kz.galriza.voda.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kz.galriza.voda.appfocus.ForegroundAppRegistry
import kz.galriza.voda.core.ProfileVault
import kz.galriza.voda.routing.RoutingModeStore

object DiagnosticLog {
    private const val CURRENT_FILE = "voda-diagnostics.log"
    private const val PREVIOUS_FILE = "voda-diagnostics.previous.log"
    private const val CRASH_FILE = "voda-crash.log"
    private const val LIFECYCLE_FILE = "voda-lifecycle.log"
    private const val LIFECYCLE_PREVIOUS_FILE = "voda-lifecycle.previous.log"
    private const val HEV_FILE = "voda-hev.log"
    private const val NATIVE_CORE_FILE = "libbox-stderr.log"
    private const val ROUTING_FILE = "voda-routing.log"
    private const val ROUTING_PREVIOUS_FILE = "voda-routing.previous.log"
    /**
     * That is 786,432 bytes. Rotation keeps at most the current file plus one previous generation,
     * so each log pair stays near twice this size.
     */
    private const val MAX_BYTES = 768L * 1024L
    /**
     * That is 163,840 characters per exported section. appendSection passes four times this to
     * DiagnosticFileSlice.read, then keeps only the last this-many characters after redaction.
     */
    private const val EXPORT_SECTION_CHARS = 160 * 1024
    /**
     * Every value and every exported file line passes through redact, so each is cut to 500
     * characters.
     */
    private const val MAX_FIELD_LENGTH = 500

    /**
     * id is the lowercase hex SHA-256 of payload. occurredAtMs is when this object was built, not
     * when any logged event happened.
     */
    data class PendingUpload(
        val id: String,
        val occurredAtMs: Long,
        val payload: String,
    )

    /**
     * Holds the 64-character hex id of the last payload passed to markUploaded, followed by a
     * newline.
     */
    private const val UPLOAD_MARKER_FILE = "voda-diagnostics-uploaded.sha256"
    /**
     * Applied to the whole filtered upload text after every section has already been bounded
     * separately.
     */
    private const val UPLOAD_MAX_CHARS = 16 * 1024

    /**
     * Serializes appends, rotations, clear and marker writes inside this process; snapshot and
     * pendingUpload read the files without holding it.
     */
    private val lock = Any()
    /**
     * redact applies authorizationPattern first. With "Authorization: Bearer abc" this pattern
     * alone would mask only "Bearer" and leave "abc" visible; after the first pass it just
     * re-masks "<redacted>". Group 1 keeps the key, separator and opening quote, so "password":
     * "abc" becomes "password": "<redacted>".
     */
    private val secretPattern =
        Regex(
            """(?i)("?(?:private_?key|preshared_?key|public_?key|short_?id|uuid|password|authorization|token)"?\s*[=:]\s*"?)([^"\s,;}]+)""",
        )
    // An authorization value of a scheme word, whitespace and a credential is masked as a whole.
    private val authorizationPattern = Regex("""(?i)("?authorization"?\s*[=:]\s*"?)([a-z][\w.-]*\s+[^"\s,;}=]+=*(?![^"\s,;}]))""")
    // The native core logs the SOCKS bridge credential after this prefix;
    // everything following it is redacted in place.
    private val nativeAuthPattern = Regex("""(?i)(socks5 client auth\s+)(.+)""")
    // Dotted IPv4 literals are replaced, preserving hosts and domain labels
    // in the diagnostics snapshot.
    private val ipAddressPattern = Regex("""(?<![a-z0-9])(?:25[0-5]|2[0-4]\d|1?\d?\d)(?:\.(?:25[0-5]|2[0-4]\d|1?\d?\d)){3}(?![a-z0-9])""", RegexOption.IGNORE_CASE)

    fun record(
        context: Context,
        event: String,
        vararg fields: Pair<String, Any?>,
    ) {
        // Flattening line breaks and truncating each value keeps every
        // record on one bounded line.
        val safeEvent = event.redact().replace(' ', '_')
        // A null value is written as "null", while an empty or blank value becomes "-" through
        // redact.
        val safeFields = fields.joinToString(" ") { field ->
            "${field.first.redact()}=${field.second?.toString()?.redact() ?: "null"}"
        }
        val line = buildString {
            // Instant prints as an ISO-8601 UTC timestamp, so lines sort by time as text.
            append(Instant.now())
            append(" thread=")
            append(Thread.currentThread().name.redact())
            append(" event=")
            append(safeEvent)
            if (safeFields.isNotBlank()) append(' ').append(safeFields)
            append('\n')
        }
        // The prefix test uses the raw event name, not safeEvent. An event containing spaces or
        // secret-like text is still matched as the caller spelled it.
        synchronized(lock) {
            // Lifecycle events (VPN, service, mode, core, network and UI) are also mirrored into a
            // separate lifecycle log before the main log is rotated.
            if (
                event.startsWith("vpn-") ||
                event.startsWith("service-") ||
                event.startsWith("routing-mode-") ||
                event.startsWith("core-stop") ||
                event.startsWith("core-start") ||
                event.startsWith("core-recovery") ||
                event.startsWith("network-reconnect") ||
                event.startsWith("physical-network") ||
                event.startsWith("ui-") ||
                event == "profile-loaded"
            ) {
                val lifecycle = File(context.filesDir, LIFECYCLE_FILE)
                // The lifecycle cap is a sixth of MAX_BYTES, 131,072 bytes. The size is checked
                // before appending, so a file can pass the cap by one line.
                if (lifecycle.length() >= MAX_BYTES / 6) {
                    val previous = File(context.filesDir, LIFECYCLE_PREVIOUS_FILE)
                    // Deleting first leaves only one previous generation. The result of renameTo
                    // is not checked, so if it fails, appends continue on the oversized file.
                    previous.delete()
                    lifecycle.renameTo(previous)
                }
                // Write failures are swallowed so that logging never throws into the caller;
                // appendText creates the file when it is missing.
                runCatching { lifecycle.appendText(line) }
            }
            val current = File(context.filesDir, CURRENT_FILE)
            // Same rotation scheme as the lifecycle log, with the full 786,432-byte cap.
            if (current.length() >= MAX_BYTES) {
                val previous = File(context.filesDir, PREVIOUS_FILE)
                if (previous.exists()) previous.delete()
                current.renameTo(previous)
            }
            runCatching { current.appendText(line) }
        }
    }

    // The exception message is kept; redaction removes the known secret patterns.
    fun recordError(
        context: Context,
        event: String,
        error: Throwable,
    ) {
        // Only the exception's first stack frame is kept. An anonymous class has an empty
        // simpleName, which redact turns into "-".
        record(
            context,
            event,
            "type" to error.javaClass.simpleName,
            "message" to (error.message ?: "no-message"),
            "at" to error.stackTrace.firstOrNull()?.toString(),
        )
    }

    /**
     * The upload marker is not among the deleted files, so the last uploaded id survives a clear.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            listOf(
                File(context.filesDir, CURRENT_FILE),
                File(context.filesDir, PREVIOUS_FILE),
                File(context.filesDir, CRASH_FILE),
                File(context.filesDir, LIFECYCLE_FILE),
                File(context.filesDir, LIFECYCLE_PREVIOUS_FILE),
                File(context.cacheDir, HEV_FILE),
                File(context.filesDir, "logs/$NATIVE_CORE_FILE"),
                File(context.filesDir, ROUTING_FILE),
                File(context.filesDir, ROUTING_PREVIOUS_FILE),
            ).forEach { runCatching { it.delete() } }
        }
        // Runs after the lock is released, so the new main log normally starts with this line,
        // although another thread's record can come first.
        record(context, "diagnostics-cleared")
    }

    /**
     * Full export with no aggregate cap; each section is capped separately, and each log pair is
     * listed previous before current, oldest first.
     */
    fun snapshot(context: Context): String =
        buildString {
            appendLine("VODA DIAGNOSTICS")
            appendLine("generated=${Instant.now()}")
            appendLine("app=2.5.0 (359)")
            appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            appendLine("device=${Build.MANUFACTURER.redact()} ${Build.MODEL.redact()}")
            appendLine("network=${networkSummary(context)}")
            appendLine("vpn_state=${VpnStateStore.state.value}")
            appendLine("routing_mode=${RoutingModeStore.get(context).wireValue}")
            // Reports false both when no profile is stored and when loading throws.
            appendLine("chain_available=${
                runCatching { ProfileVault(context).load()?.chainAvailable == true }.getOrDefault(false)
            }")
            appendLine("foreground_app=${ForegroundAppRegistry.read(context, 60_000)}")
            appendLine("accessibility=${ForegroundAppRegistry.isAccessibilityEnabled(context)}")
            appendLine("usage_access=${ForegroundAppRegistry.isUsageAccessEnabled(context)}")
            appendLine()
            appendLine("===== direct-network-check =====")
            // This text is appended as returned; it does not pass through redact here.
            append(NetworkDiagnostics.current().exportText())
            appendSection("last-crash", File(context.filesDir, CRASH_FILE))
            appendSection("lifecycle-previous", File(context.filesDir, LIFECYCLE_PREVIOUS_FILE))
            appendSection("lifecycle-current", File(context.filesDir, LIFECYCLE_FILE))
            appendSection("diagnostics-previous", File(context.filesDir, PREVIOUS_FILE))
            appendSection("diagnostics-current", File(context.filesDir, CURRENT_FILE))
            appendSection("native-core", File(context.filesDir, "logs/$NATIVE_CORE_FILE"))
            appendSection("hev-native", File(context.cacheDir, HEV_FILE))
            appendSection("routing-previous", File(context.filesDir, ROUTING_PREVIOUS_FILE))
            appendSection("routing-current", File(context.filesDir, ROUTING_FILE))
        }

    /**
     * Returns the compact redacted snapshot for upload, or null when it is
     * blank or its digest matches the marker of the last uploaded payload.
     */
    fun pendingUpload(context: Context): PendingUpload? {
        // The compact snapshot bounds each section and redacts each line before filtering and
        // hashing.
        val redacted = compactUploadSnapshot(context)
        // The timestamp, control-sync and manual-push lines are dropped so the digest stays the
        // same while nothing else has changed. Otherwise every call would produce a new id.
        val payloadText = redacted.lineSequence()
            .filterNot { line ->
                line.startsWith("generated=") ||
                    line.contains("event=control-sync") ||
                    line.contains("event=diagnostics-manual-push")
            }
            .joinToString("\n")
            .take(UPLOAD_MAX_CHARS)
        if (payloadText.isBlank()) return null

        // Lowercase two-digit hex per byte gives exactly the 64-character form that markUploaded
        // accepts.
        val id = MessageDigest.getInstance("SHA-256")
            .digest(payloadText.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val marker = File(context.filesDir, UPLOAD_MARKER_FILE)
        // A missing or unreadable marker yields null, which never equals an id, so the payload is
        // offered.
        val uploaded = runCatching { marker.readText(Charsets.US_ASCII).trim() }.getOrNull()
        if (uploaded == id) return null

        return PendingUpload(
            id = id,
            occurredAtMs = System.currentTimeMillis(),
            payload = payloadText,
        )
    }

    /**
     * Bounds every uploaded source independently before the aggregate cap.
     */
    private fun compactUploadSnapshot(context: Context): String =
        buildString {
            // Per-section limits add up to 15,800 characters. With the header and network check,
            // the 16,384 cap in pendingUpload can still cut the last sections.
            fun StringBuilder.appendCompactSection(
                title: String,
                file: File,
                limit: Int,
            ) {
                appendLine()
                appendLine("===== $title =====")
                if (!file.exists()) {
                    appendLine("<not-created>")
                    return
                }
                // Only the last-crash section passes true as the third argument. Four times the
                // limit is read so that enough text survives line redaction before trimming.
                val text = runCatching {
                    // Read a bounded slice before normalizing lines; read
                    // failures must not abort the upload snapshot.
                    DiagnosticFileSlice.read(
                        file,
                        limit * 4,
                        title == "last-crash",
                    )
                }.fold(
                    onSuccess = { raw ->
                        raw.lineSequence().joinToString("\n") { it.redact() }
                    },
                    onFailure = { failure -> "<read-error:${failure.javaClass.simpleName}>" },
                )
                // A crash report keeps its beginning, where the exception and top frames are.
                // Every log keeps its end, the newest lines; for example, a 12,000-character
                // lifecycle text shrinks to its last 5,000.
                val bounded = if (title == "last-crash") {
                    text.take(limit)
                } else {
                    text.takeLast(limit)
                }
                appendLine(bounded)
            }

            appendLine("VODA DIAGNOSTICS")
            appendLine("generated=${Instant.now()}")
            appendLine("app=2.5.0 (359)")
            appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            appendLine("device=${Build.MANUFACTURER.redact()} ${Build.MODEL.redact()}")
            appendLine("network=${networkSummary(context)}")
            appendLine("vpn_state=${VpnStateStore.state.value}")
            appendLine("routing_mode=${RoutingModeStore.get(context).wireValue}")
            appendLine("chain_available=${
                runCatching { ProfileVault(context).load()?.chainAvailable == true }.getOrDefault(false)
            }")
            appendLine()
            appendLine("===== direct-network-check =====")
            append(NetworkDiagnostics.current().exportText())
            appendCompactSection("last-crash", File(context.filesDir, CRASH_FILE), 1_000)
            appendCompactSection("lifecycle-current", File(context.filesDir, LIFECYCLE_FILE), 5_000)
            appendCompactSection("diagnostics-current", File(context.filesDir, CURRENT_FILE), 3_000)
            appendCompactSection("diagnostics-previous", File(context.filesDir, PREVIOUS_FILE), 1_000)
            appendCompactSection("native-core", File(context.filesDir, "logs/$NATIVE_CORE_FILE"), 2_500)
            appendCompactSection("hev-native", File(context.cacheDir, HEV_FILE), 1_500)
            appendCompactSection("routing-current", File(context.filesDir, ROUTING_FILE), 1_800)
        }

    /**
     * Ids that are not 64 lowercase hex characters are ignored, and write failures are swallowed,
     * so a failed write simply lets the same payload be offered again.
     */
    fun markUploaded(context: Context, id: String): Unit =
        synchronized(lock) {
            if (id.matches(Regex("[a-f0-9]{64}"))) {
                File(context.filesDir, UPLOAD_MARKER_FILE).runCatching {
                    writeText("$id\n", Charsets.US_ASCII)
                }
            }
        }

    /** Flattens line breaks, masks secrets and IPv4 literals, and bounds the length. */
    internal fun redact(raw: String): String =
        raw
            .replace('\r', ' ')
            .replace('\n', ' ')
            .trim()
            .replace(authorizationPattern) { "${it.groupValues[1]}<redacted>" }
            .replace(secretPattern) { "${it.groupValues[1]}<redacted>" }
            .replace(nativeAuthPattern) { "${it.groupValues[1]}<redacted>" }
            .replace(ipAddressPattern, "<ip>")
            .take(MAX_FIELD_LENGTH)
            .ifBlank { "-" }

    /**
     * Lets call sites write value.redact() for the shared redact function.
     */
    private fun String.redact(): String = DiagnosticLog.redact(this)

    private fun StringBuilder.appendSection(
        title: String,
        file: File,
    ) {
        // The blank line separates a section from the one before it, whose last line may lack a
        // break.
        appendLine()
        appendLine("===== $title =====")
        if (!file.exists()) {
            appendLine("<not-created>")
            return
        }
        // A read failure becomes an inline marker naming the exception type, so one bad file does
        // not abort the export.
        val text = runCatching {
            DiagnosticFileSlice.read(file, EXPORT_SECTION_CHARS * 4).lineSequence()
                .joinToString("\n") { line -> line.redact() }
                .takeLast(EXPORT_SECTION_CHARS)
        }.getOrElse { failure ->
            "<read-error:${failure.javaClass.simpleName}>"
        }
        appendLine(text)
    }

    /** Transport and capability summary only; no SSID, BSSID or location. */
    private fun networkSummary(context: Context): String =
        runCatching {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // The return leaves networkSummary itself, giving "none" when there is no active
            // network or no capabilities for it.
            val capabilities =
                connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                    ?: return "none"
            // Transports join with "+", for example "wifi+vpn,internet=true,validated=true". When
            // none of the four listed transports is present, the result reads "other".
            val transports = buildList {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
            }.joinToString("+").ifBlank { "other" }
            "$transports,internet=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}," +
                "validated=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
        }.getOrElse { failure -> "unavailable:${failure.javaClass.simpleName}" }

    /** Severity only. */
    internal fun uploadLevel(payload: String): String =
        when {
            // Matches error= on the vpn_state line when it is not followed by "null" and the next
            // character is not "," or ")". So "error=timeout" counts as an error, while
            // "error=null" does not.
            Regex("""vpn_state=.*error=(?!null)[^,)]""").containsMatchIn(payload) -> "error"
            // Checked only after the error case. Any event name containing "error" or "failed",
            // such as event=core-start-failed, or that exception name anywhere in the payload,
            // makes it a warning.
            Regex("""event=[^\s]*(?:error|failed)""").containsMatchIn(payload) ||
                    payload.contains("RejectedExecutionException") -> "warning"
            else -> "info"
        }
}
