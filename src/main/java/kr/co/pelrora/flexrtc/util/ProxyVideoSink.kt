/*
 * Forwards WebRTC video frames to a replaceable target sink and counts the frames forwarded in the
 * last second. Both onFrame and setTarget are synchronized, so the target can change while frames
 * arrive.
 */
package kr.co.pelrora.flexrtc.util

import android.util.Log
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class ProxyVideoSink : VideoSink {

    companion object {
        const val TAG = "ProxyVideoSink"
    }

    private var target: VideoSink? = null

    private var lastFpsTime = -1L
    private var frameLog = mutableListOf<Long>()

    var fps: Int = 0
        private set

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (target == null) {
            Log.d(TAG, "Dropping frame in proxy because target is null.")
            return
        }

        target!!.onFrame(frame)

        setFps()
    }

    private fun setFps() {
        // 1초
        val second = 1_000_000_000

        val now = System.nanoTime()
        frameLog.add(System.nanoTime())

        // 1초 전 시점
        val threshold = now - second

        // The entry just added is never below the threshold, so the loop ends before the list
        // empties. For example, 30 frames in the last second give fps = 30.
        while (frameLog[0] < threshold) {
            frameLog.removeAt(0)
        }

        fps = frameLog.size
    }

    @Synchronized
    fun setTarget(target: VideoSink?) {
        this.target = target
    }
}
