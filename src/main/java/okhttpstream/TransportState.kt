package okhttpstream

import transport.Headers

class TransportState(val stream: ClientStream) {
    val lock = Any()

    // What went on the wire: the HTTP method, the path and the headers.
    var request: Triple<String, String, Headers>? = null
        private set

    companion object {
        fun startStream(state: TransportState, headers: Headers, path: String) {
            check(state.request == null) { "Stream already started" }
            state.request = Triple(if (state.stream.useGet) "GET" else "POST", path, headers)
        }
    }
}
