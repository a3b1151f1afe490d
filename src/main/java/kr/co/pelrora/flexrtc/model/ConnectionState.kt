/*
 * Connection states; nothing here enforces the order of transitions.
 */
package kr.co.pelrora.flexrtc.model

enum class ConnectionState {
    NONE, INITIALIZED, WAIT, CONNECTED, DISCONNECTED
}
