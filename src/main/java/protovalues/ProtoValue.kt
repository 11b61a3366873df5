/*
 * A builder holds only the last case that was set, so each setter replaces the one before, and
 * build returns that same value on every call.
 */
package protovalues

import com.google.protobuf.ByteString

// A document value: one case (null, boolean, integer, double, string, bytes, reference, map or
// array) and its content.
data class ProtoValue(val case: String, val value: Any?) {
    /**
     * True for any map case, including an empty map.
     */
    fun hasMapValue() = case == "map"

    class Builder {
        /**
         * Without any setter, build yields the null case.
         */
        private var built = ProtoValue("null", null)

        private fun set(case: String, value: Any?) = apply { built = ProtoValue(case, value) }

        fun setNullValue() = set("null", null)

        fun setBooleanValue(value: Boolean) = set("boolean", value)

        fun setIntegerValue(value: Long) = set("integer", value)

        fun setDoubleValue(value: Double) = set("double", value)

        fun setStringValue(value: String) = set("string", value)

        fun setBytesValue(value: ByteString) = set("bytes", value)

        fun setReferenceValue(value: String) = set("reference", value)

        fun setMapValue(value: ProtoMap) = set("map", value)

        /**
         * Builds the map builder immediately, so later changes to that builder are not seen.
         */
        fun setMapValueBuilder(builder: ProtoMap.Builder) = set("map", builder.build())

        fun setArrayValue(builder: ProtoArray.Builder) = set("array", builder.build())

        fun build() = built
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
