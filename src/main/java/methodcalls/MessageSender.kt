/*
 * Sends bytes on a named channel, with an optional callback for the reply.
 */
package methodcalls

import java.nio.ByteBuffer

interface MessageSender {
    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
}
