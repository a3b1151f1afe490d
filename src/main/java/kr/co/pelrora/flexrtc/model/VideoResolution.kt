/*
 * Names the one capture size offered, 1920 by 1080 pixels.
 */
package kr.co.pelrora.flexrtc.model

/**
 * Capture sizes in pixels, width by height.
 */
enum class VideoResolution(val width: Int, val height: Int) {
    FHD(1920, 1080)
}
