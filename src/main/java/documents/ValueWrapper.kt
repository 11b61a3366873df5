/*
 * Holds one Int; conversion passes it through instead of reading getters.
 */
package documents

class ValueWrapper(val value: Int)
