package measurement

interface ResponseCallback {
    fun logEvent(url: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?)
}
