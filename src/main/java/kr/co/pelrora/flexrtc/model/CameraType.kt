/*
 * Camera sources, including screen capture and no camera at all.
 */
package kr.co.pelrora.flexrtc.model

enum class CameraType {
    NONE, FRONT, REAR, SCREEN
}
