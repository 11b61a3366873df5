package mapping

// Where in the caller's input a value lies: field names and list indexes joined by dots.
class PathTrail private constructor(private val path: String) {
    fun child(name: Any) = PathTrail(if (path.isEmpty()) "$name" else "$path.$name")

    override fun toString() = path

    companion object {
        val ROOT = PathTrail("")
    }
}
