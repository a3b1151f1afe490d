/*
 * Checks FlexRTC's device-facing behaviour on the stubbed WebRTC classes. It covers switching
 * between front, rear and screen capture, the foreground call service and its cleanup on task
 * removal, mic and speaker state and volumes on the audio tracks, and capture rate and bitrate
 * limits. It also covers replacing preview views and audio routing through Android's AudioManager.
 * Helpers place views in a real activity window so renderers receive frames, and search FlexRTC's
 * log for audio events.
 */
package kr.co.pelrora.flexrtc

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.view.View
import android.widget.LinearLayout
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kr.co.pelrora.flexrtc.model.CameraType
import kr.co.pelrora.flexrtc.model.FlexRTCError
import kr.co.pelrora.flexrtc.service.VideoCallService
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.webrtc.AudioTrack
import org.webrtc.RtpSender
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

@RunWith(RobolectricTestRunner::class)
class DeviceTest : FlexRTCTestBase() {

    /**
     * Records the release instead of performing it, so the test can tell when FlexRTC gives up a
     * replaced view.
     */
    private class TrackedView(context: android.content.Context) : SurfaceViewRenderer(context) {
        var released = false
        override fun release() {
            released = true
        }
    }

    /** A bare WebSocket member of a channel, that keeps what the server sends it. */
    private class Peer(url: String, token: String) : WebSocketClient(URI(url)) {
        val received = CopyOnWriteArrayList<String>()
        /**
         * Sent as soon as the socket opens; it names channel room, the one the clients under test
         * join.
         */
        private val auth = """{"action":"AUTH","data":{"token":"$token","channelId":"room"}}"""
        override fun onOpen(handshakedata: ServerHandshake?) = send(auth)
        override fun onMessage(message: String) {
            received.add(message)
        }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception?) {}
    }

    /**
     * Sets up a real activity and makes the views its content, so they are attached to a window.
     */
    private fun inWindow(vararg views: View) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(LinearLayout(activity).apply { views.forEach { addView(it) } })
    }

    /**
     * True when any line logged under tag FlexRTC contains the text; Robolectric's ShadowLog keeps
     * those lines.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("FlexRTC").any { text in it.msg }

    @Test
    @Suppress("DEPRECATION")
    fun changeCameraSwitchesBetweenCamerasAndRefusesScreen() {
        // A back camera (id 1) joins the base class's front camera, so REAR can be chosen here.
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK)
        val changes = CopyOnWriteArrayList<CameraType>()
        val errors = CopyOnWriteArrayList<FlexRTCError>()
        val rtc = connect(build(builder("alice", "token-a")
            .onCameraChangeCallback { changes.add(it) }.onErrorCallback { error, _ -> errors.add(error) }))

        rtc.changeCamera(CameraType.REAR)
        rtc.changeCameraToFront()
        rtc.changeCamera(CameraType.SCREEN)

        // FRONT comes from connect, then REAR, then FRONT again; the SCREEN request through
        // changeCamera is refused with one CAMERA error and no change.
        assertEquals(listOf(CameraType.FRONT, CameraType.REAR, CameraType.FRONT), changes)
        assertEquals(listOf(FlexRTCError.CAMERA), errors)
    }

    @Test
    fun screenSharingWaitsForTheServiceAndReportsAStoppedProjection() {
        val errors = CopyOnWriteArrayList<FlexRTCError>()
        val rtc = connect(build(builder("alice", "token-a").onErrorCallback { error, _ -> errors.add(error) }))
        // Drains the ACTION_START intent left by build, so the next intent read is the one screen
        // sharing starts.
        shadowOf(context).nextStartedService

        rtc.changeCameraToScreen(Intent())
        val start = shadowOf(context).nextStartedService
        // Screen sharing waits for the service, so until it runs the camera stays FRONT.
        assertEquals(CameraType.FRONT, rtc.cameraType)
        // Creating and starting the service from that intent lets the switch to SCREEN complete.
        Robolectric.buildService(VideoCallService::class.java, start).create().startCommand(0, 1)
        waitUntil { rtc.cameraType == CameraType.SCREEN }
        // Invokes the projection's stop callback by reflection, as the system would when a
        // projection ends; this must raise SCREEN_CAPTURE.
        rtc.field<VideoCapturer>("localCameraCapturer").field<MediaProjection.Callback>("mediaProjectionCallback").onStop()
        assertEquals(listOf(FlexRTCError.SCREEN_CAPTURE), errors)
        rtc.changeCamera(CameraType.FRONT)

        // Going back to FRONT raises no new error, and exactly one sender still carries a video
        // track, so no second video sender was added.
        assertEquals(listOf(FlexRTCError.SCREEN_CAPTURE), errors)
        assertEquals(CameraType.FRONT, rtc.cameraType)
        assertEquals(1, rtc.peerConnection!!.field<List<RtpSender>>("senders").count { it.field<Any?>("track") is VideoTrack })
    }

    @Test
    fun serviceRunsInTheForegroundUntilStoppedAndTaskRemovalReleasesTheClient() {
        val seen = ArrayList<Boolean>()
        val launcher = ComponentName(context, Activity::class.java)
        // Registers a launcher activity, which the notification's tap intent is expected to open.
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The observer records every isRun value it is given and returns it unchanged.
        VideoCallService.untilStateObserver { seen.add(it); it }
        val intent = Intent(context, VideoCallService::class.java)
        val service = Robolectric.buildService(VideoCallService::class.java, intent.setAction(VideoCallService.ACTION_START))
            .create().startCommand(0, 1)
        waitUntil { VideoCallService.isRun }
        // The foreground notification's content intent must launch that launcher activity.
        val tap = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent)
        assertTrue(tap.isActivity && tap.savedIntent.component!!.className == Activity::class.java.name)

        service.withIntent(Intent(intent).setAction(VideoCallService.ACTION_STOP)).startCommand(0, 2)
        waitUntil { !VideoCallService.isRun }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Only false and then true are recorded, although isRun is false again by now.
        assertEquals(listOf(false, true), seen)

        // A bare socket standing in for bob, to see what the server sends to the channel.
        val peer = Peer(server.wsUrl, "token-b").apply { connectBlocking() }
        val rtc = connect(build(builder("alice", "token-a")))
        // Removing the task must release alice: her socket goes away, and bob receives a
        // DISCONNECT naming alice.
        service.get().onTaskRemoved(null)
        waitUntil { rtc.webSocket == null && message("DISCONNECT", "alice") in peer.received }
        peer.close()
    }

    @Test
    fun micSpeakerAndVolumesReachTheTracks() {
        // alice starts with mic and speaker off, the remote track at volume 0.3 and the local one
        // at 0.6.
        val (alice, _) = call(builder("alice", "token-a").mic(false).speaker(false).speakerVolume(0.3).micVolume(0.6), builder("bob", "token-b"))
        val remoteAudio = alice.field<AudioTrack>("remoteAudioTrack")
        val localAudio = alice.field<AudioTrack>("localAudioTrack")
        assertFalse(remoteAudio.enabled() || localAudio.enabled())
        assertEquals(0.3, remoteAudio.field<Double>("volume"), 0.0)
        assertEquals(0.6, localAudio.field<Double>("volume"), 0.0)

        // Each setter must take effect on the tracks at once, with no reconnect.
        alice.speaker = true
        alice.speakerVolume = 0.8
        alice.micVolume = 0.9
        alice.mic = true
        assertTrue(remoteAudio.enabled() && localAudio.enabled() && alice.mic)
        assertEquals(0.8, remoteAudio.field<Double>("volume"), 0.0)
        assertEquals(0.9, localAudio.field<Double>("volume"), 0.0)
    }

    @Test
    fun captureSettingsAdaptTheSourceAndCapTheSender() {
        val view = SurfaceViewRenderer(context)
        inWindow(view)
        val rtc = connect(build(builder("alice", "token-a").localView(view)))
        // Waits for the preview to measure at least 25 frames per second before the rate is
        // lowered.
        waitUntil { rtc.getLocalFps() >= 25 }

        rtc.captureVideoFps = 10
        rtc.captureVideoResolution = rtc.captureVideoResolution
        rtc.captureVideoMaxBitrateBps = 500_000
        // With 10 fps requested, a measured rate from 8 to 12 is accepted; the bitrate cap must
        // reach the peer connection.
        waitUntil { rtc.getLocalFps() in 8..12 }
        assertEquals(500_000, rtc.peerConnection!!.field<Int?>("maxBitrateBps"))
    }

    @Test
    fun viewsShowBothSidesAndAReplacedViewIsReleased() {
        val local = TrackedView(context)
        val remote = TrackedView(context)
        inWindow(local, remote)
        val (alice, _) = call(builder("alice", "token-a").localView(local).remoteView(remote), builder("bob", "token-b"))
        // Both views must reach 25 fps, so local and remote frames are being drawn before the
        // views are swapped.
        waitUntil { alice.getLocalFps() >= 25 && alice.getRemoteFps() >= 25 }

        // Replacing the local view and clearing the remote one must release both old views.
        alice.localView = SurfaceViewRenderer(context)
        alice.remoteView = null
        assertTrue(local.released && remote.released)
    }

    @Test
    fun audioIsRoutedToTheSpeakerphoneDuringACallAndTheDeviceLogsItsState() {
        val audio = context.getSystemService(AudioManager::class.java)
        val rtc = connect(build(builder("alice", "token-a")))
        // connect alone switches audio to communication mode with the speakerphone on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)

        // The offer's SDP carries an audio track line, which starts playout; without RECORD_AUDIO,
        // recording fails to initialise and this is logged.
        val offer = message("OFFER", """{"type":"OFFER","description":"v=0\na=track:audio local bob 0\n"}""")
        rtc.handleWebSocketMessage(offer)
        waitUntil { logged("onWebRtcAudioRecordInitError") && logged("Audio playout starts") }
        // With the permission granted, the same offer again must start recording.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rtc.handleWebSocketMessage(offer)
        waitUntil { logged("Audio recording starts") }

        rtc.release()
        // release must stop recording and playout, return the mode to normal and turn the
        // speakerphone off.
        waitUntil { logged("Audio recording stops") && logged("Audio playout stops") && audio.mode == AudioManager.MODE_NORMAL }
        assertFalse(audio.isSpeakerphoneOn)
    }
}
