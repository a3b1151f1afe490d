/*
 * Replacement for the vendor's signalling server (REST + WebSocket), which can't be had here,
 * written from what FlexRTC sends and reads. It listens on 127.0.0.1 and knows the users it is
 * started with.
 */
package signalserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * [usersByToken] maps each user's token to its id. Port 0 takes a free port; [restUrl] and
 * [wsUrl] tell which.
 */
class SignalServer(
    restPort: Int,
    wsPort: Int,
    private val usersByToken: Map<String, String>,
    private val turnUrl: String,
) {
    private class Channel(val channelId: String, val caller: String) {
        val createdAt: Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        var callee: String? = null
        val members = ArrayList<Member>()
    }

    private class Member(val socket: WebSocket, val id: String, val channel: Channel) {
        var saidDisconnect = false
    }

    private val gson = Gson()
    private val channels = LinkedHashMap<String, Channel>()
    private val relayed = setOf("OFFER", "ANSWER", "ICE", "MESSAGE", "CHANGE_SCREEN", "DISCONNECT")
    private val wsStarted = CountDownLatch(1)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", restPort), 0).apply {
        createContext("/api/auth") { exchange ->
            reply(exchange, if (exchange.requestMethod == "POST" && isKnown(exchange)) 200 else 401, "")
        }
        createContext("/api/channel") { exchange ->
            if (isKnown(exchange)) reply(exchange, 200, channelList()) else reply(exchange, 401, "")
        }
    }

    private val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", wsPort)) {
        override fun onStart() = wsStarted.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onMessage(conn: WebSocket, message: String) = handle(conn, message)
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = leave(conn)
        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
    }

    val restUrl get() = "http://127.0.0.1:${http.address.port}"
    val wsUrl get() = "ws://127.0.0.1:${ws.port}/ws"

    fun start() {
        http.start()
        ws.isReuseAddr = true
        ws.start()
        wsStarted.await()
    }

    fun stop() {
        ws.stop(1000)
        http.stop(0)
    }

    private fun isKnown(exchange: HttpExchange) = exchange.requestHeaders.getFirst("token") in usersByToken

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun channelList(): String = gson.toJson(channels.values.map {
        mapOf("channelId" to it.channelId, "caller" to it.caller, "callee" to it.callee, "createdAt" to it.createdAt.toString())
    })

    @Synchronized
    private fun handle(conn: WebSocket, message: String) {
        val json = JsonParser.parseString(message).asJsonObject
        val action = json.get("action").asString
        val member = conn.getAttachment<Member?>()
        when {
            action == "AUTH" && member == null -> join(conn, json.getAsJsonObject("data"))
            action in relayed && member != null -> {
                if (action == "DISCONNECT") member.saidDisconnect = true
                member.channel.members.filter { it !== member && it.socket.isOpen }.forEach { it.socket.send(message) }
            }
        }
    }

    private fun join(conn: WebSocket, data: JsonObject) {
        val id = usersByToken[data.get("token")?.asString] ?: return conn.close()
        val channelId = data.get("channelId").asString
        val channel = channels.getOrPut(channelId) { Channel(channelId, id) }
        channel.members.add(Member(conn, id, channel).also { conn.setAttachment(it) })
        send(conn, "AUTH", gson.toJson(mapOf("no" to channel.members.size, "turn" to turnUrl)))
        if (channel.members.size == 2) {
            channel.callee = id
            send(conn, "START_OFFER", "")
        }
    }

    @Synchronized
    private fun leave(conn: WebSocket) {
        val member = conn.getAttachment<Member?>() ?: return
        val channel = member.channel
        channel.members.remove(member)
        if (!member.saidDisconnect) {
            channel.members.forEach { send(it.socket, "DISCONNECT", member.id) }
        }
        if (channel.members.isEmpty()) {
            channels.remove(channel.channelId)
        }
    }

    private fun send(socket: WebSocket, action: String, data: String) {
        if (socket.isOpen) socket.send(gson.toJson(mapOf("action" to action, "data" to data)))
    }
}

/**
 * Runs the server alone: restPort wsPort turnUrl id:token [id:token ...]
 */
fun main(args: Array<String>) {
    val users = args.drop(3).associate { it.substringAfter(':') to it.substringBefore(':') }
    val server = SignalServer(args[0].toInt(), args[1].toInt(), users, args[2])
    server.start()
    println("REST ${server.restUrl}, WebSocket ${server.wsUrl}, users ${users.values}")
}
