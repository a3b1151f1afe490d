// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// told how creating or setting a session description went.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
