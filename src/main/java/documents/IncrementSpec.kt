/*
 * FieldValueSpec sentinel carrying a numeric operand, named FieldValue.increment.
 */
package documents

class IncrementSpec(val operand: Number) : FieldValueSpec("FieldValue.increment")
