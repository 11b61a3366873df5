/*
 * Receives one result value, possibly null, through onMessage.
 */
package tasks

interface SuccessListener {
    fun onMessage(result: Any?)
}
