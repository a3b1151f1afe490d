// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// an audio track keeps whether it is enabled and its volume.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    /**
     * Only stored here; WebRTC's passes the volume to the native source.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }
}
