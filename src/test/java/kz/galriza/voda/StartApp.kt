/*
 * Runs the app under Robolectric, prints its state, and can go on to import a profile file and
 * drive a full connect and disconnect against a local ControlPlaneStubServer. A LoopbackEcho
 * upstream and an AppDriver stay open for the whole run. Every step goes through app.call and
 * app.state in a fixed order: state, import, state, then connect, wait for connected, disconnect,
 * wait for disconnected.
 */
package kz.galriza.voda

import java.io.File
import java.net.URI
import kz.galriza.voda.testing.AppDriver
import kz.galriza.voda.testing.LoopbackEcho
import kz.galriza.voda.testing.ShadowTunVpnService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.ControlPlaneStubServer

/**
 * The start command (README): `mvn -q test -Pstart [-Dvoda.profile=FILE] [-Dvoda.connect=true]`.
 * Robolectric hosts the app; AppDriver does Android's part. Surefire's default run skips this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunVpnService::class, ShadowTunVpnService.ShadowBuilder::class])
class StartApp {
    @Test
    fun start() {
        LoopbackEcho().asUpstream().use { echo ->
            AppDriver().use { app ->
                println("started MainActivity; stand-ins' upstream: ${echo.address}")
                println("getState: ${app.state()}")
                // Without voda.profile the run ends after the first state print. The file's text
                // goes unchanged to importProfile and is parsed again below for its control
                // object.
                val payload = System.getProperty("voda.profile")?.let { File(it).readText() } ?: return
                println("importProfile: ${app.call("importProfile", payload)}")
                println("getState: ${app.state()}")
                // Only the exact string true goes on to connect; any other value, or none, ends
                // the run after the import.
                if (System.getProperty("voda.connect") != "true") return
                val control = JSONObject(payload).optJSONObject("control")
                // The server starts only when the profile has a control object, using its token
                // and the port taken from its url. Otherwise server stays null, and use and the
                // final let do nothing with it.
                val server = control?.let { ControlPlaneStubServer(it.getString("token"), URI(it.getString("url")).port) }
                server.use {
                    println("connect()")
                    app.call("connect")
                    var shown = ""
                    // Polls until the state is connected. It prints a state only when its JSON
                    // text differs from the last one printed, so a run of identical states shows
                    // once.
                    app.runUntil {
                        val state = app.state()
                        if (state.toString() != shown) println("getState: ${state.also { shown = it.toString() }}")
                        state.getString("state") == "connected"
                    }
                    println("disconnect()")
                    app.call("disconnect")
                    app.runUntil { app.state().getString("state") == "disconnected" }
                    println("getState: ${app.state()}")
                    server?.let { println("control plane received ${it.events.size} event post(s)") }
                }
            }
        }
    }
}
