/*
 * Runs a whole call between two clients and prints what happens: their states, the two messages
 * they exchange and the channel list. It then shows alice turning DISCONNECTED once bob hangs up.
 * Nothing is asserted beyond the waits finishing.
 */
package kr.co.pelrora.flexrtc

import java.util.concurrent.CopyOnWriteArrayList
import kr.co.pelrora.flexrtc.model.ConnectionState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: a call between alice and bob through the signalling server replacement,
 * with Robolectric as the host. Its name keeps it out of the tests: `mvn -q test -Dtest=CallExample`.
 */
@RunWith(RobolectricTestRunner::class)
class CallExample : FlexRTCTestBase() {

    @Test
    fun call() {
        val arrived = CopyOnWriteArrayList<String>()
        val (alice, bob) = call(
            builder("alice", "token-a").onMessageCallback { arrived.add("alice got: $it") },
            builder("bob", "token-b").onMessageCallback { arrived.add("bob got: $it") })
        println("alice: ${alice.connectionState}, bob: ${bob.connectionState}")

        alice.sendMessage("hello bob")
        bob.sendMessage("hello alice")
        // The list is copy-on-write because the callbacks may run off the test thread; the wait
        // ends once both messages are in.
        waitUntil { arrived.size == 2 }
        arrived.forEach { println(it) }
        println("channels: ${alice.getChannelList()}")

        bob.disconnect()
        // Bob's hang-up reaches alice through the server, so this waits, up to the base class's
        // ten seconds, for her state to change.
        waitUntil { alice.connectionState == ConnectionState.DISCONNECTED }
        println("alice after bob hung up: ${alice.connectionState}")
    }
}
