package kz.galriza.voda.routing

interface AppFlowLookup {
    fun match(protocol: Int, remoteHost: String, remotePort: Int): AppIdentity?

    companion object {
        // This lookup never attributes a flow to an app, since every match returns null.
        val NONE = object : AppFlowLookup {
            override fun match(protocol: Int, remoteHost: String, remotePort: Int): AppIdentity? = null
        }
    }
}
