/*
 * A binary MethodCodec: encode writes an optional status byte and then each value as a type tag
 * with its payload through a DataOutputStream, and read consumes the same tags in order from the
 * buffer's position. A call is the method string followed by the arguments; an envelope is status
 * 0 with one value or status 1 with three. Numbers are big-endian, which is what DataOutputStream
 * and a default ByteBuffer both use.
 */
package methodcalls

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

// A binary codec: each value is a type byte, then the value, with a size before strings, bytes,
// lists and maps.
class StandardCallCodec private constructor() : MethodCodec {
    fun encodeMessage(message: Any?): ByteBuffer = encode(null, message)

    fun decodeMessage(message: ByteBuffer?): Any? = if (message == null) null else read(message)

    /**
     * Reads two values in sequence from the buffer's position, so the method name must come first.
     */
    override fun decodeMethodCall(message: ByteBuffer) = ChannelCall(read(message) as String, read(message))

    override fun encodeSuccessEnvelope(result: Any?) = encode(0, result)

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?) = encode(1, code, message, details)

    override fun encodeMethodCall(call: ChannelCall) = encode(null, call.method, call.arguments)

    /**
     * The status byte alone decides the shape: 0 reads one value, and any other byte reads three.
     */
    override fun decodeEnvelope(envelope: ByteBuffer): List<Any?> =
        if (envelope.get().toInt() == 0) listOf(read(envelope)) else listOf(read(envelope), read(envelope), read(envelope))

    private fun encode(status: Int?, vararg values: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        // An envelope begins with a plain 0 (success) or 1 (error) byte, not a typed value.
        if (status != null) out.writeByte(status)
        values.forEach { write(out, it) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /**
     * Only Int, Long and Double get number tags, so a Float or Short throws; strings go as UTF-8,
     * so "hi" becomes tag 6, size 0,0,0,2, then two bytes.
     */
    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int -> { out.writeByte(3); out.writeInt(value) }
            is Long -> { out.writeByte(4); out.writeLong(value) }
            is Double -> { out.writeByte(5); out.writeDouble(value) }
            is String -> { out.writeByte(6); writeBytes(out, value.toByteArray()) }
            is ByteArray -> { out.writeByte(7); writeBytes(out, value) }
            is List<*> -> { out.writeByte(8); out.writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> {
                out.writeByte(9)
                out.writeInt(value.size)
                value.forEach { (key, item) -> write(out, key); write(out, item) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.getInt()
        4 -> buffer.getLong()
        5 -> buffer.getDouble()
        6 -> String(readBytes(buffer))
        7 -> readBytes(buffer)
        8 -> List(buffer.getInt()) { read(buffer) }
        // A LinkedHashMap keeps entries in written order, and the key is read before the value
        // because arguments are evaluated left to right.
        9 -> LinkedHashMap<Any?, Any?>().apply { repeat(buffer.getInt()) { put(read(buffer), read(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(buffer.getInt()).also { buffer.get(it) }

    companion object {
        val INSTANCE = StandardCallCodec()
    }
}
