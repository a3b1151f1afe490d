/*
 * Failure categories carried by FlexRTCException to classify errors.
 */
package kr.co.pelrora.flexrtc.model

enum class FlexRTCError {
    CAMERA, NETWORK, AUTH, PARAMETER, THREAD, SCREEN_CAPTURE
}
