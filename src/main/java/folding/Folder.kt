/*
 * Combines a key, a current value and an accumulated value into one result.
 */
package folding

import elements.ElementKey

interface Folder {
    fun fold(key: ElementKey, current: Any?, accumulated: Any?): Any?
}
