/*
 * Builds a new MediaConstraints on each call. The constraints ask the session description to offer
 * to receive both audio and video.
 */
package kr.co.pelrora.flexrtc

import org.webrtc.MediaConstraints

internal object SdpMediaConstraintsFactory : () -> MediaConstraints {

    override fun invoke(): MediaConstraints {

        val sdpMediaConstraints = MediaConstraints()

        // OfferToReceiveAudio and OfferToReceiveVideo are WebRTC's legacy mandatory constraint
        // keys for the media an offer should receive.
        sdpMediaConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio",
                "true"
            )
        )
        sdpMediaConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                "true"
            )
        )

        return sdpMediaConstraints
    }

}
