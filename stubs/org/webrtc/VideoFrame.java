// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a frame carries its size and capture time, not pixels.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final long timestampNs;

    public VideoFrame(int width, int height, long timestampNs) {
        this.width = width;
        this.height = height;
        this.timestampNs = timestampNs;
    }

    /**
     * With no rotation this is the size as given, whereas WebRTC swaps width and height for frames
     * turned 90 or 270 degrees.
     */
    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
