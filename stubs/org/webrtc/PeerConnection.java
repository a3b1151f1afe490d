// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// a connection that keeps its tracks and descriptions and answers on its own signalling thread;
// it gathers a host candidate unless it is relay-only, and a relayed one through each TURN server.
// A description's text is a line "a=track:<kind> <id> <stream label> <key>" a track; a remote
// video track gets the frames of the local track of this process that it stands for.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum IceTransportsType { ALL, RELAY }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { }

    public enum IceConnectionState { }

    public enum IceGatheringState { }

    public enum PeerConnectionState { NEW, CONNECTED, CLOSED }

    public enum AdapterType {
        UNKNOWN(0);

        public final Integer bitMask;

        AdapterType(Integer bitMask) {
            this.bitMask = bitMask;
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public IceTransportsType iceTransportsType;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public Boolean enableDtlsSrtp;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private final ExecutorService signallingThread = Executors.newSingleThreadExecutor();
    private final RTCConfiguration config;
    private final Observer observer;
    private final JavaAudioDeviceModule audioDevice;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Set<Long> remoteTrackKeys = new HashSet<>();
    private final Map<VideoSink, VideoTrack> forwards = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private Integer maxBitrateBps;
    private boolean disposed;

    PeerConnection(RTCConfiguration config, Observer observer, AudioDeviceModule audioDeviceModule) {
        this.config = config;
        this.observer = observer;
        audioDevice = audioDeviceModule instanceof JavaAudioDeviceModule ? (JavaAudioDeviceModule) audioDeviceModule : null;
    }

    /**
     * A track added twice gets two senders here and is listed twice, whereas WebRTC refuses a
     * track that already has a sender and throws `IllegalStateException`.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        return sender;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        sender.track = null;
        return true;
    }

    /**
     * The constraints are ignored here, and `onCreateFailure` is never called.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    /**
     * This answer succeeds even with no remote offer set, whereas WebRTC calls `onCreateFailure`
     * in that state.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe())));
    }

    private synchronized String describe() {
        StringBuilder text = new StringBuilder("v=0\n");
        for (RtpSender sender : senders) {
            if (sender.track == null) {
                continue;
            }
            String kind = sender.track instanceof VideoTrack ? "video" : "audio";
            for (String label : sender.streamIds) {
                text.append("a=track:").append(kind).append(' ').append(sender.track.id()).append(' ')
                        .append(label).append(' ').append(sender.track.key).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * `onSignalingChange` and `onIceGatheringChange` are never called here, whereas WebRTC fires
     * them as the description is applied and candidates are gathered.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            synchronized (this) {
                localDescription = sdp;
            }
            sdpObserver.onSetSuccess();
            if (config.iceTransportsType != IceTransportsType.RELAY) {
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + hashCode() + " 1 udp 2122260223 127.0.0.1 9 typ host"));
            }
            for (IceServer server : config.iceServers) {
                for (String url : server.urls) {
                    if (url.startsWith("turn:")) {
                        String address = url.substring("turn:".length()).replace(':', ' ');
                        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + url.hashCode() + " 1 udp 41885439 " + address + " typ relay"));
                    }
                }
            }
            startRecordingWhenConnected();
        });
    }

    /**
     * This calls `onAddTrack` and `onAddStream` but never `onTrack`, whereas WebRTC calls
     * `onTrack` for each new remote track under Unified Plan.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            Map<MediaStreamTrack, MediaStream> added = new LinkedHashMap<>();
            synchronized (this) {
                remoteDescription = sdp;
                for (String line : sdp.description.split("\n")) {
                    if (line.startsWith("a=track:")) {
                        String[] field = line.substring("a=track:".length()).split(" ");
                        // A track line that does not parse throws on the signalling thread, and no
                        // `SdpObserver` method is called, whereas WebRTC reports a description it
                        // can't parse through `onSetFailure`.
                        long key = Long.parseLong(field[3]);
                        if (remoteTrackKeys.add(key)) {
                            MediaStream stream = remoteStreams.computeIfAbsent(field[2], MediaStream::new);
                            added.put(field[0].equals("video") ? receiveVideo(field[1], key, stream) : receiveAudio(field[1], stream), stream);
                        }
                    }
                }
            }
            for (Map.Entry<MediaStreamTrack, MediaStream> entry : added.entrySet()) {
                if (entry.getKey() instanceof AudioTrack && audioDevice != null) {
                    audioDevice.startPlayout();
                }
                observer.onAddTrack(new RtpReceiver(entry.getKey().id()), new MediaStream[] {entry.getValue()});
            }
            for (MediaStream stream : new LinkedHashSet<>(added.values())) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
            startRecordingWhenConnected();
        });
    }

    private VideoTrack receiveVideo(String id, long key, MediaStream stream) {
        VideoTrack track = new VideoTrack(id);
        VideoTrack local = VideoTrack.LOCAL.get(key);
        if (local != null) {
            VideoSink forward = track::deliver;
            local.addSink(forward);
            forwards.put(forward, local);
        }
        stream.videoTracks.add(track);
        return track;
    }

    private AudioTrack receiveAudio(String id, MediaStream stream) {
        AudioTrack track = new AudioTrack(id);
        stream.audioTracks.add(track);
        return track;
    }

    private void startRecordingWhenConnected() {
        boolean sendsAudio = false;
        synchronized (this) {
            for (RtpSender sender : senders) {
                sendsAudio |= sender.track instanceof AudioTrack;
            }
        }
        if (sendsAudio && connectionState() == PeerConnectionState.CONNECTED && audioDevice != null) {
            audioDevice.startRecording();
        }
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidates are only stored and play no part in `connectionState`.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && remoteCandidates.add(candidate);
    }

    /**
     * This is CONNECTED as soon as both descriptions are set, with no transport coming up and no
     * `onConnectionChange` or `onIceConnectionChange` call, whereas WebRTC reaches CONNECTED only
     * once ICE and DTLS succeed and reports each change to the observer.
     */
    public synchronized PeerConnectionState connectionState() {
        if (disposed) {
            return PeerConnectionState.CLOSED;
        }
        return localDescription != null && remoteDescription != null ? PeerConnectionState.CONNECTED : PeerConnectionState.NEW;
    }

    /**
     * Only `max` is kept here and `min` and `current` are ignored, whereas WebRTC hands all three
     * to its bitrate settings.
     */
    public synchronized boolean setBitrate(Integer min, Integer current, Integer max) {
        maxBitrateBps = max;
        return true;
    }

    public void dispose() {
        synchronized (this) {
            disposed = true;
            forwards.forEach((forward, local) -> local.removeSink(forward));
            forwards.clear();
        }
        signallingThread.shutdown();
        if (audioDevice != null) {
            audioDevice.stop();
        }
    }

    private void post(Runnable task) {
        try {
            signallingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // Disposed: nothing answers any more.
        }
    }
}
