/*
 * Connection route: relayed through TURN or direct peer-to-peer.
 */
package kr.co.pelrora.flexrtc.model

enum class ConnectionType {
    TURN, P2P
}
