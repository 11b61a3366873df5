package protovalues

// Checks of the parser's own invariants; a failure is a bug, not bad input.
object Assertions {
    fun hardAssert(message: String, condition: Boolean) {
        if (!condition) throw AssertionError(message)
    }

    fun fail(format: String, vararg args: Any?): Nothing = throw AssertionError(String.format(format, *args))
}
