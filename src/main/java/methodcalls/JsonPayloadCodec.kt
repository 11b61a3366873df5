package methodcalls

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

// A message as JSON text; maps and lists come back as Kotlin maps and lists.
class JsonPayloadCodec private constructor() {
    fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        // wrap() turns maps and lists into JSON objects and arrays; a string alone needs its quotes.
        val json = JSONObject.wrap(message)
        return ByteBuffer.wrap((if (json is String) JSONObject.quote(json) else json.toString()).toByteArray())
    }

    fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        return unwrap(JSONTokener(String(bytes)).nextValue())
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
        is JSONArray -> List(value.length()) { unwrap(value.get(it)) }
        else -> value
    }

    companion object {
        val INSTANCE = JsonPayloadCodec()
    }
}
