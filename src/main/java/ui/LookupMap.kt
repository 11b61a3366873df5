/*
 * A String-to-Int HashMap whose only addition is taking an initial capacity.
 */
package ui

class LookupMap(initialCapacity: Int) : HashMap<String, Int>(initialCapacity)
