// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a local track sent under its stream labels, until it is removed.
package org.webrtc;

import java.util.List;

public class RtpSender {
    MediaStreamTrack track;
    final List<String> streamIds;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }
}
