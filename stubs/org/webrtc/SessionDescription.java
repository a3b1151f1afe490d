// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// an offer or answer; its text lists the tracks of the connection that made it.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        /**
         * Only OFFER and ANSWER exist, so `fromCanonicalForm("pranswer")` throws here, while
         * WebRTC's `Type` also has PRANSWER and ROLLBACK.
         */
        OFFER, ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
