/*
 * Looks up a value by element key; the result may be null.
 */
package folding

import elements.ElementKey

interface ElementLookup {
    fun find(key: ElementKey): Any?
}
