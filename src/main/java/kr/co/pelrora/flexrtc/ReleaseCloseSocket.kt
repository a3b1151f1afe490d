/*
 * Teardown step that ends signalling. If the state is not yet DISCONNECTED, it sets that state and
 * sends DISCONNECT with the client id. It then closes the socket, if one exists.
 */
package kr.co.pelrora.flexrtc

import kr.co.pelrora.flexrtc.model.ConnectionState
import kr.co.pelrora.flexrtc.network.websocket.FlexRTCMessageType

internal class ReleaseCloseSocket(private val releaser: ReleaseRunnable) : () -> Unit {

    override fun invoke() {

        if (releaser.rtc.connectionState != ConnectionState.DISCONNECTED) {
            // The state is set before sending, so the observer's status callback fires before the
            // message goes out.
            releaser.rtc.connectionState = ConnectionState.DISCONNECTED
            releaser.rtc.sendData(
                FlexRTCMessageType.DISCONNECT,
                releaser.rtc.id
            )
        }

        releaser.rtc.webSocket?.close()

    }

}
