// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the switches for WebRTC's own audio effects; there is no audio processing here, so they change nothing.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private WebRtcAudioUtils() {
    }

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
    }
}
