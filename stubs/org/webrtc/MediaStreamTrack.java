// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a track; its key tells it apart in the session description, where ids repeat.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Here disposing only disables the track and `id()` still works, whereas WebRTC frees the track
 * and later calls throw `IllegalStateException`.
 */
public class MediaStreamTrack {
    private static final AtomicLong NEXT_KEY = new AtomicLong();

    final long key = NEXT_KEY.incrementAndGet();
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
