package kz.galriza.voda.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the enrollment payload that a QR code or pasted text carries: a JSON object with the AWG
 * configs, the REALITY legs, the client name and the control-plane endpoint.
 */
object EnrollmentCodec {
    const val CURRENT_VERSION = 6
    private const val FINLAND2_SINCE_VERSION = 6

    data class RealityConfig(
        val host: String,
        val port: Int,
        val uuid: String,
        val flow: String,
        val serverName: String,
        val fingerprint: String,
        val publicKey: String,
        val shortId: String,
    )

    data class ControlEndpoint(val url: String, val token: String)

    /**
     * payload is the trimmed text the profile was decoded from; ProfileVault stores it as it is.
     */
    data class Enrollment(
        val version: Int,
        val clientName: String,
        val russia: String?,
        val finland: String?,
        val chain: String?,
        val germany: String?,
        val kazakhstan: String?,
        val finland2: String?,
        val realityRussia: RealityConfig?,
        val realityFinland: RealityConfig?,
        val realityChain: RealityConfig?,
        val realityGermany: RealityConfig?,
        val control: ControlEndpoint?,
        val payload: String,
    ) {
        val chainAvailable: Boolean get() = chain != null
        val finland2Available: Boolean get() = finland2 != null
    }

    fun decode(payload: String): Enrollment {
        val root = try {
            JSONObject(payload.trim())
        } catch (error: JSONException) {
            throw IllegalArgumentException("Этот QR-код не подходит для ВОДА", error)
        }
        val version = root.optInt("version", 0)
        if (version < 1) throw IllegalArgumentException("В приглашении нет версии")
        if (version > CURRENT_VERSION) {
            throw IllegalArgumentException("Приглашение новее этой версии ВОДА. Обновите приложение")
        }
        val awg = root.optJSONObject("awg") ?: JSONObject()
        val reality = root.optJSONObject("reality") ?: JSONObject()
        val control = root.optJSONObject("control")?.let {
            ControlEndpoint(it.requireString("url"), it.requireString("token"))
        }
        val enrollment = Enrollment(
            version = version,
            clientName = root.optString("client", "").trim(),
            russia = awg.config("russia"),
            finland = awg.config("finland"),
            chain = awg.config("chain"),
            germany = awg.config("germany"),
            kazakhstan = awg.config("kazakhstan"),
            finland2 = if (version >= FINLAND2_SINCE_VERSION) awg.config("finland2") else null,
            realityRussia = reality.optJSONObject("russia")?.toReality(),
            realityFinland = reality.optJSONObject("finland")?.toReality(),
            realityChain = reality.optJSONObject("chain")?.toReality(),
            realityGermany = reality.optJSONObject("germany")?.toReality(),
            control = control,
            payload = payload.trim(),
        )
        // The same rule as AwgTransportService: without one of these four exits nothing can start.
        if (enrollment.russia == null && enrollment.germany == null &&
            enrollment.kazakhstan == null && enrollment.finland2 == null
        ) {
            throw IllegalArgumentException("В приглашении нет ни одного выхода AmneziaWG")
        }
        return enrollment
    }

    private fun JSONObject.config(name: String): String? =
        optString(name, "").takeIf { has(name) && !isNull(name) && it.isNotBlank() }

    private fun JSONObject.requireString(name: String): String =
        optString(name, "").takeIf { has(name) && it.isNotBlank() }
            ?: throw IllegalArgumentException("В приглашении не заполнено поле $name")

    private fun JSONObject.toReality(): RealityConfig {
        val port = optInt("port", 0)
        if (port !in 1..65535) throw IllegalArgumentException("В приглашении неверный порт REALITY")
        return RealityConfig(
            host = requireString("host"),
            port = port,
            uuid = requireString("uuid"),
            flow = optString("flow", ""),
            serverName = requireString("server_name"),
            fingerprint = optString("fingerprint", ""),
            publicKey = requireString("public_key"),
            shortId = optString("short_id", ""),
        )
    }
}
