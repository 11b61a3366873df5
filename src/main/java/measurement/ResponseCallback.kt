/*
 * Receives one outcome: url, status, error, body and headers, all nullable except status.
 */
package measurement

interface ResponseCallback {
    fun onResponse(url: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?)
}
