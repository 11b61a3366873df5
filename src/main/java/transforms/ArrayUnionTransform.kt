/*
 * A data class of encoded elements; equality compares the element lists in order.
 */
package transforms

import protovalues.ProtoValue

data class ArrayUnionTransform(val elements: List<ProtoValue?>)
