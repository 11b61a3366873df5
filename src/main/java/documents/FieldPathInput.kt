/*
 * Builds a field path from dotted text, rejecting the input if any segment is empty.
 */
package documents

import model.DocumentFieldPath

class FieldPathInput(val internalPath: DocumentFieldPath) {
    companion object {
        fun fromDotSeparatedPath(path: String): FieldPathInput {
            val segments = path.split(".")
            // split keeps empty pieces, so "a..b" gives a, "", b and ".a" gives "", a; "" alone
            // gives one empty piece and fails too.
            if (segments.any { it.isEmpty() }) {
                throw IllegalArgumentException("Invalid field path ($path). Paths must not be empty, begin with '.', end with '.', or contain '..'")
            }
            return FieldPathInput(DocumentFieldPath(segments))
        }
    }
}
