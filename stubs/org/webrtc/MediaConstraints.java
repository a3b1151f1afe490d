// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// the constraints of an offer or answer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * WebRTC's also has an optional list, absent here.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
