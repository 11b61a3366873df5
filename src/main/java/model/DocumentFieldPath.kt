/*
 * Immutable field names; append builds a new path, and canonicalString joins the names with dots.
 */
package model

data class DocumentFieldPath(val segments: List<String>) {
    fun isEmpty() = segments.isEmpty()

    fun append(segment: String) = DocumentFieldPath(segments + segment)

    /**
     * The empty path is a prefix of every path.
     */
    fun isPrefixOf(other: DocumentFieldPath) =
        segments.size <= other.segments.size && segments == other.segments.subList(0, segments.size)

    fun canonicalString() = segments.joinToString(".")
}
