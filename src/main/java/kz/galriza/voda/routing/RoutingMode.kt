package kz.galriza.voda.routing

enum class RoutingMode(val wireValue: String) {
    GERMANY("germany"),
    KAZAKHSTAN("kazakhstan"),
    FINLAND2("finland2"),
    AUTOMATIC("automatic"),
    CHAIN("chain");

    companion object {
        fun parse(value: String?): RoutingMode? = when (value?.trim()?.lowercase()) {
            GERMANY.wireValue -> GERMANY
            KAZAKHSTAN.wireValue -> KAZAKHSTAN
            FINLAND2.wireValue -> FINLAND2
            AUTOMATIC.wireValue, "server_smart" -> AUTOMATIC
            CHAIN.wireValue -> CHAIN
            else -> null
        }
    }
}
