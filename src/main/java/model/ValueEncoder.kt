/*
 * Turns single values into ProtoValue cases: integral types become integer longs, floating types
 * become doubles, and document links become full reference names. Special values go inside one-key
 * maps whose key marks their kind.
 */
package model

import com.google.protobuf.ByteString
import documents.BinaryData
import documents.DocumentLink
import protovalues.ProtoMap
import protovalues.ProtoValue

object ValueEncoder {
    val NULL_VALUE: ProtoValue = ProtoValue.newBuilder().setNullValue().build()
    val VECTOR_TYPE: ProtoValue = ProtoValue.newBuilder().setStringValue("__vector__").build()

    fun encodePrimitive(value: Any): ProtoValue {
        val builder = ProtoValue.newBuilder()
        when (value) {
            is Boolean -> builder.setBooleanValue(value)
            is Byte, is Short, is Int, is Long -> builder.setIntegerValue((value as Number).toLong())
            is Float, is Double -> builder.setDoubleValue((value as Number).toDouble())
            is String -> builder.setStringValue(value)
            is ByteString -> builder.setBytesValue(value)
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
        return builder.build()
    }

    fun encodeReference(link: DocumentLink): ProtoValue {
        val database = link.firestore.databaseId
        // A link to users/u1 in project p and database d gives
        // projects/p/databases/d/documents/users/u1.
        val name = "projects/${database.projectId}/databases/${database.database}/documents/${link.path}"
        return ProtoValue.newBuilder().setReferenceValue(name).build()
    }

    /**
     * The subtype is dropped, so only the raw bytes are encoded.
     */
    fun encodeBinaryData(binary: BinaryData): ProtoValue = ProtoValue.newBuilder().setBytesValue(binary.data).build()

    fun encodeWrappedValue(value: Int) = oneKeyMap("__int__", encodePrimitive(value))

    fun encodeHeldValue(value: String) = oneKeyMap("__decimal128__", encodePrimitive(value))

    private fun oneKeyMap(key: String, value: ProtoValue) =
        ProtoValue.newBuilder().setMapValueBuilder(ProtoMap.newBuilder().putField(value, key)).build()
}
