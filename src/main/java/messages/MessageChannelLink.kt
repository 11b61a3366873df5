package messages

import methodcalls.JsonPayloadCodec
import methodcalls.MessageSender

// The key-event channel: sends encoded messages on its name and decodes the replies.
class MessageChannelLink(
    val sender: MessageSender,
    val name: String,
    val codec: JsonPayloadCodec,
    val taskQueue: Any?,
    val kind: Int
) {
    fun send(message: Any?, reply: ((Any?) -> Unit)?) {
        sender.send(name, codec.encodeMessage(message)) { reply?.invoke(codec.decodeMessage(it)) }
    }
}
