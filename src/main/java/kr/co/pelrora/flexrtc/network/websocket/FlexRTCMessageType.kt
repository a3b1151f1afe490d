/*
 * Enumerates the message types used by the websocket networking code.
 */
package kr.co.pelrora.flexrtc.network.websocket

enum class FlexRTCMessageType {
    AUTH,
    OFFER,
    ANSWER,
    ICE,
    MESSAGE,
    CHANGE_SCREEN,
    DISCONNECT,
    START_OFFER,
    KEEPALIVE,
}
