package engine

import methodcalls.MessageSender
import java.nio.ByteBuffer

// The engine's binary messenger: one handler per channel name, which answers through a reply.
class MessengerHost : MessageSender {
    private val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
        val handler = handlers[channel]
        // A message on a channel that nobody listens to is answered with null.
        if (handler == null) reply?.invoke(null) else handler(message) { reply?.invoke(it) }
    }
}
