/*
 * Writes playout failures reported by the WebRTC Java audio device module to the Android error log
 * under the FlexRTC tag, in the same way as the recording error logger. Errors are only logged.
 */
package kr.co.pelrora.flexrtc

import android.util.Log

import org.webrtc.audio.JavaAudioDeviceModule.AudioTrackErrorCallback
import org.webrtc.audio.JavaAudioDeviceModule.AudioTrackStartErrorCode

class AudioTrackErrorLogger : AudioTrackErrorCallback {

    override fun onWebRtcAudioTrackInitError(errorMessage: String) {
        Log.e("FlexRTC", "onWebRtcAudioTrackInitError: $errorMessage")
    }

    override fun onWebRtcAudioTrackStartError(
        errorCode: AudioTrackStartErrorCode,
        errorMessage: String
    ) {
        // The message prefix tells init, start and runtime failures apart. Only start failures
        // also carry an enum code.
        Log.e(
            "FlexRTC",
            "onWebRtcAudioTrackStartError: $errorCode. $errorMessage"
        )
    }

    override fun onWebRtcAudioTrackError(errorMessage: String) {
        Log.e("FlexRTC", "onWebRtcAudioTrackError: $errorMessage")
    }

}
