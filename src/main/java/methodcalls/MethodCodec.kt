package methodcalls

import java.nio.ByteBuffer

// Turns method calls and their answers into messages. The app decodes calls and encodes
// envelopes; the engine's side does the reverse.
interface MethodCodec {
    fun decodeMethodCall(message: ByteBuffer): ChannelCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer

    fun encodeMethodCall(call: ChannelCall): ByteBuffer

    // [result] for a success, [code, message, details] for an error.
    fun decodeEnvelope(envelope: ByteBuffer): List<Any?>
}
