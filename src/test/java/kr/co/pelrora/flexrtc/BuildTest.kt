/*
 * Checks FlexRTC.Builder.build under Robolectric. It covers the errors raised for the wrong
 * thread, a missing context, a missing token and a token the signalling server refuses. It also
 * checks that a successful build keeps every chosen setting and starts the call service.
 */
package kr.co.pelrora.flexrtc

import android.hardware.camera2.CameraCharacteristics
import kr.co.pelrora.flexrtc.model.CameraType
import kr.co.pelrora.flexrtc.model.ConnectionType
import kr.co.pelrora.flexrtc.model.FlexRTCError
import kr.co.pelrora.flexrtc.model.FlexRTCException
import kr.co.pelrora.flexrtc.service.VideoCallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class BuildTest : FlexRTCTestBase() {

    /**
     * Runs the block, requires it to throw FlexRTCException, and returns that exception's error
     * code for comparison.
     */
    private fun errorOf(block: () -> Unit) = assertThrows(FlexRTCException::class.java, block).error

    @Test
    fun buildRefusesMainThreadMissingParametersAndRefusedToken() {
        // The test thread here is Robolectric's main thread, so build fails with THREAD even
        // though every parameter and the token are valid.
        assertEquals(FlexRTCError.THREAD, errorOf { builder("alice", "token-a").build() })
        // Without a context, and in the next line without an access token, build fails with
        // PARAMETER even when run off the main thread.
        assertEquals(FlexRTCError.PARAMETER, errorOf { offMainThread { FlexRTC.Builder().id("alice").accessToken("token-a").build() } })
        assertEquals(FlexRTCError.PARAMETER, errorOf { offMainThread { FlexRTC.Builder().context(context).id("alice").build() } })
        // "wrong" is not among the server's tokens, so authentication fails with AUTH.
        assertEquals(FlexRTCError.AUTH, errorOf { offMainThread { builder("alice", "wrong").build() } })
    }

    @Test
    fun buildAuthenticatesFallsBackToPresentCameraAndAppliesSettings() {
        val localView = SurfaceViewRenderer(context)
        val messages = ArrayList<String>()
        val rtc = build(builder("alice", "token-a").cameraType(CameraType.REAR).connectionType(ConnectionType.P2P)
            .mic(false).speaker(false).speakerVolume(0.5).micVolume(0.25).localView(localView)
            .onMessageCallback { messages.add(it) })

        // The only camera is the base class's front camera (id 0), so the REAR request falls back
        // to FRONT.
        assertEquals(CameraType.FRONT, rtc.cameraType)
        assertEquals(ConnectionType.P2P, rtc.connectionType)
        assertSame(localView, rtc.localView)
        assertFalse(rtc.speaker)
        assertEquals(0.5, rtc.speakerVolume, 0.0)
        assertEquals(0.25, rtc.micVolume, 0.0)
        rtc.onMessageCallback!!("hi")
        assertEquals(listOf("hi"), messages)
        // A successful build starts VideoCallService with ACTION_START, and Robolectric keeps that
        // intent for inspection.
        assertEquals(VideoCallService.ACTION_START, shadowOf(context).nextStartedService.action)
    }
}
