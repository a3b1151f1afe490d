// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// an ICE candidate.
package org.webrtc;

/**
 * Has no equals or hashCode, unlike WebRTC's, so candidates compare by identity.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl = "";
    public final PeerConnection.AdapterType adapterType = PeerConnection.AdapterType.UNKNOWN;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
