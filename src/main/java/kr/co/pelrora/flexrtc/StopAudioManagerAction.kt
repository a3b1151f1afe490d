/*
 * Calls stop on the FlexRTC audio manager when one is set. Otherwise it does nothing.
 */
package kr.co.pelrora.flexrtc

internal class StopAudioManagerAction(private val action: StopAudioAction) : () -> Unit {

    override fun invoke() {

        action.rtc.audioManager?.stop()

    }

}
