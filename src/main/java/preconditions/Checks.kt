/*
 * Each helper throws its exception with the given message when the check fails; the message comes
 * before the condition in the arguments.
 */
package preconditions

object Checks {
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }

    fun checkNotNull(value: Any?, name: String): Any = value ?: throw NullPointerException(name)
}
