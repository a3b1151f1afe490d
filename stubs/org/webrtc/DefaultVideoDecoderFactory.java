// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the video decoder factory; nothing is decoded here.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    /**
     * The context is ignored; WebRTC's uses it for hardware decoding.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
