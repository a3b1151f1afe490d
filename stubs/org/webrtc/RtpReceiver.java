// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a remote track received; its id is the track's.
package org.webrtc;

public class RtpReceiver {
    private final String id;

    RtpReceiver(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
