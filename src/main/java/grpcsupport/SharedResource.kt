/*
 * Creates instances on demand and closes a given one; DeferredAction calls close.
 */
package grpcsupport

interface SharedResource {
    fun create(): Any?

    fun close(instance: Any?)
}
