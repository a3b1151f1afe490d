/*
 * Converts WebRTC candidates and descriptions, Retrofit responses and auth replies to and from
 * JSON, and adds helpers to swallow exceptions and post work to the main thread. ICE candidates go
 * out as org.json objects, while SDP and parsing use Gson's JsonObject.
 */
package kr.co.pelrora.flexrtc

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import kr.co.pelrora.flexrtc.network.model.AuthRes
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import retrofit2.Response

/**
 * A success is Gson-serialized from the parsed body; a failure returns the raw error body as UTF-8
 * text.
 */
fun <T> Response<T>.getBodyStr() : String =
    (if (isSuccessful) Gson().toJson(body()) else errorBody()?.bytes()?.toString(Charsets.UTF_8))
        ?:"error null body"

fun IceCandidate.toJson(): JSONObject = JSONObject().apply {
    put("serverUrl", serverUrl)
    put("sdp", sdp)
    put("sdpMid", sdpMid)
    put("sdpMLineIndex", sdpMLineIndex)
    put("adapterType", adapterType.bitMask)
}

fun SessionDescription.toJson(): JsonObject = JsonObject().apply {
    addProperty("type", type.name)
    addProperty("description", description)
}

/**
 * Only "sdp" is checked, so "sdpMid" and "sdpMLineIndex" must also be present or the getter
 * throws.
 */
fun JsonObject.toIce(): IceCandidate? =
    if (has("sdp"))
        IceCandidate(get("sdpMid").asString, get("sdpMLineIndex").asInt, get("sdp").asString)
    else null

fun JsonObject.toSdp(): SessionDescription?
{
    return if(has("description")) {
        SessionDescription(
            SessionDescription.Type.fromCanonicalForm(get("type").asString),
            get("description").asString
        )
    } else null
}

fun JsonObject.toAuthRes(): AuthRes? =
    if (has("turn")) AuthRes(no = get("no")?.asInt, turnUrl = get("turn")?.asString) else null


/**
 * Catches Exception only, so Errors still propagate; inline lets the lambda return from the
 * caller.
 */
inline fun justTry(showLog: Boolean = false, call: () -> Unit) {
    try
    {
        call()
    }
    catch (e: Exception) {
        if(showLog)
        {
            e.printStackTrace()
        }
    }
}

fun runOnUiThread(function:()->Unit)
{
    // Always posts, so even on the main thread the function runs later, not immediately.
    Handler(Looper.getMainLooper()).post {
        function()
    }
}
