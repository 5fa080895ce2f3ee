/*
 * Maps Android package names to a fixed, ordered list of service profiles and builds an
 * AppIdentity from a uid, package and label. The lookup lowercases the package name with
 * Locale.ROOT and returns the first profile whose package set contains it. When no profile
 * matches, the identity falls back to a sanitized package name and the app label. The browser
 * profile has a null route, so browser identities carry no default route.
 */
package kz.galriza.voda.routing

import java.util.Locale

internal object AppServiceCatalog {
    data class ServiceProfile(
        val id: String,
        val name: String,
        val route: RouteTarget?,
        val packages: Set<String>
    )

    /**
     * The first match wins, so a package listed in two profiles resolves to the earlier one.
     * Package names are stored in lowercase to match the lowercased lookup key.
     */
    private val profiles = listOf(
        ServiceProfile("vk", "ВКонтакте", RouteTarget.DIRECT, setOf("com.vkontakte.android", "com.vk.vkvideo")),
        ServiceProfile("youtube", "YouTube", RouteTarget.FINLAND, setOf("com.google.android.youtube", "com.google.android.apps.youtube.music")),
        ServiceProfile("telegram", "Telegram", RouteTarget.FINLAND, setOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram", "com.ime.android")),
        ServiceProfile("whatsapp", "WhatsApp", RouteTarget.FINLAND, setOf("com.whatsapp", "com.whatsapp.w4b")),
        ServiceProfile("discord", "Discord", RouteTarget.FINLAND, setOf("com.discord")),
        ServiceProfile("instagram", "Instagram", RouteTarget.FINLAND, setOf("com.instagram.android")),
        ServiceProfile("facebook", "Facebook", RouteTarget.FINLAND, setOf("com.facebook.katana", "com.facebook.orca")),
        ServiceProfile("x", "X", RouteTarget.FINLAND, setOf("com.twitter.android")),
        ServiceProfile("ozon", "Ozon", RouteTarget.DIRECT, setOf("ru.ozon.app.android")),
        ServiceProfile("wildberries", "Wildberries", RouteTarget.DIRECT, setOf("com.wildberries.ru")),
        ServiceProfile("browser", "Браузер", null, setOf(
            "com.android.chrome", "com.yandex.browser", "org.mozilla.firefox", "org.mozilla.firefox_beta",
            "com.microsoft.emmx", "com.sec.android.app.sbrowser", "com.opera.browser"
        ))
    )

    fun profile(packageName: String): ServiceProfile? =
        profiles.firstOrNull { packageName.lowercase(Locale.ROOT) in it.packages }

    /**
     * For an unknown package such as "Com.Foo+Bar", serviceId becomes "com.foo_bar" and is capped
     * at 100 characters. Labels are cut to 80 characters, and defaultRoute is null for both
     * browsers and unknown apps.
     */
    fun identity(uid: Int, packageName: String, label: String): AppIdentity {
        val profile = profile(packageName)
        return AppIdentity(
            uid = uid,
            packageName = packageName,
            appLabel = label.take(80),
            serviceId = profile?.id ?: packageName.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9._-]"), "_").take(100),
            serviceName = profile?.name ?: label.take(80),
            defaultRoute = profile?.route
        )
    }
}
