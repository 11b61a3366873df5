/*
 * Pushes its values into the given collector from a suspending call.
 */
package flows

interface DataFlow {
    suspend fun collectWithContinuation(collector: DataCollector)
}
