/*
 * Receives values one at a time through a suspending emit.
 */
package flows

interface DataCollector {
    suspend fun emit(value: Any?)
}
