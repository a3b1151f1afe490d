// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// there is no GL here, so the context is a token and release has nothing to free.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void releaseSurface() {
    }

    public void release() {
    }
}
