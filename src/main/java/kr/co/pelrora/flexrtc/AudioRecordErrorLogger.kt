/*
 * Writes recording failures reported by the WebRTC Java audio device module to the Android error
 * log under the FlexRTC tag. Errors are only logged, never rethrown or retried.
 */
package kr.co.pelrora.flexrtc

import android.util.Log

import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordErrorCallback
import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStartErrorCode

class AudioRecordErrorLogger : AudioRecordErrorCallback {

    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
        Log.e("FlexRTC", "onWebRtcAudioRecordInitError: $errorMessage")
    }

    override fun onWebRtcAudioRecordStartError(
        errorCode: AudioRecordStartErrorCode,
        errorMessage: String
    ) {
        // The start error code enum is printed before the message text, so each start failure
        // shows both its kind and its detail.
        Log.e(
            "FlexRTC",
            "onWebRtcAudioRecordStartError: $errorCode. $errorMessage"
        )
    }

    override fun onWebRtcAudioRecordError(errorMessage: String) {
        Log.e("FlexRTC", "onWebRtcAudioRecordError: $errorMessage")
    }

}
