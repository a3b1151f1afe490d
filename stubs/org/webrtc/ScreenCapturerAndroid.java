// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// captures the screen; stopping it stops the projection, which tells its callback.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends FrameCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void stopCapture() {
        super.stopCapture();
        // This calls `onStop` at once on the caller's thread, not through the projection on
        // WebRTC's capture handler.
        mediaProjectionCallback.onStop();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
