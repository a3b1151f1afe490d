// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the capture surface; frames here need none.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
