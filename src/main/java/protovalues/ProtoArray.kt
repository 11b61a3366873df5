/*
 * An array value built by appending; build copies the list, so later adds leave arrays already
 * built unchanged.
 */
package protovalues

data class ProtoArray(val values: List<ProtoValue>) {
    class Builder {
        private val values = ArrayList<ProtoValue>()

        fun addValues(value: ProtoValue) = apply { values.add(value) }

        fun build() = ProtoArray(ArrayList(values))
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
