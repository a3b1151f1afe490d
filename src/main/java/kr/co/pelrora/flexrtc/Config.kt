/*
 * Holds service endpoints. The web socket and REST URLs are both built from one shared host.
 */
package kr.co.pelrora.flexrtc

object Config {
    private const val BASE_URL = "rtc.vendor.example"
    const val WEB_SOCKET_URL = "wss://${BASE_URL}/ws"
    const val REST_URL = "https://${BASE_URL}"
    const val TURN_URL = "turn:relay.vendor.example:3478"
}
