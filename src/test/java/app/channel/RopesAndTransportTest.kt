/*
 * Checks ChannelHandler in transport roles. It balances protobuf ropes on a stack, hands out a
 * shared resource that closes one second after its last release, returns a pooled value unchanged,
 * sets a transport usage flag, and starts an HTTP stream request. input holds the indices 0 to 299
 * as bytes, so joined pieces can be compared with it directly.
 */
package app.channel

import com.google.protobuf.ByteString
import com.google.protobuf.RopeByteString
import grpcsupport.ManagedTransport
import grpcsupport.PooledValue
import grpcsupport.SharedResource
import java.util.ArrayDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttpstream.ClientStream
import okhttpstream.StreamMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import tracing.TaskTracer
import transport.Headers

class RopesAndTransportTest {
    private val input = ByteArray(300) { it.toByte() }

    private fun leaf(from: Int, length: Int) = ByteString.copyFrom(input, from, length)

    @Test
    fun appendRopeKeepsBalancedSubtreesInOrder() {
        val handler = ChannelHandler(16)
        // A chain of 40 one-byte leaves is far deeper than its length allows.
        var chain = leaf(0, 1)
        for (i in 1 until 40) chain = RopeByteString(chain, leaf(i, 1))
        assertFalse(chain.isBalanced())
        handler.appendRope(chain)
        // The chain holds 40 bytes, and these leaves add 3+100+1+1+50+2+13+90 = 260, reaching all
        // 300.
        var from = 40
        for (length in listOf(3, 100, 1, 1, 50, 2, 13, 90)) {
            handler.appendRope(leaf(from, length))
            from += length
        }
        // Iteration starts at the newest piece, so the stack is reversed before joining to rebuild
        // input in order.
        val stack = handler.target as ArrayDeque<ByteString>
        // Every piece left on the stack must be balanced, including the pieces taken from the deep
        // chain.
        assertTrue(stack.all { it.isBalanced() })
        assertArrayEquals(input, stack.reversed().fold(ByteArray(0)) { joined, piece -> joined + piece.toByteArray() })
    }

    @Test
    fun sharedInstanceClosesASecondAfterItsLastRelease() {
        val closed = LinkedBlockingQueue<Pair<Any?, String>>()
        val resource = object : SharedResource {
            var created = 0

            override fun create() = Any().also { created++ }

            override fun close(instance: Any?) {
                closed.add(instance to Thread.currentThread().name)
            }
        }
        val handler = ChannelHandler(1, resource)
        // Acquiring twice returns the same instance; the two releases below are the last ones and
        // schedule the close.
        val instance = handler.acquire()
        assertSame(instance, handler.acquire())
        handler.release(instance)
        handler.release(instance)
        // Taken again within the second: the close is cancelled.
        assertSame(instance, handler.acquire())
        // Waiting 1.5 seconds, longer than the one-second delay, shows that the cancelled close
        // never ran.
        assertNull(closed.poll(1500, TimeUnit.MILLISECONDS))
        handler.release(instance)
        // The real close must arrive within five seconds, on a thread named with the
        // grpc-shared-destroyer- prefix.
        val (closedInstance, thread) = closed.poll(5, TimeUnit.SECONDS)!!
        assertSame(instance, closedInstance)
        assertTrue(thread.startsWith("grpc-shared-destroyer-"))
        assertEquals(1, resource.created)
        // The cache forgot it, so the next take creates a new one.
        Thread.sleep(100)
        val next = handler.acquire()
        assertEquals(2, resource.created)
        handler.release(next)
    }

    @Test
    fun pooledValueIsHandedBackAndNeverReleased() {
        val value = object : PooledValue {}
        // The same value is returned on acquire, and releasing it is expected to have no effect.
        val handler = ChannelHandler(value)
        assertSame(value, handler.acquire())
        handler.release(value)
    }

    @Test
    fun setInUseMarksUseAndLeavesIdle() {
        val transport = ManagedTransport("owner")
        val handler = ChannelHandler(1, transport)
        // Marking in use sets the tracker and clears idle. Marking it unused clears the tracker
        // but does not restore idle.
        handler.setInUse(true)
        assertTrue(transport.usageTracker.isInUse())
        assertFalse(transport.idle)
        handler.setInUse(false)
        assertFalse(transport.usageTracker.isInUse())
        assertFalse(transport.idle)
    }

    @Test
    fun sendRequestStartsGetOrPost() {
        val headers = Headers(listOf("te" to "trailers"))
        // TaskTracer.started is a shared counter, so only its increase of 2, one per sendRequest,
        // is checked.
        val before = TaskTracer.started.get()
        val get = ClientStream(StreamMethod("pkg.Service/Call"))
        // With a body, a GET is expected whose path carries a query after the method name; without
        // one, a POST with the bare path.
        ChannelHandler(1, get).sendRequest(headers, byteArrayOf(1, 2, 3))
        assertTrue(get.useGet)
        assertEquals(Triple("GET", "/pkg.Service/Call?AQID", headers), get.state.request)
        val post = ClientStream(StreamMethod("pkg.Service/Call"))
        ChannelHandler(1, post).sendRequest(headers, null)
        assertEquals(Triple("POST", "/pkg.Service/Call", headers), post.state.request)
        assertEquals(before + 2, TaskTracer.started.get())
    }

    @Test
    fun refusals() {
        // An unknown ByteString subtype, which appendRope is expected to refuse with a message
        // naming its class.
        val odd = object : ByteString() {
            override fun size() = 0
            override fun toByteArray() = ByteArray(0)
            override fun isBalanced() = false
        }
        val rope = assertThrows(IllegalArgumentException::class.java) { ChannelHandler(16).appendRope(odd) }
        assertTrue(rope.message!!.startsWith("Has a new type of ByteString been created? Found class"))
        val resource = object : SharedResource {
            override fun create() = Any()

            override fun close(instance: Any?) {}
        }
        val handler = ChannelHandler(1, resource)
        // Not cached yet, then cached but not this instance.
        assertThrows(IllegalArgumentException::class.java) { handler.release(Any()) }
        val instance = handler.acquire()
        assertEquals("Releasing the wrong instance", assertThrows(IllegalArgumentException::class.java) { handler.release(Any()) }.message)
        handler.release(instance)
        // A null pooled value is refused at construction with NullPointerException.
        assertThrows(NullPointerException::class.java) { ChannelHandler(null as PooledValue?) }
        val stream = ClientStream(StreamMethod("pkg.Service/Call"))
        ChannelHandler(1, stream).sendRequest(Headers(emptyList()), null)
        // A stream takes one request; a second sendRequest on it is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ChannelHandler(1, stream).sendRequest(Headers(emptyList()), null) }
    }
}
