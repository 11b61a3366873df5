/*
 * Starts idle until exitIdle; its UsageTracker records which objects use it.
 */
package grpcsupport

class ManagedTransport(val owner: Any?) {
    val usageTracker = UsageTracker()

    @Volatile
    var idle = true
        private set

    fun exitIdle() {
        idle = false
    }
}
