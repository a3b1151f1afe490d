/*
 * Teardown step that disposes the FlexRTC peer connection, if one exists.
 */
package kr.co.pelrora.flexrtc

internal class ReleaseDisposePeerConnection(private val releaser: ReleaseRunnable) : () -> Unit {

    override fun invoke() {

        releaser.rtc.peerConnection?.dispose()

    }

}
