// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the microphone source.
package org.webrtc;

/**
 * Unlike WebRTC's, not a MediaSource and holds no native source.
 */
public class AudioSource {
    AudioSource() {
    }
}
