// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the video encoder factory; nothing is encoded here.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    /**
     * All arguments are ignored; WebRTC's uses them to choose hardware encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
