/*
 * Writes an info log line under the FlexRTC tag when the WebRTC audio device module starts or
 * stops audio playout.
 */
package kr.co.pelrora.flexrtc

import android.util.Log

import org.webrtc.audio.JavaAudioDeviceModule.AudioTrackStateCallback

class AudioTrackStateLogger : AudioTrackStateCallback {

    override fun onWebRtcAudioTrackStart() {
        Log.i("FlexRTC", "Audio playout starts")
    }

    override fun onWebRtcAudioTrackStop() {
        Log.i("FlexRTC", "Audio playout stops")
    }

}
