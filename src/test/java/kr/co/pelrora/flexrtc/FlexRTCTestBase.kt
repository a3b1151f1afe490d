/*
 * Each test starts the in-process signalling server and registers a camera before it runs.
 * Afterwards it releases every client built through build, stops the server and resets the call
 * service's run flag, so no state carries into the next test. waitUntil is how tests observe
 * asynchronous work: it idles Robolectric's main looper between checks, so callbacks posted there
 * run while the test waits. connect and call are built on it to reach INITIALIZED and CONNECTED.
 */
package kr.co.pelrora.flexrtc

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kr.co.pelrora.flexrtc.model.ConnectionState
import kr.co.pelrora.flexrtc.service.VideoCallService
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import signalserver.SignalServer

/**
 * Does the host's part for the tests: a signalling server with users alice and bob, a front
 * camera, clients built off the main thread, and a main looper idled while waiting.
 */
abstract class FlexRTCTestBase {
    protected val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Tokens map to user ids: token-a is alice and token-b is bob.
     */
    protected val server = SignalServer(0, 0, mapOf("token-a" to "alice", "token-b" to "bob"), "turn:127.0.0.1:3478")
    /**
     * Every client made through build, released in stopServer.
     */
    private val clients = ArrayList<FlexRTC>()

    @Before
    fun startServer() {
        server.start()
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)
    }

    @After
    fun stopServer() {
        clients.forEach { it.release() }
        server.stop()
        // isRun is reset by hand, so a service run in one test does not carry into the next.
        VideoCallService._isRun.value = false
    }

    protected fun addCamera(id: String, lensFacing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    protected fun builder(id: String, token: String): FlexRTC.Builder =
        FlexRTC.Builder().context(context).id(id).accessToken(token).wsUrl(server.wsUrl).restUrl(server.restUrl)

    /**
     * Runs the block on a fresh single-thread executor and waits; the block's own exception is
     * rethrown in place of the ExecutionException, so tests see FlexRTCException directly.
     */
    protected fun <T> offMainThread(block: () -> T): T = try {
        Executors.newSingleThreadExecutor().submit(Callable(block)).get()
    } catch (e: ExecutionException) {
        throw e.cause!!
    }

    /**
     * build throws THREAD on the main thread, so clients are built off it and recorded for
     * cleanup.
     */
    protected fun build(builder: FlexRTC.Builder): FlexRTC = offMainThread { builder.build() }.also { clients.add(it) }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each round, and fails with
     * "timed out"; once the condition holds it idles once more so pending callbacks run before any
     * assertion.
     */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun connect(client: FlexRTC, channelId: String = "room"): FlexRTC {
        client.connect(channelId)
        waitUntil { client.connectionState == ConnectionState.INITIALIZED }
        return client
    }

    /** alice opens the channel, bob joins it and offers, and both reach CONNECTED. */
    protected fun call(alice: FlexRTC.Builder, bob: FlexRTC.Builder): Pair<FlexRTC, FlexRTC> {
        val a = connect(build(alice))
        val b = build(bob)
        // bob joins the same room; the wait for CONNECTED also covers bob's INITIALIZED step.
        b.connect("room")
        waitUntil { a.connectionState == ConnectionState.CONNECTED && b.connectionState == ConnectionState.CONNECTED }
        return a to b
    }

    /** A signalling message as the server sends it. */
    protected fun message(action: String, data: String) = """{"action":"$action","data":${JSONObject.quote(data)}}"""

    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not search
     * superclasses.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
