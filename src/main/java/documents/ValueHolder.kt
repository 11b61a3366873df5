/*
 * Holds one string; conversion passes the holder through unchanged.
 */
package documents

class ValueHolder(val value: String)
