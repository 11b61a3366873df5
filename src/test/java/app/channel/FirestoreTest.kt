/*
 * Checks how a ChannelHandler built from DatabaseRef("p", "d") parses user data into document
 * writes. The cases cover set with and without a merge mask, whole documents, update maps with
 * dotted paths, single values, and special types that become maps keyed by a double-underscore
 * tag. The helpers build the expected ProtoValue trees by kind name. refused asserts an
 * IllegalArgumentException whose message is the expected text prefixed with "Invalid data. ".
 * References from this reader render under projects/p/databases/d.
 */
package app.channel

import com.google.protobuf.ByteString
import documents.ArrayRemoveSpec
import documents.ArrayUnionSpec
import documents.BinaryData
import documents.BsonTimestampData
import documents.DeleteMarker
import documents.DocumentLink
import documents.FieldPathInput
import documents.FirestoreInstance
import documents.IncrementSpec
import documents.MaxBound
import documents.MinBound
import documents.ObjectIdData
import documents.RegexData
import documents.ServerTimestampMarker
import documents.ValueHolder
import documents.ValueWrapper
import documents.VectorData
import model.DatabaseRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import pipelines.PipelineExpression
import protovalues.ProtoArray
import protovalues.ProtoMap
import protovalues.ProtoValue
import transforms.ArrayRemoveTransform
import transforms.ArrayUnionTransform
import transforms.FieldSelection
import transforms.FieldTransformEntry
import transforms.IncrementTransform
import transforms.ServerTimestampTransform

class FirestoreTest {
    class Item(val name: String, val count: Long)

    private val reader = ChannelHandler(1, DatabaseRef("p", "d"))

    /**
     * This is the internal form of a dotted path, as the masks and transform entries hold it.
     */
    private fun path(dotted: String) = FieldPathInput.fromDotSeparatedPath(dotted).internalPath
    private fun paths(vararg dotted: String) = dotted.map(::path).toSet()
    private fun int(value: Long) = ProtoValue("integer", value)
    private fun text(value: String) = ProtoValue("string", value)
    private fun map(vararg fields: Pair<String, ProtoValue>) = ProtoValue("map", ProtoMap(mapOf(*fields)))
    private fun array(vararg values: ProtoValue) = ProtoValue("array", ProtoArray(listOf(*values)))
    private fun bytes(vararg values: Byte) = ByteString.copyFrom(values, 0, values.size)
    /**
     * Parses a lone value with the flag false; valuesAndNestedArrays shows that false refuses
     * nested lists and true allows them.
     */
    private fun value(input: Any?) = reader.parseUpdateData(input, false)

    private fun refused(message: String, block: () -> Unit) {
        assertEquals("Invalid data. $message", assertThrows(IllegalArgumentException::class.java, block).message)
    }

    @Test
    fun setParsesDataMaskAndTransforms() {
        // A plain object is read through its properties, and without a merge mask every written
        // leaf becomes a mask field.
        val plain = reader.parseSetData(Item("x", 2), null)
        assertEquals(map("count" to int(2), "name" to text("x")), plain.data.value)
        assertEquals(paths("count", "name"), plain.mask!!.fields)
        // Sentinel values leave the data and become transforms in input order, so only a.b stays
        // in both data and mask.
        val write = reader.parseSetData(mapOf("a" to mapOf("b" to 1), "t" to ServerTimestampMarker(),
            "u" to ArrayUnionSpec(listOf(1)), "r" to ArrayRemoveSpec(listOf(2)), "i" to IncrementSpec(3)), null)
        assertEquals(map("a" to map("b" to int(1))), write.data.value)
        assertEquals(paths("a.b"), write.mask!!.fields)
        assertEquals(listOf(FieldTransformEntry(path("t"), ServerTimestampTransform.INSTANCE),
            FieldTransformEntry(path("u"), ArrayUnionTransform(listOf(int(1)))),
            FieldTransformEntry(path("r"), ArrayRemoveTransform(listOf(int(2)))),
            FieldTransformEntry(path("i"), IncrementTransform(int(3)))), write.fieldTransforms)
    }

    @Test
    fun mergeSetKeepsTheMaskAndItsTransforms() {
        val data = mapOf("a" to mapOf("b" to 1, "c" to 2), "d" to ServerTimestampMarker(), "e" to ServerTimestampMarker(),
            "f" to DeleteMarker())
        val mask = FieldSelection(paths("a", "d", "f"))
        // With mask {a, d, f}, the data keeps a with both children and the mask comes back as
        // given. Only d's transform survives, because e is outside the mask.
        val write = reader.parseSetData(data, mask)
        assertEquals(map("a" to map("b" to int(1), "c" to int(2))), write.data.value)
        assertEquals(mask, write.mask)
        assertEquals(listOf(FieldTransformEntry(path("d"), ServerTimestampTransform.INSTANCE)), write.fieldTransforms)
        // Every mask field must exist in the data. c exists only as a.c, so the top-level path c
        // is refused.
        val e = assertThrows(IllegalArgumentException::class.java) { reader.parseSetData(data, FieldSelection(paths("c"))) }
        assertEquals("Field 'c' is specified in your field mask but not in your input data.", e.message)
    }

    @Test
    fun documentRefusesDeletes() {
        // A whole document carries no mask, but its sentinel fields still become transforms.
        val write = reader.parseDocument(mapOf("a" to 1, "t" to ServerTimestampMarker()))
        assertEquals(map("a" to int(1)), write.data.value)
        assertNull(write.mask)
        assertEquals(listOf(FieldTransformEntry(path("t"), ServerTimestampTransform.INSTANCE)), write.fieldTransforms)
        refused("FieldValue.delete() can only be used with update() and set() with SetOptions.merge() (found in field a)") {
            reader.parseDocument(mapOf("a" to DeleteMarker()))
        }
    }

