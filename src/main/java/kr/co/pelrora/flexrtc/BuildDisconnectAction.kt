/*
 * Sends the server a DISCONNECT message that carries this client's id, then releases the FlexRTC
 * instance.
 */
package kr.co.pelrora.flexrtc

import kr.co.pelrora.flexrtc.network.websocket.FlexRTCMessageType

internal class BuildDisconnectAction(
    private val rtc: FlexRTC
) : () -> Unit {

    override fun invoke() {
        rtc.sendData(FlexRTCMessageType.DISCONNECT, rtc.id)
        rtc.release()
    }

}
