package channels

import engine.MessengerHost
import methodcalls.ChannelCallHandler
import methodcalls.MethodCodec
import viewcalls.CallResult

// A named method channel on the messenger: decodes each call for the handler and encodes its
// answer with the same codec.
class MethodChannelLink(val kind: Int, val messenger: MessengerHost, val name: String, val codec: MethodCodec) {
    fun setHandler(handler: ChannelCallHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else { message, reply ->
            val result = object : CallResult {
                override fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply(codec.encodeErrorEnvelope(code, message, details))

                override fun notImplemented() = reply(null)
            }
            try {
                handler.onMethodCall(codec.decodeMethodCall(message!!), result)
            } catch (e: RuntimeException) {
                // A failing handler answers with an error instead of breaking the messenger.
                result.error("error", e.message, null)
            }
        })
    }
}
