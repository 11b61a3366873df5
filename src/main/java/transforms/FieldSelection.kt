/*
 * Wraps a set of any element type, without checks on its contents.
 */
package transforms

class FieldSelection(val fields: Set<*>)
