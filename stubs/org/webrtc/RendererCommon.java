// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the type of a renderer's event listener.
package org.webrtc;

public class RendererCommon {
    /**
     * This interface is empty, unlike WebRTC's, which declares two callbacks.
     */
    public interface RendererEvents {
    }
}
