/*
 * A one-shot value slot: casValue swaps a value in under the future's own lock but wakes nobody,
 * so complete must follow to release threads blocked in get.
 */
package futures

import java.util.concurrent.ExecutionException

// A value slot that is set once; get() waits for it.
open class BaseFuture {
    @Volatile
    var value: Any? = null
        private set

    fun get(): Any? {
        synchronized(this) {
            // Null means unset, so get waits until a non-null value is stored.
            while (value == null) (this as Object).wait()
        }
        val result = value
        if (result is FailureValue) throw ExecutionException(result.cause)
        return result
    }

    companion object ATOMIC {
        fun casValue(future: BaseFuture, expect: Any?, update: Any?): Boolean = synchronized(future) {
            if (future.value !== expect) return false
            future.value = update
            true
        }

        fun complete(future: BaseFuture) {
            synchronized(future) { (future as Object).notifyAll() }
        }
    }
}
