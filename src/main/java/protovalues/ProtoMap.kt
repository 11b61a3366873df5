/*
 * Maps field names to values in insertion order; build copies the fields.
 */
package protovalues

data class ProtoMap(val fields: Map<String, ProtoValue>) {
    class Builder {
        private val fields = LinkedHashMap<String, ProtoValue>()

        /**
         * A null value fails at once, and a repeated key keeps its first position.
         */
        fun putField(value: ProtoValue?, key: String) = apply { fields[key] = value!! }

        fun build() = ProtoMap(LinkedHashMap(fields))
    }

    companion object {
        fun getDefaultInstance() = ProtoMap(emptyMap())

        fun newBuilder() = Builder()
    }
}
