/*
 * Audio manager listener that ignores every change in the selected or available audio devices.
 */
package kr.co.pelrora.flexrtc

import org.appspot.apprtc.AppRTCAudioManager

internal object NoOpAudioManagerEvents : AppRTCAudioManager.AudioManagerEvents {
    // Audio device changes are ignored.
    override fun onAudioDeviceChanged(
        selectedAudioDevice: AppRTCAudioManager.AudioDevice?,
        availableAudioDevices: Set<AppRTCAudioManager.AudioDevice?>?
    ) {
    }
}
