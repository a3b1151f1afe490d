// Replacement for WebRTC's demo audio manager (on no registry), written from FlexRTC's calls on
// Android's AudioManager: a call takes audio focus in communication mode, routes to the chosen
// device, and gives back what it changed when it stops.
package org.appspot.apprtc;

import android.content.Context;
import android.media.AudioManager;
import java.util.Collections;
import java.util.Set;

public class AppRTCAudioManager {
    /**
     * Only the speakerphone exists in this stub; the demo's manager also has earpiece, wired
     * headset and Bluetooth devices.
     */
    public enum AudioDevice { SPEAKER_PHONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };
    private AudioManagerEvents events;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /**
     * Unlike the demo's manager, start here handles no wired headset, Bluetooth or proximity
     * sensor.
     */
    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            return;
        }
        running = true;
        events = audioManagerEvents;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        // The speakerphone is set directly and reported as the only device; the demo's manager
        // weighs headsets and Bluetooth first.
        audioManager.setSpeakerphoneOn(defaultDevice == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(defaultDevice, Collections.singleton(defaultDevice));
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        events = null;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
    }
}
