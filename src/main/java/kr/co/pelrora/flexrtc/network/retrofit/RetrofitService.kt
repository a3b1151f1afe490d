/*
 * Declares the HTTP calls, each sending the token in a "token" header and returning a Call that
 * the caller must execute or enqueue.
 */
package kr.co.pelrora.flexrtc.network.retrofit

import kr.co.pelrora.flexrtc.model.ChannelInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface RetrofitService {
    @POST("/api/auth")
    fun auth(@Header("token") token: String): Call<Void>

    @GET("/api/channel")
    fun channelList(@Header("token") token: String): Call<List<ChannelInfo>>
}
