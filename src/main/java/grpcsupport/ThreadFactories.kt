package grpcsupport

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object ThreadFactories {
    // Daemon threads, so that a pending task doesn't keep the program alive.
    fun named(format: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { task -> Thread(task, String.format(format, count.getAndIncrement())).apply { isDaemon = true } }
    }
}
