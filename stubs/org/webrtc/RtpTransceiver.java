// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a type that observers are handed; this stand-in makes none.
package org.webrtc;

public class RtpTransceiver {
    private RtpTransceiver() {
    }
}
