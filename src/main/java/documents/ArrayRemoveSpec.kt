/*
 * FieldValueSpec sentinel holding elements, reported under the method name FieldValue.arrayRemove.
 */
package documents

class ArrayRemoveSpec(val elements: List<Any?>) : FieldValueSpec("FieldValue.arrayRemove")
