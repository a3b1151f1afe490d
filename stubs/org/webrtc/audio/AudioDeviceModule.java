// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the audio device that a factory records from and plays out to.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
