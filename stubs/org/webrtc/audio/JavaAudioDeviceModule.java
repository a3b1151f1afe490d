// Stand-in for WebRTC's Android API (no package serves it, and its native engine cannot run on the JVM):
// an audio device with no sound, that tells its callbacks what a device would: recording starts
// when a call starts (or fails to init without RECORD_AUDIO), playout when remote audio comes,
// and both stop when the call ends or the module is released.
package org.webrtc.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioRecordStateCallback audioRecordStateCallback;
        private AudioTrackStateCallback audioTrackStateCallback;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * This is ignored here, as is `setUseHardwareNoiseSuppressor`, whereas WebRTC uses the
         * device's own effect where one is available.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        /**
         * The callback is ignored here and never called, whereas WebRTC reports playout errors to
         * it.
         */
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback audioRecordStateCallback) {
            this.audioRecordStateCallback = audioRecordStateCallback;
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback audioTrackStateCallback) {
            this.audioTrackStateCallback = audioTrackStateCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder settings;
    private boolean recording;
    private boolean playing;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    /** A connection that sends this device's audio has started a call. */
    public synchronized void startRecording() {
        if (recording) {
            return;
        }
        if (settings.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The callbacks here are called with no null check, so one the builder did not set
            // throws `NullPointerException`, whereas WebRTC skips callbacks that are unset.
            settings.audioRecordErrorCallback.onWebRtcAudioRecordInitError("RECORD_AUDIO permission is not granted");
            return;
        }
        recording = true;
        settings.audioRecordStateCallback.onWebRtcAudioRecordStart();
    }

    /** Remote audio has come to be played out. */
    public synchronized void startPlayout() {
        if (playing) {
            return;
        }
        playing = true;
        settings.audioTrackStateCallback.onWebRtcAudioTrackStart();
    }

    /** The call has ended. */
    public synchronized void stop() {
        if (recording) {
            settings.audioRecordStateCallback.onWebRtcAudioRecordStop();
        }
        if (playing) {
            settings.audioTrackStateCallback.onWebRtcAudioTrackStop();
        }
        recording = false;
        playing = false;
    }

    @Override
    public void release() {
        stop();
    }
}
