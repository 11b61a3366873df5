package accumulation

import model.DocumentFieldPath
import parsing.ParseScope
import transforms.FieldTransformEntry

// What one parse collects. Sources: 1 set, 2 merge set, 3 update, 4 argument, 5 array argument.
class ParseState(val source: Int, val kind: Int) {
    val fieldMask = HashSet<DocumentFieldPath>()
    val fieldTransforms = ArrayList<FieldTransformEntry>()

    fun rootContext() = ParseScope(this, DocumentFieldPath(emptyList()), false, kind)
}
