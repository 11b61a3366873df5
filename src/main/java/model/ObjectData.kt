package model

import protovalues.ProtoMap
import protovalues.ProtoValue

// A document's fields as one map value.
class ObjectData(var value: ProtoValue) {
    constructor() : this(ProtoValue.newBuilder().setMapValue(ProtoMap.getDefaultInstance()).build())

    fun set(value: ProtoValue, path: DocumentFieldPath) {
        this.value = put(this.value, path.segments, value)
    }

    // Values are immutable, so each map along the path is rebuilt with the new child.
    private fun put(into: ProtoValue?, segments: List<String>, value: ProtoValue): ProtoValue {
        if (segments.isEmpty()) return value
        val fields = (into?.value as? ProtoMap)?.fields.orEmpty()
        val map = ProtoMap.newBuilder()
        fields.forEach { (key, field) -> map.putField(field, key) }
        map.putField(put(fields[segments[0]], segments.drop(1), value), segments[0])
        return ProtoValue.newBuilder().setMapValueBuilder(map).build()
    }
}
