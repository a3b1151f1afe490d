// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// what the camera and screen capturers share: from startCapture to stopCapture it hands the
// observer a frame of the asked size at the asked rate, stamped as the n-th frame of that rate.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

abstract class FrameCapturer implements VideoCapturer {
    private CapturerObserver observer;
    private ScheduledExecutorService pump;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        stopPump();
        long start = System.nanoTime();
        long[] count = {0};
        pump = Executors.newSingleThreadScheduledExecutor();
        pump.scheduleAtFixedRate(
                () -> observer.onFrameCaptured(new VideoFrame(width, height, start + count[0]++ * 1_000_000_000L / framerate)),
                0, 1_000_000_000L / framerate, TimeUnit.NANOSECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        stopPump();
    }

    private void stopPump() {
        if (pump == null) {
            return;
        }
        pump.shutdown();
        try {
            pump.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pump = null;
    }
}
