/*
 * Implements MethodCodec on top of JsonPayloadCodec: calls travel as a JSON object with method and
 * args keys, and answers travel as a JSON array, with one element for a success and three for an
 * error.
 */
package methodcalls

import java.nio.ByteBuffer

// Method calls as JSON {"method": m, "args": a}; envelopes as [result] or [code, message, details].
class JsonCallCodec private constructor() : MethodCodec {
    private val json = JsonPayloadCodec.INSTANCE

    override fun decodeMethodCall(message: ByteBuffer): ChannelCall {
        // A top level other than a JSON object throws ClassCastException here.
        val call = json.decodeMessage(message) as Map<*, *>
        return ChannelCall(call["method"] as String, call["args"])
    }

    override fun encodeSuccessEnvelope(result: Any?) = json.encodeMessage(listOf(result))!!

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?) =
        json.encodeMessage(listOf(code, message, details))!!

    override fun encodeMethodCall(call: ChannelCall) = json.encodeMessage(mapOf("method" to call.method, "args" to call.arguments))!!

    override fun decodeEnvelope(envelope: ByteBuffer) = json.decodeMessage(envelope) as List<Any?>

    companion object {
        val INSTANCE = JsonCallCodec()
    }
}
