package kr.co.pelrora.flexrtc

import org.webrtc.SurfaceViewRenderer

/**
 * Frees the local renderer: clearImage first, while its render thread still runs, then release.
 */
internal class LocalViewReleaseAction(

    private val renderer: SurfaceViewRenderer

) : () -> Unit {

    override fun invoke() {

        renderer.clearImage()
        renderer.release()

    }

}
