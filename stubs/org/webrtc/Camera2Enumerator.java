// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the cameras are those of Android's CameraManager, with their LENS_FACING.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(lensFacing(deviceName));
    }

    public boolean isBackFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(lensFacing(deviceName));
    }

    private Integer lensFacing(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Both arguments are ignored here, so the capturer is tied to no camera; WebRTC's opens the
     * named camera and reports to the handler.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer();
    }

    private class Camera2Capturer extends FrameCapturer implements CameraVideoCapturer {
        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
            // The switch is reported at once and the frames do not change; WebRTC's reports only
            // after reopening the camera.
            if (cameraName != null && Arrays.asList(getDeviceNames()).contains(cameraName)) {
                switchEventsHandler.onCameraSwitchDone(isFrontFacing(cameraName));
            } else {
                switchEventsHandler.onCameraSwitchError("No camera " + cameraName);
            }
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }
}
