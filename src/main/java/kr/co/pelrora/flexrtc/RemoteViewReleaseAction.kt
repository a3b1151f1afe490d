package kr.co.pelrora.flexrtc

import org.webrtc.SurfaceViewRenderer

/**
 * Frees the remote renderer with the same clear-then-release order.
 */
internal class RemoteViewReleaseAction(

    private val renderer: SurfaceViewRenderer

) : () -> Unit {

    override fun invoke() {

        renderer.clearImage()
        renderer.release()

    }

}
