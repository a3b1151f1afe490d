// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a SurfaceView that takes frames; there is no GL renderer to draw them with.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * `rendererEvents` is kept nowhere here, whereas WebRTC tells it of the first frame and of
     * each size change.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void disableFpsReduction() {
    }

    public void clearImage() {
    }

    public void release() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
