/*
 * FieldValueSpec sentinel holding elements, reported under the method name FieldValue.arrayUnion.
 */
package documents

class ArrayUnionSpec(val elements: List<Any?>) : FieldValueSpec("FieldValue.arrayUnion")
