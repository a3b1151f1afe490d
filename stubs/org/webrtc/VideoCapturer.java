// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a source of frames.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    /**
     * This declares no `InterruptedException`, which WebRTC's `stopCapture` does.
     */
    void stopCapture();

    boolean isScreencast();
}
