/*
 * Holds seconds and an increment; conversion passes it through unchanged.
 */
package documents

class BsonTimestampData(val seconds: Long, val increment: Long)
