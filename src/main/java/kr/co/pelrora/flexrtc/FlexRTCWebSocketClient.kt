/*
 * Web socket client for FlexRTC signalling. When the socket opens, it authenticates with the
 * access token and channel id. Every incoming text message is handed to FlexRTC to handle. Any
 * close or error sets the connection state to DISCONNECTED, which goes through the state
 * observer's callbacks.
 */
package kr.co.pelrora.flexrtc

import android.util.Log

import com.google.gson.JsonObject

import java.net.URI

import kr.co.pelrora.flexrtc.model.ConnectionState
import kr.co.pelrora.flexrtc.network.websocket.FlexRTCMessageType

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class FlexRTCWebSocketClient(
    private val rtc: FlexRTC,
    socketUri: URI?
) : WebSocketClient(socketUri) {

    val TAG = "WebSocket"

    override fun onOpen(handshakedata: ServerHandshake?) {
        Log.d(TAG, "onOpen")

        // A CONNECTED state is kept when the socket reopens. Any other state becomes WAIT before
        // the AUTH message is sent.
        if (rtc.connectionState != ConnectionState.CONNECTED) {
            rtc.connectionState = ConnectionState.WAIT
        }

        rtc.sendData(FlexRTCMessageType.AUTH, JsonObject().apply {
            addProperty("token", rtc.accessToken)
            addProperty("channelId", rtc.channelId)
        })
    }

    override fun onMessage(message: String) {
        rtc.handleWebSocketMessage(message)
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.d(TAG, "onClose $code $reason remote: $remote")
        rtc.connectionState = ConnectionState.DISCONNECTED
    }

    override fun onError(ex: Exception?) {
        Log.d(TAG, "onError")
        ex?.printStackTrace()

        // The error path also ends in DISCONNECTED, so listeners get the same status callback
        // whether the socket failed or was closed.
        rtc.connectionState = ConnectionState.DISCONNECTED
    }

}
