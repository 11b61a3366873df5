package flowimpl

import flows.DataCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

// Lets values through only from the collecting coroutine and only while the collection lasts.
class CheckedCollector(val collector: DataCollector, val context: CoroutineContext) : DataCollector {
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collection has ended" }
        check(coroutineContext == context) { "Emission from another coroutine context than the collector's" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
