/*
 * Data-free FieldValueSpec sentinel reporting the method name FieldValue.delete.
 */
package documents

class DeleteMarker : FieldValueSpec("FieldValue.delete")