    @Test
    fun updateMapSetsDottedPaths() {
        // Keys are dotted paths: a.b builds a nested map, and a delete puts c in the mask with no
        // data. The timestamp becomes a transform outside the mask.
        val write = reader.parseUpdateMap(mapOf("a.b" to 1, "c" to DeleteMarker(), "d" to ServerTimestampMarker()))
        assertEquals(map("a" to map("b" to int(1))), write.data.value)
        assertEquals(paths("a.b", "c"), write.mask!!.fields)
        assertEquals(listOf(FieldTransformEntry(path("d"), ServerTimestampTransform.INSTANCE)), write.fieldTransforms)
        // A delete is accepted only as a top-level value of the update map, never inside a nested
        // map.
        refused("FieldValue.delete() can only appear at the top level of your update data (found in field a.b)") {
            reader.parseUpdateMap(mapOf("a" to mapOf("b" to DeleteMarker())))
        }
        // An empty segment between two dots is refused as an invalid path.
        assertThrows(IllegalArgumentException::class.java) { reader.parseUpdateMap(mapOf("a..b" to 1)) }
    }

    @Test
    fun valuesAndNestedArrays() {
        assertEquals(map("a" to ProtoValue("boolean", true)), value(mapOf("a" to true)))
        // With the flag true, a list may hold a list; with false, the same input is refused below.
        assertEquals(array(array(int(1))), reader.parseUpdateData(listOf(listOf(1)), true))
        refused("Nested arrays are not supported") { value(listOf(listOf(1))) }
        refused("FieldValue.delete() can only be used with set() and update()") { value(DeleteMarker()) }
    }

    @Test
    fun specialTypesEncodeAsTaggedMaps() {
        // Null becomes a ProtoValue of kind null. Most special types below are expected as maps
        // keyed by a double-underscore tag.
        val nothing = ProtoValue("null", null)
        assertEquals(map("__type__" to text("__vector__"), "value" to array(ProtoValue("double", 0.5))), value(VectorData(doubleArrayOf(0.5))))
        assertEquals(map("__min__" to nothing), value(MinBound()))
        assertEquals(map("__max__" to nothing), value(MaxBound()))
        assertEquals(map("__oid__" to text("id")), value(ObjectIdData("id")))
        assertEquals(map("__request_timestamp__" to map("seconds" to int(1), "increment" to int(2))), value(BsonTimestampData(1, 2)))
        // Subtype 0 gives plain bytes. Any other subtype, 5 here, becomes a tagged map whose bytes
        // start with the subtype, so the result is 5 then 9.
        assertEquals(ProtoValue("bytes", bytes(9)), value(BinaryData(0, bytes(9))))
        assertEquals(map("__binary__" to ProtoValue("bytes", bytes(5, 9))), value(BinaryData(5, bytes(9))))
        assertEquals(map("__regex__" to map("pattern" to text("a+"), "options" to text("i"))), value(RegexData("a+", "i")))
        assertEquals(map("__int__" to int(7)), value(ValueWrapper(7)))
        assertEquals(map("__decimal128__" to text("1.5")), value(ValueHolder("1.5")))
        // A reference from the same database is written as the full path
        // projects/p/databases/d/documents/c/x.
        assertEquals(ProtoValue("reference", "projects/p/databases/d/documents/c/x"),
            value(DocumentLink(FirestoreInstance(DatabaseRef("p", "d")), "c/x")))
        assertEquals(array(nothing, int(1)), value(listOf(null, 1)))
    }

    @Test
    fun unsupportedInputIsRefused() {
        // Only references into p/d are accepted; the refusal names both the reference's database
        // q/d and the expected one.
        refused("Document reference is for database q/d but should be for database p/d") {
            value(DocumentLink(FirestoreInstance(DatabaseRef("q", "d")), "c/x"))
        }
        refused("Pipeline expressions are not supported user objects") { value(object : PipelineExpression {}) }
        refused("Arrays are not supported; use a List instead") { value(intArrayOf(1)) }
        refused("Non-String Map key (1) is not allowed") { value(mapOf(1 to 2)) }
        // Timestamp markers are refused inside lists, even with set.
        refused("FieldValue.serverTimestamp() is not currently supported inside arrays") {
            reader.parseSetData(mapOf("a" to listOf(ServerTimestampMarker())), null)
        }
        refused("Unsupported type: java.lang.Character") { value('c') }
        // This message has no "Invalid data. " prefix. It names the failing path a.0, the first
        // list element under a.
        assertEquals("No properties to serialize found on class java.lang.Object (found in field a.0)",
            assertThrows(IllegalArgumentException::class.java) { value(mapOf("a" to listOf(Any()))) }.message)
        // Field names that both start and end with __ are refused.
        refused("Document fields cannot begin and end with \"__\" (found in field __a__)") {
            reader.parseSetData(mapOf("__a__" to 1), null)
        }
        // Top-level data must be a map or an object with properties; an array or a String is
        // refused with its type named.
        refused("Data must be a Map<String, Object> or a suitable POJO object, but it was an array") {
            reader.parseSetData(arrayOf(1), null)
        }
        refused("Data must be a Map<String, Object> or a suitable POJO object, but it was of type: java.lang.String") {
            reader.parseSetData("text", null)
        }
    }
}
