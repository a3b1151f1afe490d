// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// where a capturer hands its frames.
package org.webrtc;

/**
 * Lacks WebRTC's capturer started and stopped callbacks.
 */
public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
