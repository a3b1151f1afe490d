// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// passes captured frames to its tracks, at no more than the size and rate that
// adaptOutputFormat last set.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    private long frameIntervalNs;
    private long nextFrameNs = Long.MIN_VALUE;

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public void dispose() {
        tracks.clear();
    }

    /**
     * Frames are fit into `width` by `height` as given, whereas WebRTC's takes the larger and
     * smaller side, so a portrait frame gets the box turned to match.
     */
    public synchronized void adaptOutputFormat(int width, int height, int fps) {
        maxWidth = width;
        maxHeight = height;
        frameIntervalNs = 1_000_000_000L / fps;
    }

    public CapturerObserver getCapturerObserver() {
        return this::onFrameCaptured;
    }

    private void onFrameCaptured(VideoFrame frame) {
        VideoFrame adapted;
        synchronized (this) {
            long timestampNs = frame.getTimestampNs();
            if (timestampNs < nextFrameNs) {
                return;
            }
            nextFrameNs = Math.max(nextFrameNs, timestampNs - frameIntervalNs) + frameIntervalNs;
            double scale = Math.min(1.0, Math.min((double) maxWidth / frame.getRotatedWidth(), (double) maxHeight / frame.getRotatedHeight()));
            adapted = scale == 1.0 ? frame
                    : new VideoFrame((int) (frame.getRotatedWidth() * scale), (int) (frame.getRotatedHeight() * scale), timestampNs);
        }
        for (VideoTrack track : tracks) {
            track.deliver(adapted);
        }
    }
}
