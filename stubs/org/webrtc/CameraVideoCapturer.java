// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a camera capturer that can switch to another camera.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Empty here; WebRTC's handler declares callbacks for camera opening, errors and closing.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
