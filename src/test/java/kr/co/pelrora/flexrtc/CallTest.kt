/*
 * Drives FlexRTC clients against the in-process signalling server. It covers connecting and
 * reconnecting the socket, a two-party call with messages and the channel list, and which ICE
 * candidate types each connection type gathers. It also covers ICE that arrives before the offer,
 * and a hang-up. Private state is read by reflection through the base class's field helper.
 */
package kr.co.pelrora.flexrtc

import java.util.Timer
import kr.co.pelrora.flexrtc.model.ConnectionState
import kr.co.pelrora.flexrtc.model.ConnectionType
import kr.co.pelrora.flexrtc.model.FlexRTCError
import kr.co.pelrora.flexrtc.model.FlexRTCException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.IceCandidate

@RunWith(RobolectricTestRunner::class)
class CallTest : FlexRTCTestBase() {

    @Test
    fun connectWaitsThenInitializesOnTheAuthReply() {
        val states = ArrayList<ConnectionState>()
        val rtc = connect(build(builder("alice", "token-a").onStatusChangeCallback { states.add(it) }))

        // The callback must see exactly WAIT then INITIALIZED, with no other state and no repeat.
        assertEquals(listOf(ConnectionState.WAIT, ConnectionState.INITIALIZED), states)
        assertNotNull(rtc.peerConnection)
        assertTrue(rtc.mic)
        // Reaching INITIALIZED must also have set the private keep-alive timer.
        assertNotNull(rtc.field<Timer?>("keepAliveTimer"))
    }

    @Test
    fun connectKeepsAnOpenSocketAndReopensAClosedOne() {
        val rtc = connect(build(builder("alice", "token-a")))
        val socket = rtc.webSocket!!
        // A second connect while the socket is open must keep the very same WebSocket object.
        rtc.connect("room")
        assertSame(socket, rtc.webSocket)

        // Once the socket is closed, connect must open a new one and reach INITIALIZED again.
        socket.closeBlocking()
        connect(rtc)
        assertTrue(rtc.webSocket!!.isOpen)
    }

    @Test
    fun twoClientsConnectExchangeMessagesAndListTheChannel() {
        var successes = 0
        val aliceGot = ArrayList<String>()
        val bobGot = ArrayList<String>()
        val (alice, bob) = call(
            builder("alice", "token-a").onSuccessCallback { successes++ }.onMessageCallback { aliceGot.add(it) },
            builder("bob", "token-b").onSuccessCallback { successes++ }.onMessageCallback { bobGot.add(it) })

        alice.sendMessage("hello bob")
        bob.sendMessage("hello alice")
        waitUntil { aliceGot.isNotEmpty() && bobGot.isNotEmpty() }
        assertEquals(listOf("hello bob"), bobGot)
        assertEquals(listOf("hello alice"), aliceGot)
        // Both clients count into one shared counter, which must end at exactly 2.
        assertEquals(2, successes)

        // single() fails unless the list holds exactly one channel: room, with alice as caller and
        // bob as callee.
        val channel = alice.getChannelList().single()
        assertEquals("room" to "alice", channel.channelId to channel.caller)
        assertEquals("bob", channel.callee)
    }

    @Test
    fun aDirectCallGathersHostCandidatesAndARelayedCallOnlyRelayed() {
        val (alice, bob) = call(builder("alice", "token-a").connectionType(ConnectionType.P2P), builder("bob", "token-b"))
        val sent = { rtc: FlexRTC -> rtc.field<List<IceCandidate>>("localIceCandidate").map { it.sdp.substringAfter(" typ ") } }
        waitUntil { sent(alice).isNotEmpty() && sent(bob).isNotEmpty() }

        // alice asked for P2P and sends only host candidates; bob kept the default type and sends
        // only relay ones.
        assertEquals(listOf("host"), sent(alice))
        assertEquals(listOf("relay"), sent(bob))
    }

    @Test
    fun iceBeforeTheRemoteDescriptionIsHeldAndAppliedWithIt() {
        val rtc = connect(build(builder("alice", "token-a")))
        val ice = IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host").toJson().toString()

        // With no remote description set yet, the candidate is held in remoteIceCandidate instead
        // of being applied.
        rtc.handleWebSocketMessage(message("ICE", ice))
        val held = rtc.field<List<IceCandidate>>("remoteIceCandidate")
        assertEquals(1, held.size)
        // The offer carries a minimal SDP; once it is set, the held candidate must be applied and
        // the held list emptied.
        rtc.handleWebSocketMessage(message("OFFER", """{"type":"OFFER","description":"v=0\n"}"""))
        waitUntil { rtc.peerConnection!!.remoteDescription != null && held.isEmpty() }
        // A candidate arriving after the offer goes straight to the peer connection, so the peer
        // ends with two and nothing is held.
        rtc.handleWebSocketMessage(message("ICE", ice))

        assertEquals(0, held.size)
        assertEquals(2, rtc.peerConnection!!.field<List<IceCandidate>>("remoteCandidates").size)
    }

    @Test
    fun hangUpSendsDisconnectOnceAndThePeerDetachesTheStream() {
        val aliceStates = ArrayList<ConnectionState>()
        val (alice, bob) = call(builder("alice", "token-a").onStatusChangeCallback { aliceStates.add(it) }, builder("bob", "token-b"))
        assertTrue(alice.speaker)

        // The second release must not send another disconnect: alice still has to see DISCONNECTED
        // only once.
        bob.release()
        bob.release()
        waitUntil { bob.webSocket == null && alice.connectionState == ConnectionState.DISCONNECTED }
        // The pause gives any duplicate DISCONNECT time to arrive before the count is checked.
        Thread.sleep(300)

        assertEquals(1, aliceStates.count { it == ConnectionState.DISCONNECTED })
        // On the disconnect alice's speaker turns off; the released bob has no peer connection,
        // and sendMessage fails with NETWORK.
        assertFalse(alice.speaker)
        assertNull(bob.peerConnection)
        assertEquals(FlexRTCError.NETWORK, assertThrows(FlexRTCException::class.java) { bob.sendMessage("hi") }.error)
    }
}
