/*
 * Pairs a field path with an untyped transform; ParseScope appends these to the parse state.
 */
package transforms

import model.DocumentFieldPath

data class FieldTransformEntry(val fieldPath: DocumentFieldPath, val transform: Any)
