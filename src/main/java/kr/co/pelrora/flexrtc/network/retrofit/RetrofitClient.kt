/*
 * Builds a Retrofit client for the given base URL that parses JSON with lenient Gson, creating the
 * Retrofit instance and its service proxy lazily on first use.
 */
package kr.co.pelrora.flexrtc.network.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient(url: String) {
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    val instance: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    val service: RetrofitService by lazy {
        instance.create(RetrofitService::class.java)
    }
}
