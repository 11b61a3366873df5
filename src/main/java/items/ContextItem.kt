/*
 * A memberless interface, the item type that Accumulator.accept receives.
 */
package items

interface ContextItem
