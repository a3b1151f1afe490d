// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the remote tracks that share one stream label.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No addTrack, removeTrack or dispose here, unlike WebRTC's.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
