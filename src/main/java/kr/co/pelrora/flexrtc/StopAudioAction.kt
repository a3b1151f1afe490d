/*
 * Stops the FlexRTC audio manager, if one is set, then clears the reference.
 */
package kr.co.pelrora.flexrtc

internal class StopAudioAction(val rtc: FlexRTC) : () -> Unit {

    override fun invoke() {

        justTry { StopAudioManagerAction(this).invoke() }
        rtc.audioManager = null

    }

}
