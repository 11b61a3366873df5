/*
 * A mutable holder for one untyped value, null until it is set.
 */
package records

class Slot {
    var value: Any? = null
}
