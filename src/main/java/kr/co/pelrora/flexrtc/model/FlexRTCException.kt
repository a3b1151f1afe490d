/*
 * Exception pairing a FlexRTCError category with a non-null message.
 */
package kr.co.pelrora.flexrtc.model

class FlexRTCException(
    val error: FlexRTCError,
    override val message: String
) : Exception(message) {
}
