/*
 * Counts startTask calls in an AtomicInteger, so concurrent calls are not lost.
 */
package tracing

import java.util.concurrent.atomic.AtomicInteger

object TaskTracer {
    val started = AtomicInteger()

    fun startTask() {
        started.incrementAndGet()
    }
}
