/*
 * Immutable channel record with caller, optional callee and creation time.
 */
package kr.co.pelrora.flexrtc.model

import java.util.Date

data class ChannelInfo(
    val channelId: String,
    val caller: String,
    val callee: String?,
    val createdAt: Date
)
