/*
 * A stream for one method that is sent by POST unless useGet is set.
 */
package okhttpstream

class ClientStream(val method: StreamMethod) {
    var useGet = false
    val state = TransportState(this)
}
