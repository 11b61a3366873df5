/*
 * Handles an upload outcome: status, optional error, body and headers.
 */
package measurement

interface UploadManager {
    fun handleResponse(url: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?)
}
