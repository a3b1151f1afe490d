/*
 * Mutable auth result that toAuthRes fills from "no" and "turn".
 */
package kr.co.pelrora.flexrtc.network.model

data class AuthRes(var no: Int?, var turnUrl: String?) {
}
