/*
 * Walks a caller's value depth-first: primitives, strings and the known document types come back
 * as they are, maps and lists are rebuilt with converted children, and any other object is read as
 * a bean through its public getters and fields. Each step extends a PathTrail so that an error can
 * name where the bad value sat.
 */
package mapping

import com.google.protobuf.ByteString
import documents.BinaryData
import documents.BsonTimestampData
import documents.DocumentLink
import documents.FieldValueSpec
import documents.MaxBound
import documents.MinBound
import documents.ObjectIdData
import documents.RegexData
import documents.ValueHolder
import documents.ValueWrapper
import documents.VectorData
import java.lang.reflect.Modifier
import pipelines.PipelineExpression

// Turns the caller's objects into maps, lists and values that the encoder knows.
object PlainTypeConverter {
    /**
     * Passthrough types return the same object, while maps and lists are rebuilt; a trail for key
     * a and then index 2 reads a.2.
     */
    fun convert(input: Any?, trail: PathTrail): Any? = when (input) {
        null, is Boolean, is Number, is Char, is String -> input
        is ByteString, is FieldValueSpec, is DocumentLink, is VectorData, is MinBound, is MaxBound, is ObjectIdData,
        is BsonTimestampData, is BinaryData, is RegexData, is ValueWrapper, is ValueHolder, is PipelineExpression -> input
        is Map<*, *> -> input.entries.associate { (key, value) -> key to convert(value, trail.child(key.toString())) }
        is List<*> -> input.mapIndexed { index, value -> convert(value, trail.child(index)) }
        // The encoder refuses arrays with its own message.
        else -> if (input.javaClass.isArray) input else convertBean(input, trail)
    }

    // A plain object becomes a map of its public getters and fields.
    private fun convertBean(bean: Any, trail: PathTrail): Map<String, Any?> {
        val properties = LinkedHashMap<String, Any?>()
        for (method in bean.javaClass.methods) {
            val name = method.name
            val prefix = if (name.startsWith("get")) 3 else if (name.startsWith("is")) 2 else continue
            // getClass is skipped because it is declared on Object itself.
            if (name.length == prefix || !name[prefix].isUpperCase() || method.parameterCount != 0 ||
                Modifier.isStatic(method.modifiers) || method.declaringClass == Any::class.java) continue
            // Lowercases only the first letter after the prefix, so getURL becomes uRL and
            // isActive becomes active.
            val property = name[prefix].lowercaseChar() + name.substring(prefix + 1)
            properties[property] = convert(method.invoke(bean), trail.child(property))
        }
        // Public fields come after the getters and overwrite a getter property of the same name.
        for (field in bean.javaClass.fields) {
            if (!Modifier.isStatic(field.modifiers)) properties[field.name] = convert(field.get(bean), trail.child(field.name))
        }
        // An object with no readable properties is rejected rather than stored as an empty map.
        if (properties.isEmpty()) {
            val where = if (trail === PathTrail.ROOT) "" else " (found in field $trail)"
            throw IllegalArgumentException("No properties to serialize found on class ${bean.javaClass.name}$where")
        }
        return properties
    }
}
