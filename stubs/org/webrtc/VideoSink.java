// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a consumer of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
