/*
 * Returns its argument unchanged, or throws a message-less NullPointerException when it is null.
 */
package common

object Guard {
    fun checkNotNull(value: Any?): Any = value ?: throw NullPointerException()
}
