/*
 * A key that can be combined with another key into a new one.
 */
package elements

interface ElementKey {
    fun combine(key: ElementKey): ElementKey
}
