/*
 * Tears down a call in a fixed order. It stops the call service, closes signalling, stops audio
 * and capture, releases both video views and the peer connection, and clears each reference.
 */
package kr.co.pelrora.flexrtc

import kr.co.pelrora.flexrtc.service.VideoCallService

internal class ReleaseRunnable(val rtc: FlexRTC) : Runnable {

    override fun run() {

        VideoCallService.stop(rtc.context)
        justTry { ReleaseCloseSocket(this).invoke() }
        rtc.webSocket = null
        rtc.stopAudio()
        rtc.stopCapturer()
        rtc.localView?.release()
        rtc.localView = null
        rtc.remoteView?.release()
        rtc.remoteView = null
        justTry { ReleaseDisposePeerConnection(this).invoke() }
        rtc.peerConnection = null

        // The EGL surface and context are released last, after both views have been released.
        rtc.eglBase.releaseSurface()
        rtc.eglBase.release()

    }

}
