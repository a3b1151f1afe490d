/*
 * Generic response with an optional numeric code and string payload.
 */
package kr.co.pelrora.flexrtc.network.model

data class CommonRes(val code: Int?, val data: String?)
