/*
 * Data-free FieldValueSpec sentinel reporting the method name FieldValue.serverTimestamp.
 */
package documents

class ServerTimestampMarker : FieldValueSpec("FieldValue.serverTimestamp")
