package kr.co.pelrora.flexrtc

import org.webrtc.SurfaceViewRenderer

/**
 * Frees the local renderer: release first, then clearImage.
 */
internal class LocalViewReleaseAction(

    private val renderer: SurfaceViewRenderer

) : () -> Unit {

    override fun invoke() {

        renderer.release()
        renderer.clearImage()

    }

}
