package parsing

import accumulation.ParseState
import model.DocumentFieldPath
import transforms.FieldTransformEntry

// Where a parse stands: its ParseState, the field path (null inside arrays) and whether it is
// inside an array.
class ParseScope(val data: Any?, val path: Any?, var flag: Boolean, val kind: Int) {
    private val state get() = data as ParseState

    fun isWrite() = state.source in 1..3

    fun addToFieldMask(path: DocumentFieldPath) {
        state.fieldMask.add(path)
    }

    fun addToFieldTransforms(path: DocumentFieldPath, transform: Any) {
        state.fieldTransforms.add(FieldTransformEntry(path, transform))
    }

    fun childContext(path: DocumentFieldPath) =
        ParseScope(data, DocumentFieldPath((this.path as DocumentFieldPath).segments + path.segments), false, kind)

    // The encoder keeps names that begin and end with "__" for its own values.
    fun validatePathSegment(segment: String) {
        if (isWrite() && segment.startsWith("__") && segment.endsWith("__")) {
            throw createError("Document fields cannot begin and end with \"__\"")
        }
    }

    fun createError(message: String): IllegalArgumentException {
        val field = path as DocumentFieldPath?
        val where = if (field == null || field.isEmpty()) "" else " (found in field ${field.canonicalString()})"
        return IllegalArgumentException("Invalid data. $message$where")
    }
}
