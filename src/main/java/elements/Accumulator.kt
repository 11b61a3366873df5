/*
 * Takes a key and a context item and returns a result of any type.
 */
package elements

import items.ContextItem

interface Accumulator {
    fun accept(key: ElementKey, item: ContextItem): Any?
}
