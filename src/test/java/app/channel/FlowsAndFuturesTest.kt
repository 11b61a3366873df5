/*
 * Checks ChannelHandler as a checked flow, a forwarding preference store, a fold over element
 * keys, and a failing future. Each emitted value is appended to received by the shared collector.
 * The checked collection is expected to reject emits from another dispatcher and emits made after
 * its block has failed, forwarding neither.
 */
package app.channel

import elements.Accumulator
import elements.ElementKey
import flows.DataCollector
import flows.DataFlow
import folding.ElementLookup
import items.ContextItem
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import storage.PreferenceStore
import tasksupport.ResultFuture

class FlowsAndFuturesTest {
    private val received = ArrayList<Any?>()
    private val collector = object : DataCollector {
        override suspend fun emit(value: Any?) {
            received.add(value)
        }
    }

    @Test
    fun collectionForwardsValuesInOrder() {
        // The block's receiver is the wrapping collector, and values reach the outer collector in
        // emit order.
        runBlocking { ChannelHandler { emit(1); emit("two") }.collectWithContinuation(collector) }
        assertEquals(listOf(1, "two"), received)
    }

    @Test
    fun checkedCollectorRefusesOtherContextsAndLateEmits() {
        assertThrows(IllegalStateException::class.java) {
            // Emitting from Dispatchers.Default breaks the context check and throws
            // IllegalStateException.
            runBlocking { ChannelHandler { withContext(Dispatchers.Default) { emit(1) } }.collectWithContinuation(collector) }
        }
        var escaped: DataCollector? = null
        assertThrows(IOException::class.java) {
            // The block leaks its collector and then fails; the leaked collector must refuse any
            // later emit.
            runBlocking { ChannelHandler { escaped = this; throw IOException() }.collectWithContinuation(collector) }
        }
        assertThrows(IllegalStateException::class.java) { runBlocking { escaped!!.emit(2) } }
        assertEquals(emptyList<Any?>(), received)
    }

    @Test
    fun preferenceStoreIsForwarded() {
        val flow: DataFlow = ChannelHandler {}
        val store = object : PreferenceStore {
            var value: Any? = 1

            // Applies the transform to the stored value and stores the result, so 1 becomes 2.
            override suspend fun delegate(transform: suspend (Any?) -> Any?) = transform(value).also { value = it }

            override fun getData() = flow
        }
        val handler = ChannelHandler(1, store)
        // Both calls are expected to pass straight to the store: 1 + 1 = 2 is stored, and the same
        // flow object comes back.
        assertEquals(2, runBlocking { handler.delegate { (it as Int) + 1 } })
        assertEquals(2, store.value)
        assertSame(flow, handler.getData())
    }

    @Test
    fun foldCountsMissingKeysOrAccumulates() {
        val found = object : ElementKey {
            override fun combine(key: ElementKey) = this
        }
        val missing = object : ElementKey {
            override fun combine(key: ElementKey) = found
        }
        val lookup = object : ElementLookup {
            override fun find(key: ElementKey) = if (key === found) "element" else null
        }
        // The lookup finds only found. Starting from 2, folding missing is expected to give 3,
        // while found leaves 2 unchanged.
        assertEquals(3, ChannelHandler(5, lookup).fold(missing, null, 2))
        assertEquals(2, ChannelHandler(5, lookup).fold(found, null, 2))
        val item = object : ContextItem {}
        val accumulator = object : Accumulator {
            override fun accept(key: ElementKey, item: ContextItem) = key to item
        }
        // The expected key is found, which is what missing.combine returns, paired with the given
        // item.
        assertEquals(found to item, ChannelHandler(1, missing).fold(missing, item, accumulator))
    }

    @Test
    fun setExceptionCompletesTheFutureOnce() {
        val future = ResultFuture()
        var seen: Throwable? = null
        val waiter = thread { seen = assertThrows(ExecutionException::class.java) { future.get() }.cause }
        // Waits until the thread blocks in get, so the failure reaches a caller that is already
        // waiting.
        while (waiter.state != Thread.State.WAITING) Thread.sleep(5)
        val failure = IOException("first")
        ChannelHandler(1, future).setException(failure)
        // A second failure must not replace the first; both the woken waiter and a later get see
        // the first failure.
        ChannelHandler(1, future).setException(IOException("second"))
        waiter.join(5000)
        assertSame(failure, seen)
        assertSame(failure, assertThrows(ExecutionException::class.java) { future.get() }.cause)
    }
}
