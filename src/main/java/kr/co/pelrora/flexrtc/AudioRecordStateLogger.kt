/*
 * Writes an info log line under the FlexRTC tag when the WebRTC audio device module reports that
 * microphone recording has started or stopped.
 */
package kr.co.pelrora.flexrtc

import android.util.Log

import org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStateCallback

class AudioRecordStateLogger : AudioRecordStateCallback {

    override fun onWebRtcAudioRecordStart() {
        Log.i("FlexRTC", "Audio recording starts")
    }

    override fun onWebRtcAudioRecordStop() {
        Log.i("FlexRTC", "Audio recording stops")
    }

}
