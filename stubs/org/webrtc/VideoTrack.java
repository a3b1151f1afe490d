// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a video track hands the frames of its source to its sinks while it is enabled.
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    /** The local tracks of this process by key, so a remote track can stand for one. */
    static final Map<Long, VideoTrack> LOCAL = new ConcurrentHashMap<>();

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        // A sink added twice gets each frame twice here, whereas WebRTC adds a sink only once and
        // throws `IllegalArgumentException` for null.
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        LOCAL.remove(key);
    }
}
